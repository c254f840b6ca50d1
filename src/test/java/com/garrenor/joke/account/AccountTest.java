/*
 * Covers logging in and out with the QQ and Weibo buttons, viewing the own profile and another
 * user's, and editing the own profile, by clicking through MainActivity and the screens it starts,
 * under Robolectric with the shared stub server. started checks the class of the next recorded
 * start intent and builds that Activity from it. logIn waits until LoginManager reports a login
 * and the login screen is finishing, then returns the stub server's record for the account, so
 * views and server data can be compared field by field. One test puts Relay in front of the server
 * to cut off or empty profile answers.
 */
package com.garrenor.joke.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrenor.joke.AppTestBase;
import com.garrenor.joke.FeedRowTest;
import com.garrenor.joke.MainActivity;
import com.garrenor.joke.PersonInfoActivity;
import com.garrenor.joke.R;
import com.garrenor.joke.Relay;
import com.garrenor.joke.SetActivity;
import com.garrenor.joke.api.DataLoadManager;
import com.garrenor.joke.api.EssayItem;
import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.joke.message.ChatActivity;
import com.garrenor.lib.Config;
import com.garrenor.lib.PrefrencesUtils;
import com.garrenor.stubserver.StubServer;
import com.garrenor.utils.PhotoUtils;
import com.sina.weibo.sdk.openapi.AccessTokenKeeper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import kankan.wheel.widget.WheelView;

/** J7 (log in and out), J8 (profiles) and J9 (editing the own profile), from the launcher Activity. */
public class AccountTest extends AppTestBase {

	@Test
	public void logInWithQqAndWeiboThenLogOut() throws Exception {
		// The controller is kept so the main screen can be paused and resumed later to redraw
		// after a login change.
		ActivityController<MainActivity> mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainCtl.get();
		StubServer.User qq = logInFromUserCenter(main);
		// This test expects login type 1 for the QQ button and, further down, 2 for Weibo.
		assertEquals(1, qq.loginType);
		assertEquals(QQLoginManager.getOpenId(), qq.openId);
		TextView name = (TextView) main.findViewById(R.id.account_name);
		// Waits on the avatar leaving the default picture, since the name may show before the
		// profile has loaded.
		waitUntil("the user center shows the user", () -> !isDefaultAvatar(main, R.id.account_avatar_iv));
		assertEquals(qq.info.get("nickname"), name.getText().toString());
		assertTrue(name.isShown());
		// the account goes with each request; the password is neither sent nor kept on the phone
		assertTrue(UrlBuilder.getEditInfoUrl().contains("&self_account=" + qq.account + "&"));
		assertFalse(UrlBuilder.getEditInfoUrl().contains("self_psd"));
		// Scans every value in the app's preference file for the stub user's password.
		assertFalse(main.getSharedPreferences(PrefrencesUtils.SHARED_CONFIG, 0).getAll().containsValue(qq.password));

		main.findViewById(R.id.layout_setting).performClick();
		SetActivity set = started(SetActivity.class);
		set.findViewById(R.id.btn_login_out).performClick();
		assertFalse(LoginManager.isLogin());
		assertFalse(UrlBuilder.getEditInfoUrl().contains("self_account"));
		// Pausing and resuming makes the user center redraw from the logged-out state.
		mainCtl.pause().resume();
		assertTrue(main.findViewById(R.id.login_state).isShown());
		assertTrue(isDefaultAvatar(main, R.id.account_avatar_iv));

		// log in again from the settings, with Weibo
		main.findViewById(R.id.layout_setting).performClick();
		// Logged out, the same button starts LoginActivity, which started then checks.
		started(SetActivity.class).findViewById(R.id.btn_login_out).performClick();
		StubServer.User wb = logIn(started(LoginActivity.class), R.id.btnLoginBySina);
		assertEquals(2, wb.loginType);
		// For Weibo the open id must be the uid kept by AccessTokenKeeper.
		assertEquals(AccessTokenKeeper.readAccessToken(main).getUid(), wb.openId);
		assertTrue(UrlBuilder.getEditInfoUrl().contains("&self_account=" + wb.account + "&"));
		mainCtl.pause().resume();
		assertEquals(wb.info.get("nickname"), name.getText().toString());
	}

