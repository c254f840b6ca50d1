/*
 * Drives the launcher screen's user center tab and the settings, feedback and night-mode screens
 * under Robolectric against the shared stub server, checking both the views and what the server or
 * the preferences end up holding. Each test builds MainActivity fresh, reaches a screen by clicks,
 * and turns the start intent that Robolectric recorded into a built Activity, so a main-looper
 * idle must come before that intent is read. runDownloads plays the download service for whatever
 * the app queued, and assertInstallOffered then reads the install intent that follows. One test
 * swaps the app config; serverConfig keeps the fetched original so the @After method can put it
 * back.
 */
package com.garrenor.joke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.garrenor.joke.account.LoginManager;
import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.joke.message.DBHelper;
import com.garrenor.lib.AppConfig;
import com.garrenor.lib.Config;
import com.garrenor.lib.PrefrencesUtils;
import com.garrenor.stubserver.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;
import java.util.Scanner;

/** J18 settings, J19 feedback, J20 night mode and J22 the user center tab, from the launcher Activity. */
public class UserCenterTest extends AppTestBase {
	private JSONObject serverConfig;

	@After
	public void serverConfigBack() {
		if (serverConfig != null) {
			AppConfig.setAppConfig(serverConfig);
		}
	}

	@Test
	public void settingsPushCacheShareVersionAboutLogout() throws Exception {
		// Seeded before MainActivity is built, so the activity starts already logged in.
		login("10001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the day's first start offers the new version: not now
		click(waitForDialog(), R.id.layout_menu1);
		// Waits until the config has stored the about-page address, which the About row opens at
		// the end of this test.
		waitForConfig();
		// what earlier browsing left in the app's folder
		Path cached = Paths.get(Config.getSDPath(), "info", "earlier.cache");
		Files.createDirectories(cached.getParent());
		// Three thousand bytes give the cache size something to count, and clearing is then proven
		// by this file vanishing.
		Files.write(cached, new byte[3000]);
		SetActivity set = openSettings(main);
		// entering the screen checks again and offers it: not now either
		click(waitForDialog(), R.id.layout_menu1);
		assertTrue(set.findViewById(R.id.update_tips_tv).isShown());

		// Level 2 means push on and level 1 means off; each click toggles, so the sequence 2, 1, 2
		// checks on, then off, then on again, with the preference following the drawable each
		// time.
		for (int level : new int[] { 2, 1, 2 }) {
			assertEquals(level, set.findViewById(R.id.check_push).getBackground().getLevel());
			assertEquals(level == 2, PrefrencesUtils.isPushOn());
			set.findViewById(R.id.layout_push).performClick();
		}

		TextView cacheSize = (TextView) set.findViewById(R.id.cache_size_tv);
		waitUntil("the cache size", () -> cacheSize.getVisibility() == View.VISIBLE);
		// One or more digits, a dot, one digit and a unit letter, a form such as "12.5K".
		assertTrue(cacheSize.getText().toString().matches("\\d+\\.\\d[BKMG]"));
		set.findViewById(R.id.layout_clear_cache).performClick();
		// Once clearing is done, the size text is replaced by the clear_suc string, which is what
		// this wait keys on.
		waitUntil("the cache cleared", () -> cacheSize.getText().toString().equals(set.getString(R.string.clear_suc)));
		assertFalse(Files.exists(cached));

		set.findViewById(R.id.layout_share_app).performClick();
		Dialog share = waitForDialog();
		assertTrue(((GridView) share.findViewById(R.id.share_grid)).getCount() >= 4);
		click(share, R.id.share_cut_event);

		set.findViewById(R.id.layout_version).performClick();
		Dialog offer = waitForDialog();
		assertEquals("新版本：更快的加载，更多的段子。", ((TextView) offer.findViewById(R.id.content_tv)).getText().toString());
		// layout_menu2 accepts where layout_menu1 declined earlier; the accepted offer queues the
		// download that runDownloads completes.
		click(offer, R.id.layout_menu2);
		runDownloads(null);
		assertInstallOffered(Config.getSDPath() + "Duanzijie.apk");

		set.findViewById(R.id.layout_about).performClick();
		// Derived from the stub server's base by swapping "interface/" for "files/about.html", so
		// a base ending in ".../interface/" gives ".../files/about.html".
		assertEquals(server.baseUrl().replace("interface/", "files/about.html"), nextStarted().getStringExtra("url"));

		TextView logout = (TextView) set.findViewById(R.id.btn_login_out);
		assertEquals(set.getString(R.string.logout), logout.getText().toString());
		logout.performClick();
		// Logging out both clears the stored login and closes the settings screen.
		assertFalse(LoginManager.isLogin());
		assertTrue(set.isFinishing());
	}

	@Test
	public void feedbackIsSentAndAnEmptyOneRefused() throws Exception {
		login("10002");
		SetActivity set = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
		set.findViewById(R.id.layout_feedback).performClick();
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class, nextStarted()).setup().get();
		// The feedback log is shared with earlier tests, so only entries after this count are
		// looked at.
		int before = server.log("feedback").size();

		feedback.findViewById(R.id.layout_commit).performClick();
		assertEquals(feedback.getString(R.string.please_input_feedback), ShadowToast.getTextOfLatestToast());
		// An empty text is refused on the phone with a toast and sends nothing.
		assertEquals(before, server.log("feedback").size());
		((TextView) feedback.findViewById(R.id.edit_content)).setText("希望多一些图片段子");
		// the server takes 5 s to answer: longer than the 4 s to connect, within the 10 s to read
		HttpServer relay = Relay.start(ex -> {
			Thread.sleep(5000);
			return false;
		});
		// Routes the app's requests through the slow relay; the finally block points it back and
		// stops the relay even when the wait fails, since later tests share UrlBuilder.
		UrlBuilder.setCgiRoot(Relay.cgi(relay));
		try {
			feedback.findViewById(R.id.layout_commit).performClick();
			waitUntil("the thanks", () -> feedback.getString(R.string.feedback_suc).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			UrlBuilder.setCgiRoot(server.baseUrl());
			relay.stop(0);
		}
		// Gives the screen time to finish after the thanks toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(feedback.isFinishing());
		assertEquals(before + 1, server.log("feedback").size());
		// The new entry sits at index before, right after the earlier ones.
		Map<String, String> sent = server.log("feedback").get(before);
		assertEquals("希望多一些图片段子", sent.get("content"));
		assertEquals("10002", sent.get("account"));
		assertEquals("1.0", sent.get("appver"));
	}

	@Test
	public void nightModeAppliesToTheOpenScreenAndSwitchesBack() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		openUserCenter(controller.get());
		// Each pair is the colour main_bg_color should resolve to and the switch's drawable level:
		// the first click turns night mode on (dark_black, level 2), the second turns it off
		// again.
		int[][] modes = { { R.color.dark_black, 2 }, { R.color.color_backgroud, 1 } };
		for (int[] mode : modes) {
			MainActivity before = controller.get();
			before.findViewById(R.id.layout_night_mode).performClick();
			// Runs the recreation the click posted; controller.get() then returns the new
			// instance, which assertNotSame proves.
			shadowOf(Looper.getMainLooper()).idle();
			// the screen was made again in the new theme
			MainActivity after = controller.get();
			assertNotSame(before, after);
			assertEquals(mode[1] == 2, PrefrencesUtils.isNightMode());
			assertEquals(mode[1] == 2, JokeApplication.isNightMode());
			TypedValue bg = new TypedValue();
			after.getTheme().resolveAttribute(R.attr.main_bg_color, bg, true);
			// resolveAttribute with resolveRefs true puts the resolved colour in bg.data.
			assertEquals(after.getResources().getColor(mode[0]), bg.data);
			assertEquals(mode[1], after.findViewById(R.id.check_night_mode).getBackground().getLevel());
		}
	}

