/*
 * Posts essays through the user center against the stub server, using helpers other tests can
 * reuse: startAs signs an account in through preferences and opens the fourth bottom tab, follow
 * builds the screen the app just started, pickPicture answers a content pick with a generated PNG,
 * and send submits text and reads back the stored essay. The test posts a picture with sharing
 * switched on, then checks the text screen's refusals, a failed upload and its retry, and removing
 * the picture before posting.
 */
package com.garrenor.joke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.garrenor.joke.account.WBLoginActivity;
import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.joke.sendEssay.SendEssayActivity;
import com.garrenor.lib.PrefrencesUtils;
import com.garrenor.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.List;

import javax.imageio.ImageIO;

/** J14: post an essay from the user center, with a picked picture or text alone, shared to Weibo. */
public class SendEssayTest extends AppTestBase {

	/** Logs the account in as LoginManager reads it, starts the app and opens the "my" tab. */
	static MainActivity startAs(String account) {
		// The account and its password from the server's user record are stored before launch, so
		// the app starts signed in.
		PrefrencesUtils.setAccount(RuntimeEnvironment.getApplication(), account);
		PrefrencesUtils.setPsd(RuntimeEnvironment.getApplication(), server.user(account).password);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.layout_bottom_tab4).performClick();
		return main;
	}

	/** Opens the screen the app has just started. */
	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		// The most recently started intent is taken and consumed; it must name cls, and the screen
		// is built from that same intent.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Types the text and taps send; returns the essay the server stored for it. */
	static StubServer.Essay send(SendEssayActivity screen, String text) throws Exception {
		((EditText) screen.findViewById(R.id.edit_content)).setText(text);
		screen.findViewById(R.id.layout_commit).performClick();
		waitUntil("the post", () -> screen.getString(R.string.contribution_suc).equals(ShadowToast.getTextOfLatestToast()));
		List<StubServer.Essay> all = server.essays();
		// The post is assumed to be the last essay in the server's list.
		StubServer.Essay e = all.get(all.size() - 1);
		assertEquals(text, e.content);
		return e;
	}

	/** Answers the picture pick the screen has just started with a 64x48 picture. */
	static void pickPicture(Activity screen, int n) throws Exception {
		// The last startActivityForResult call must be a content pick.
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image is all black; its 64x48 size is what the stored essay's width
		// and height are checked against.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
		// n gives each pick its own URI, so its registered stream does not collide with an earlier
		// one.
		Uri uri = Uri.parse("content://media/external/images/media/" + n);
		shadowOf(screen.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		// The result goes to the pick request just taken, with the URI whose bytes the content
		// resolver now serves.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
	}

	@Test
	public void postPictureThenText() throws Exception {
		MainActivity main = startAs("10001");

		// send picture: the pick is started from the activity, which hands the answer to the user center
		main.findViewById(R.id.layout_send_image).performClick();
		pickPicture(main, 7);
		// (the pick stays last among the started screens until the picture is read on a thread)
		waitUntil("the send screen", () -> shadowOf(main).peekNextStartedActivity().getComponent() != null);
		SendEssayActivity screen = follow(main, SendEssayActivity.class);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.thumbIv).getVisibility());

		// share to Sina Weibo: the toggle signs in through the Weibo stand-in
		screen.findViewById(R.id.sina_weibo).performClick();
		// Running the sign-in screen is what sets the preference this wait checks.
		follow(screen, WBLoginActivity.class);
		waitUntil("the Weibo token", () -> PrefrencesUtils.getValueFromPrefrences("swb_enable", false));

		// The upload must have finished before sending, or the stored essay would carry no image.
		waitUntil("the upload", () -> screen.findViewById(R.id.upload_progressbar).getVisibility() != View.VISIBLE);
		StubServer.Essay e = send(screen, "picture caption");
		assertEquals("10001", e.author);
		// A new post is stored as pending, not published.
		assertEquals("pending", e.status);
		assertTrue(e.img, e.img.endsWith(".jpg"));
		assertEquals(64, e.width);
		assertEquals(48, e.height);

		// send text: an empty post and a short text are refused with their messages
		main.findViewById(R.id.layout_send_txt).performClick();
		SendEssayActivity textScreen = follow(main, SendEssayActivity.class);
		textScreen.findViewById(R.id.layout_commit).performClick();
		// An empty post is refused before any request is made.
		assertEquals(main.getString(R.string.empty_send_tips), ShadowToast.getTextOfLatestToast());
		((EditText) textScreen.findViewById(R.id.edit_content)).setText("abcd");
		textScreen.findViewById(R.id.layout_commit).performClick();
		// Four characters are refused with the limit message formatted with 5.
		assertEquals(main.getString(R.string.send_essay_limit, 5), ShadowToast.getTextOfLatestToast());
		// a picture picked on the screen; its upload fails and is tried again; then deleted from the thumbnail's menu
		textScreen.findViewById(R.id.selectIv).performClick();
		// The socket is closed again at once, so nothing listens on that port and the upload's
		// connection is refused.
		int refused;
		try (ServerSocket closed = new ServerSocket(0)) {
			refused = closed.getLocalPort();
		}
		UrlBuilder.setCgiRoot("http://127.0.0.1:" + refused + "/interface/");
		try {
			pickPicture(textScreen, 8);
			waitUntil("the upload failed", () -> textScreen.findViewById(R.id.reupload_btn).getVisibility() == View.VISIBLE);
		} finally {
			// The real root is restored in finally, so the retry and later tests reach the server
			// even if the wait fails.
			UrlBuilder.setCgiRoot(server.baseUrl());
		}
		textScreen.findViewById(R.id.reupload_btn).performClick();
		// The progress bar shows as soon as the retry starts.
		assertEquals(View.VISIBLE, textScreen.findViewById(R.id.upload_progressbar).getVisibility());
		waitUntil("the thumbnail", () -> textScreen.findViewById(R.id.thumbIv).getVisibility() == View.VISIBLE);
		waitUntil("the upload", () -> textScreen.findViewById(R.id.upload_progressbar).getVisibility() != View.VISIBLE);
		textScreen.findViewById(R.id.thumbIv).performClick();
		// The first entry of the thumbnail's menu removes the picture, which is why the stored
		// essay below has an empty image.
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_menu1).performClick();
		e = send(textScreen, "a text long enough");
		assertEquals("", e.img);
	}
}