	@Test
	public void ownProfileAndAnotherUsersProfileWithChat() throws Exception {
		// the QQ account on this device is seed user 10001's
		RuntimeEnvironment.getApplication().getSharedPreferences("qq_sdk_local_account", 0).edit()
				.putString("openid", "qq-openid-10001").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the first picture row by someone else: its author bar
		ListView list = FeedRowTest.openFeed(main, R.id.layout_bottom_tab2);
		int pos = 0;
		// pos moves past rows that are not EssayItem and rows written by 10001, stopping at the
		// first row by another author.
		while (!(list.getItemAtPosition(pos) instanceof EssayItem) || "10001".equals(author(list, pos))) {
			pos++;
		}
		StubServer.User other = server.user(author(list, pos));
		// A final copy of pos for the lambda below.
		int row = pos;
		list.setSelection(row);
		waitUntil("the row shown", () -> list.getFirstVisiblePosition() == row);
		// Once the row is the first visible one, it is child 0 of the list.
		list.getChildAt(0).findViewById(R.id.list_item_top_bar).performClick();
		PersonInfoActivity person = started(PersonInfoActivity.class);
		TextView brief = (TextView) person.findViewById(R.id.user_extra_info);
		waitUntil("the other profile", () -> brief.getText().length() > 0 && !isDefaultAvatar(person, R.id.iv_account));
		assertProfile(person, other);

		// chat: log in first
		person.findViewById(R.id.layout_send).performClick();
		// The send button asks for a login first; the QQ account stored above makes it 10001.
		assertEquals("10001", logIn(started(LoginActivity.class), R.id.btnLoginByQQ).account);
		person.findViewById(R.id.layout_send).performClick();
		Activity chat = started(ChatActivity.class);
		assertEquals(other.account, chat.getIntent().getStringExtra(ChatActivity.CHAT_ACCOUNT));

		main.findViewById(R.id.layout_bottom_tab4).performClick();
		main.findViewById(R.id.layout_account_info).performClick();
		AccountActivity account = started(AccountActivity.class);
		TextView ownBrief = (TextView) account.findViewById(R.id.user_extra_info);
		waitUntil("the own profile over the blurred avatar", () -> ownBrief.getText().length() > 0
				&& !isDefaultAvatar(account, R.id.iv_account)
				&& account.findViewById(R.id.backgroung_img).getBackground() instanceof BitmapDrawable);
		// Gender, a numeric age and the constellation, separated by two spaces.
		assertTrue(ownBrief.getText().toString().matches("男  \\d+岁  天秤座"));
		assertProfile(account, server.user("10001"));
	}