	@Test
	public void entriesUnreadCountsAndTheNovelApp() throws Exception {
		login("10001");
		// someone writes to me, someone comments on my essay
		int mine = server.essays().stream().filter(e -> e.author.equals("10001")).findFirst().get().id;
		call("mes/send_message.php?from=10002&to=10001&content=hello");
		call("post_comment.php?account=10003&content=haha&essay_id=" + mine);
		// the server switches the novel entry on
		waitForConfig();
		// Fetched straight from the server and kept in serverConfig for the @After method; the
		// copy made through toString is the one edited, so the saved original stays untouched.
		serverConfig = new JSONObject(call("app_config.php")).getJSONObject("appConfig");
		JSONObject config = new JSONObject(serverConfig.toString());
		// read_novel_state 1 shows the novel entry; the logged-out test, with no such change,
		// finds it hidden.
		config.getJSONObject("config_int").put("read_novel_state", 1);
		AppConfig.setAppConfig(config);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		openUserCenter(main);
		// the tab shows what the polls stored, reading it again half a second after it shows
		waitUntil("the message and the notice stored", () -> DBHelper.getInstance().queryUnPerViewContactNum() == 1
				&& DBHelper.getInstance().queryUnPerViewCommentMesNum() == 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		TextView all = (TextView) main.findViewById(R.id.msg_count);
		// The total is the sum of the one unread message and the one comment notice, 1 + 1 = 2.
		waitUntil("the unread counts", () -> all.isShown() && all.getText().toString().equals("2"));
		assertEquals("1", ((TextView) main.findViewById(R.id.chat_msg_count)).getText().toString());
		assertEquals("1", ((TextView) main.findViewById(R.id.comment_msg_count)).getText().toString());
		assertEquals("段子手小王", ((TextView) main.findViewById(R.id.account_name)).getText().toString());
		assertFalse(main.findViewById(R.id.login_state).isShown());

		// Pairs of entry row and the class it starts, named relative to com.garrenor.joke.
		Object[][] entries = { { R.id.layout_account_info, "account.AccountActivity" },
				{ R.id.layout_my_message, "message.ContactListActivity" },
				{ R.id.layout_my_comment_message, "message.CommentMsgListActivity" }, { R.id.layout_setting, "SetActivity" },
				{ R.id.layout_send_txt, "sendEssay.SendEssayActivity" }, { R.id.layout_judge, "sendEssay.JudgeEssay" } };
		for (Object[] entry : entries) {
			main.findViewById((Integer) entry[0]).performClick();
			assertEquals("com.garrenor.joke." + entry[1], nextStarted().getComponent().getClassName());
		}
		main.findViewById(R.id.layout_send_image).performClick();
		// The picture entry starts an image picker, identified by its MIME type rather than a
		// class.
		assertEquals("image/*", nextStarted().getType());

		// the novel app is not installed: it downloads, with its progress shown, then offers to install
		View read = main.findViewById(R.id.layout_read);
		View progress = main.findViewById(R.id.apk_progress);
		assertTrue(read.isShown());
		read.performClick();
		// The callback runs while the download reports half its bytes, when the progress bar must
		// be showing.
		runDownloads(() -> assertTrue(progress.isShown()));
		assertFalse(progress.isShown());
		assertInstallOffered(Config.getSDPath() + "yuexinba.apk");
		// not installed, and the file deleted since: it downloads again
		new File(Config.getSDPath() + "yuexinba.apk").delete();
		read.performClick();
		runDownloads(null);
		assertInstallOffered(Config.getSDPath() + "yuexinba.apk");
		// once installed, it is launched
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName launcher = new ComponentName("com.garrenor.yuexinba", "com.garrenor.yuexinba.Main");
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// An activity with a MAIN/LAUNCHER filter in the shadow package manager is what makes the
		// novel app count as installed.
		pm.addIntentFilterForActivity(launcher, filter);
		read.performClick();
		assertEquals(launcher, nextStarted().getComponent());
	}

	@Test
	public void loggedOutEntriesAskForTheLoginAndTheNovelEntryFollowsTheServer() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		openUserCenter(main);
		assertTrue(main.findViewById(R.id.login_state).isShown());
		// With the config as the server sent it, the novel entry stays hidden.
		assertFalse(main.findViewById(R.id.layout_read).isShown());
		for (int id : new int[] { R.id.layout_account_info, R.id.layout_my_message, R.id.layout_my_comment_message }) {
			main.findViewById(id).performClick();
			assertEquals("com.garrenor.joke.account.LoginActivity", nextStarted().getComponent().getClassName());
		}
	}

