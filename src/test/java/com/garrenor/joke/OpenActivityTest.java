package com.garrenor.joke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garrenor.joke.api.EssayItem;
import com.garrenor.joke.comment.CommentListActivity;
import com.garrenor.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** J6: a joke:// link opens its page over the main screen; JumpEssayDetailActivity opens an essay by its kind. */
public class OpenActivityTest extends AppTestBase {

	@Test
	public void linkOpensEssayByKind() throws Exception {
		// get() fails the test if the server holds no published category 1 essay; the video essay
		// may have any status.
		StubServer.Essay text = server.essays().stream().filter(e -> e.category == 1 && e.status.equals("published")).findFirst().get();
		StubServer.Essay video = server.essays().stream().filter(e -> e.category == 2).findFirst().get();
		OpenActivity open = Robolectric.buildActivity(OpenActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("joke://open?page=com.garrenor.joke.JumpEssayDetailActivity&essay_id=" + text.id))).setup().get();
		// OpenActivity finishes itself as soon as it has started its screens.
		assertTrue(open.isFinishing());
		// Each getNextStartedActivity call removes the intent it returns, so the next call gives
		// the one started before it.
		Intent toJump = shadowOf(open).getNextStartedActivity();
		assertEquals(JumpEssayDetailActivity.class.getName(), toJump.getComponent().getClassName());
		// started before it (newest comes first)
		assertEquals(MainActivity.class.getName(), shadowOf(open).getNextStartedActivity().getComponent().getClassName());

		Intent toList = opened(toJump);
		assertEquals(CommentListActivity.class.getName(), toList.getComponent().getClassName());
		assertEquals("" + text.id, toList.getStringExtra("essay_id"));
		// The header text proves the comment list loaded the essay from the server by the id it
		// was given.
		View header = Robolectric.buildActivity(CommentListActivity.class, toList).setup().get().findViewById(R.id.content_tv);
		assertEquals(text.content, ((TextView) header).getText().toString());

		Intent toVideo = opened(new Intent(open, JumpEssayDetailActivity.class).putExtra("essay_id", "" + video.id));
		assertEquals(VideoDetailActivity.class.getName(), toVideo.getComponent().getClassName());
		// The video page gets the whole item under "data", not only its id.
		assertEquals("" + video.id, ((EssayItem) toVideo.getParcelableExtra("data")).getId());
	}

	/** Runs JumpEssayDetailActivity; returns the page it opens once it has closed itself. */
	private static Intent opened(Intent toJump) throws Exception {
		JumpEssayDetailActivity jump = Robolectric.buildActivity(JumpEssayDetailActivity.class, toJump).setup().get();
		// A one-element array lets the lambda store the intent it found.
		Intent[] next = new Intent[1];
		waitUntil("the essay page", () -> (next[0] = shadowOf(jump).getNextStartedActivity()) != null);
		// Half a second of looper time lets the screen's finish() run after it has started the
		// page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(jump.isFinishing());
		return next[0];
	}
}