	@Test
	public void profileAnswerCutOffOrWithoutProfile() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the first profile answer breaks off half way, the next is whole, the third holds no profile
		AtomicInteger answers = new AtomicInteger();
		HttpServer relay = Relay.start(ex -> {
			int n = ex.getRequestURI().getPath().endsWith("get_userinfo.php") ? answers.incrementAndGet() : 0;
			if (n == 1) {
				Relay.cut(ex, "{\"errCode\":0,\"data\":{\"account\":\"10002\"}}".getBytes("UTF-8"), true);
			} else if (n == 3) {
				Relay.send(ex, 200, "{\"errCode\":0}".getBytes("UTF-8"), false);
			}
			return n == 3;
		});
		UrlBuilder.setCgiRoot(Relay.cgi(relay));
		try {
			PersonInfoActivity person = Robolectric.buildActivity(PersonInfoActivity.class,
					new Intent(main, PersonInfoActivity.class).putExtra(PersonInfoActivity.ACCOUNT, "10002")).setup().get();
			// A brief appears only after the profile has been asked for again following the cut
			// first answer.
			waitUntil("the profile, asked again", () -> text(person, R.id.user_extra_info).length() > 0);
			assertProfile(person, server.user("10002"));
			PersonInfoActivity none = Robolectric.buildActivity(PersonInfoActivity.class,
					new Intent(main, PersonInfoActivity.class).putExtra(PersonInfoActivity.ACCOUNT, "10003")).setup().get();
			// The third answer must have been served and DataLoadManager idle before the empty
			// screen is checked.
			waitUntil("the answer without a profile", () -> answers.get() == 3 && Relay.idle(DataLoadManager.class));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("", text(none, R.id.user_extra_info));
			// A crash.txt in the app folder would show the answer without data crashed the app.
			assertFalse(new File(Config.getSDPath() + "crash.txt").exists());
		} finally {
			// Restored even when an assertion fails, since later tests share UrlBuilder and the
			// relay's port.
			UrlBuilder.setCgiRoot(server.baseUrl());
			relay.stop(0);
		}
	}

	@Test
	public void editOwnProfileAndAvatar() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StubServer.User user = logInFromUserCenter(main);
		main.findViewById(R.id.layout_account_info).performClick();
		AccountActivity account = started(AccountActivity.class);
		waitUntil("the own profile", () -> text(account, R.id.user_extra_info).length() > 0);
		account.findViewById(R.id.layout_bottom).performClick();
		// Peeking keeps the for-result intent so it can carry EditPersonInfoActivity's result back
		// at the end; started then takes it off the queue.
		Intent editIntent = shadowOf(account).peekNextStartedActivityForResult().intent;
		EditPersonInfoActivity edit = started(EditPersonInfoActivity.class);
		waitUntil("the profile to edit", () -> text(edit, R.id.nickname_tv).equals(user.info.get("nickname")));

		// Each pair is a key in the stub user's info map and the new value; rows holds the
		// matching row ids, paired by index.
		String[][] fields = { { "nickname", "新昵称" }, { "location", "杭州" }, { "description", "今天也要笑" }, { "hobbies", "爬山" } };
		int[] rows = { R.id.layout_nickname, R.id.layout_often_location, R.id.layout_motto, R.id.layout_hobby };
		for (int i = 0; i < fields.length; i++) {
			String[] f = fields[i];
			edit.findViewById(rows[i]).performClick();
			EditInfoActivity input = started(EditInfoActivity.class);
			TextView content = (TextView) input.findViewById(R.id.edit_content);
			// Only the nickname refuses an empty value, checked once before the real text.
			if (i == 0) {
				content.setText("");
				input.findViewById(R.id.layout_commit).performClick();
				assertEquals(edit.getString(R.string.nickname_no_empty), ShadowToast.getTextOfLatestToast());
			}
			content.setText(f[1]);
			input.findViewById(R.id.layout_commit).performClick();
			waitUntil(f[0] + " saved", input::isFinishing);
			// The server's record must hold the value once the input screen has finished.
			assertEquals(f[1], user.info.get(f[0]));
		}
		assertEquals("新昵称", text(edit, R.id.nickname_tv));

		edit.findViewById(R.id.layout_gender).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_male).performClick();
		// Gender is stored as 1 for male.
		waitUntil("gender saved", () -> Integer.valueOf(1).equals(user.info.get("gender")));
		assertEquals(edit.getString(R.string.male), text(edit, R.id.gender_tv));

		edit.findViewById(R.id.layout_birthday).performClick();
		BirthdayActivity birthday = started(BirthdayActivity.class);
		((WheelView) birthday.findViewById(R.id.id_year)).setCurrentItem(1990 - 1950);
		((WheelView) birthday.findViewById(R.id.id_month)).setCurrentItem(9);
		((WheelView) birthday.findViewById(R.id.id_day)).setCurrentItem(7);
		assertEquals("天秤座", text(birthday, R.id.constellation_tv));
		// Hiding the birthday saves show_birth as 0.
		birthday.findViewById(R.id.layout_secret_day).performClick();
		birthday.findViewById(R.id.layout_commit).performClick();
		waitUntil("birthday saved", birthday::isFinishing);
		assertEquals("1990-10-08", user.info.get("birth_day"));
		assertEquals("天秤座", user.info.get("constellation"));
		assertEquals(0, user.info.get("show_birth"));
		assertEquals("1990-10-08", text(edit, R.id.birthday_tv));

		for (int source : new int[] { R.id.layout_camera, R.id.layout_local_album }) {
			String before = (String) user.info.get("avatar");
			edit.findViewById(R.id.layout_avatar).performClick();
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(source).performClick();
			Intent request = nextIntent();
			if (source == R.id.layout_camera) {
				assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
				// The camera answers with a 64 by 48 bitmap in "data", which the app then sends to
				// a crop screen.
				shadowOf(edit).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
				request = nextIntent();
				assertEquals("com.android.camera.action.CROP", request.getAction());
			}
			// the album or the crop screen writes the square picture where it is asked to
			Bitmap cropped = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
			// The picture is written as JPEG to the file named by EXTRA_OUTPUT, where the app
			// reads it after the result.
			try (FileOutputStream out = new FileOutputStream(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			shadowOf(edit).receiveResult(request, Activity.RESULT_OK, new Intent());
			waitUntil("the avatar to confirm", () -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_upload) != null);
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_upload).performClick();
			// Done when the server's avatar changed and LoginManager holds that same new address.
			waitUntil("the avatar uploaded", () -> !before.equals(user.info.get("avatar")) && LoginManager.getHeadImg().equals(user.info.get("avatar")));
			assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.percent_tv)).getText().toString().matches("\\d+%"));
			// The bytes the app uploaded must equal those served from the new avatar address.
			byte[] sent = Files.readAllBytes(new File(Config.getSDPath() + "temp/avatarupload.png").toPath());
			try (InputStream in = new URL(LoginManager.getHeadImg()).openStream()) {
				assertArrayEquals(sent, PhotoUtils.readStream(in));
			}
		}
		assertFalse(ShadowToast.showedToast(edit.getString(R.string.avatar_select_failed)));

		edit.onBackPressed();
		// Hands the edit screen's result to AccountActivity through the intent peeked earlier.
		shadowOf(account).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// The age is missing because the birthday was hidden.
		assertEquals("男  天秤座", text(account, R.id.user_extra_info));
		assertProfile(account, user);
	}

	static void assertProfile(Activity profile, StubServer.User user) {
		assertEquals(user.info.get("nickname"), text(profile, R.id.tv_user_name));
		assertEquals(user.info.get("location"), text(profile, R.id.location_content_tv));
		assertEquals(user.info.get("description"), text(profile, R.id.description_content_tv));
		assertEquals(user.info.get("hobbies"), text(profile, R.id.hobby_content_tv));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String author(ListView list, int position) {
		// Only valid for positions holding an EssayItem; other items make the cast fail.
		return ((EssayItem) list.getItemAtPosition(position)).getAccount();
	}

	/** From the "my" tab's header, with QQ. */
	static StubServer.User logInFromUserCenter(MainActivity main) throws Exception {
		main.findViewById(R.id.layout_bottom_tab4).performClick();
		main.findViewById(R.id.layout_account_info).performClick();
		return logIn(started(LoginActivity.class), R.id.btnLoginByQQ);
	}

	/** Taps QQ or Weibo (whose no-UI screen is then started) until LoginActivity has handled the server's answer. */
	static StubServer.User logIn(LoginActivity login, int button) throws Exception {
		login.findViewById(button).performClick();
		// Weibo goes through WBLoginActivity, which must be built for the login to go on.
		if (button == R.id.btnLoginBySina) {
			started(WBLoginActivity.class);
		}
		waitUntil("the log in", () -> LoginManager.isLogin() && login.isFinishing());
		return server.user(LoginManager.getAccount());
	}

	static Intent nextIntent() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static <T extends Activity> T started(Class<T> cls) {
		Intent intent = nextIntent();
		// Fails when the next start is another screen, so a step that started nothing shows up
		// here.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static boolean isDefaultAvatar(Activity activity, int id) {
		// True when the image was made from the default_person drawable resource.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.default_person;
	}
}