	/** A login kept from an earlier run, as LoginActivity stores it. */
	private static void login(String account) {
		// Copies the stub user's account, password and nickname into the preferences LoginManager
		// reads.
		StubServer.User user = server.user(account);
		PrefrencesUtils.setAccount(RuntimeEnvironment.getApplication(), user.account);
		PrefrencesUtils.setPsd(RuntimeEnvironment.getApplication(), user.password);
		PrefrencesUtils.setNickname((String) user.info.get("nickname"));
	}

	private static void waitForConfig() throws Exception {
		// A non-empty about_us_url shows the app config has been fetched and stored.
		waitUntil("the app config", () -> !PrefrencesUtils.getValueFromPrefrences("about_us_url", "").isEmpty());
	}

	private static void openUserCenter(MainActivity main) {
		main.findViewById(R.id.layout_bottom_tab4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SetActivity openSettings(MainActivity main) {
		openUserCenter(main);
		main.findViewById(R.id.layout_setting).performClick();
		// Robolectric only records the start, so SetActivity is built here from the recorded
		// intent.
		return Robolectric.buildActivity(SetActivity.class, nextStarted()).setup().get();
	}

	private static Intent nextStarted() {
		// Idles first so starts posted by a click are recorded before the intent is taken.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static Dialog waitForDialog() throws Exception {
		waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static void click(Dialog dlg, int id) {
		dlg.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String call(String path) throws Exception {
		try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
			// The "\A" delimiter makes the whole body one token; an empty body makes next() throw
			// NoSuchElementException.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	/** Plays the system's download service: fetches each queued download, tells half of it done, then all. */
	private static void runDownloads(Runnable atHalf) throws Exception {
		DownloadManager dm = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
		Cursor c = dm.query(new DownloadManager.Query());
		assertTrue("a download queued", c.getCount() > 0);
		while (c.moveToNext()) {
			// The shadow request is looked up by the row's download id.
			ShadowRequest r = Shadow.extract(shadowOf(dm).getRequest(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID))));
			File to = new File(r.getDestination().getPath());
			try (InputStream in = new URL(r.getUri().toString()).openStream()) {
				Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			r.setTotalSize(to.length());
			if (atHalf != null) {
				r.setBytesSoFar(to.length() / 2);
				r.setStatus(DownloadManager.STATUS_RUNNING);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				atHalf.run();
			}
			r.setBytesSoFar(to.length());
			r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		}
		c.close();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void assertInstallOffered(String path) {
		Intent install = nextStarted();
		// An install offer is an ACTION_VIEW intent of the APK MIME type pointing at the
		// downloaded file, which must not be empty.
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(path, install.getData().getPath());
		assertTrue(new File(path).length() > 0);
	}
}
