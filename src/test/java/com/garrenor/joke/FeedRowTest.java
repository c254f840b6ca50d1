/*
 * Exercises feed rows on the image and video tabs through real views, with the stub server as the
 * backend. openFeed clicks a bottom tab and returns the first shown ListView. feed reads a
 * channel's published essays from the server in row order, and row scrolls the list until an
 * essay's row is child 0. drag, at and controls stand in for a finger and find the player's
 * separate control window. Server counters and logs (praise, share, read, video_error) are read
 * before an action and compared after it, so the checks do not depend on earlier counts.
 */
package com.garrenor.joke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.joke.api.EssayItem;
import com.garrenor.joke.comment.CommentListActivity;
import com.garrenor.joke.comment.WriteCommentActivity;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.HttpDownloader;
import com.garrenor.lib.PrefrencesUtils;
import com.garrenor.stubserver.StubServer;
import com.garrenor.ui.GifView;

import com.sun.net.httpserver.HttpServer;

import io.vov.vitamio.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

/** J3 (a feed row's actions) and J4 (the gallery) on the image tab's first channel; J5 (a video row's screen). */
public class FeedRowTest extends AppTestBase {

	/**
	 * Walks one picture row through praise, comments, share, save, author and GIF play. It then
	 * builds a new MainActivity to check that the praise survived.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // a broken file does not decode
	public void rowActions() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		StubServer.Essay essay = feed("image_latest").get(0);
		// its picture's cache file was left broken (by a run stopped while writing it): fetched again
		Files.write(Paths.get(AppUtils.getDefaultPath(essay.img)), "broken".getBytes());
		ListView list = openFeed(activity, R.id.layout_bottom_tab2);
		// The baseline for the +1 check. Later waits poll essay.praise, which is the stub server's
		// own object, so the same number is checked on the server's side.
		int praise = essay.praise;
		View row = row(list, essay.content);
		// The picture is back in the cache only if the broken file was rejected and the picture
		// fetched again. The clicks below start only after that.
		waitUntil("the picture", () -> ImageDownLoader.getInstance().getCacheBitmap(essay.img) != null);
		Button digg = row.findViewById(R.id.btn_digg);
		// praise: +1 with its animation, once, counted once by the server
		digg.performClick();
		// The second click must not count again.
		digg.performClick();
		// Text and enabled state are checked in one string, for example a praise of 12 must read
		// "13 false".
		assertEquals(praise + 1 + " false", digg.getText() + " " + digg.isEnabled());
		assertEquals(View.VISIBLE, row.findViewById(R.id.digg_anim).getVisibility());
		waitUntil("the praise", () -> essay.praise == praise + 1);

		row.findViewById(R.id.btnComment).performClick();
		// started takes the next started activity from the shadow, so the clicks and the started
		// calls must come in the same order. isDigged on the passed item shows that the praise
		// travels into the comment screen.
		Intent comments = started(activity, CommentListActivity.class);
		assertEquals(String.valueOf(essay.id), comments.getStringExtra("essay_id"));
		assertTrue(((EssayItem) comments.getParcelableExtra("data")).isDigged());
		// The share is counted when the share dialog opens. The dialog is then dismissed, so the
		// long-press menu below becomes the latest dialog.
		int shares = server.count("share:" + essay.id);
		row.findViewById(R.id.btnShare).performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.share_grid));
		waitUntil("the share report", () -> server.count("share:" + essay.id) == shares + 1);
		ShadowDialog.getLatestDialog().dismiss();

		// The long press opens a menu dialog whose first entry saves the picture into photo/. The
		// wait expects exactly one file there, so that folder must start empty.
		row.findViewById(R.id.content_iv).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_menu1).performClick();
		File dir = new File(Config.getSDPath() + "photo/");
		waitUntil("the saved picture", () -> dir.list() != null && dir.list().length == 1);
		row.findViewById(R.id.list_item_top_bar).performClick();
		assertEquals(essay.author, started(activity, PersonInfoActivity.class).getStringExtra("account"));

		// a GIF row: the play button plays it and hides
		String gifText = feed("image_latest").stream().filter(e -> e.gif).findFirst().get().content;
		ViewGroup gif = row(list, gifText).findViewById(R.id.layout_gif);
		// In the GIF layout, child 0 is the GifView and child 1 is the play button. Both must
		// exist, and the button must be visible, before it is clicked.
		waitUntil("the GIF", () -> gif.getChildCount() == 2 && gif.getChildAt(1).getVisibility() == View.VISIBLE);
		assertTrue(((GifView) gif.getChildAt(0)).getGifWidth() > 0);
		gif.getChildAt(1).performClick();
		assertEquals(View.INVISIBLE, gif.getChildAt(1).getVisibility());

		// after a restart the row is still praised: the server's count plus one
		controller.pause().stop().destroy();
		// A new activity and a new list, so the praised state can only come from what the app
		// stored, not from views of the first activity.
		digg = row(openFeed(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.layout_bottom_tab2), essay.content).findViewById(R.id.btn_digg);
		assertEquals(praise + 1 + " false", digg.getText() + " " + digg.isEnabled());
	}

	/** A picture that arrives after the user has scrolled its row onto another item leaves that item's size alone. */
	@Test
	public void pictureAfterItsRowIsRebound() throws Exception {
		// Checks that a late picture does not resize a row that now shows another item.
		ListView list = openFeed(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.layout_bottom_tab2);
		String late = feed("image_latest").get(3).content;
		// Finds the list position of the fourth newest essay, searching from position 1.
		int pos = 1;
		while (!late.equals(((EssayItem) list.getItemAtPosition(pos)).getContent())) {
			pos++;
		}
		// Scrolls in 50 px steps until that item is the first visible one, so getChildAt(0) below
		// is its row.
		while (list.getFirstVisiblePosition() < pos) {
			list.scrollListBy(50);
		}
		View row = list.getChildAt(0);
		// a slow drag: the list stops where the finger lifts and loads the shown pictures
		long t = SystemClock.uptimeMillis();
		// Sends six events one second apart, each 5 px higher: DOWN at y 200, four MOVEs, then UP
		// at y 175. At this slow pace the list stops where the finger lifts, without a fling.
		for (int i = 0; i <= 5; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 1000, action, 100, 200 - i * 5, 0));
		}
		String url = ((EssayItem) list.getItemAtPosition(pos)).getImageUrl();
		// Polls up to 500 times at 20 ms, about 10 s, until the picture is in the cache. The main
		// looper is not idled here, so the picture has not been handed to the row.
		for (int i = 0; i < 500 && ImageDownLoader.getInstance().getCacheBitmap(url) == null; i++) {
			Thread.sleep(20);
		}
		// before the picture is handed over, the user scrolls back up until the row shows another item
		do {
			list.scrollListBy(-50);
		} while ((list.getPositionForView(row) == pos || list.getPositionForView(row) < 0) && list.getFirstVisiblePosition() > 0);
		EssayItem shown = (EssayItem) list.getItemAtPosition(list.getPositionForView(row));
		// Runs one simulated second of pending main-thread work, including the late picture's
		// hand-over.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		ViewGroup.LayoutParams size = row.findViewById(R.id.layout_image).getLayoutParams();
		// The image area must keep the aspect of the item now shown. For example, 300 px wide with
		// a 400×600 item must give 300 × 600 / 400 = 450, whatever size the late picture had.
		assertEquals(size.width * shown.getImgHeight() / shown.getImgWidth(), size.height);
	}

	@Test
	public void picturesZippedChunkedOrCutOff() throws Exception {
		// pictures from a server that zips them (as the app asks), sends them in chunks or breaks off half way
		String[] modes = { "gzip", "chunked", "cut", "gzip" };
		Set<String> served = ConcurrentHashMap.newKeySet();
		HttpServer relay = Relay.start(ex -> {
			// A path like "/gzip/x/y.png" splits with limit 3 into "", "gzip" and "x/y.png".
			// path[1] picks the mode, and path[2] is the picture's path on the stub server.
			String[] path = ex.getRequestURI().getPath().split("/", 3);
			// Fetches the real bytes from the stub server by putting path[2] where "interface/"
			// stands in its base URL. The relay changes only how the bytes are sent.
			byte[] body = new URL(server.baseUrl().replace("interface/", path[2])).openStream().readAllBytes();
			// The set of distinct paths, so its size counts how many pictures were asked for.
			served.add(ex.getRequestURI().getPath());
			// In cut mode, a generated 120×80 JPEG is handed to Relay.cut in place of the stub's
			// bytes.
			if (path[1].equals("cut")) {
				// a JPEG, of which a decoder shows as much as it gets
				BufferedImage picture = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
				for (int i = 0; i < 120 * 80; i++) {
					picture.setRGB(i % 120, i / 120, i * 7);
				}
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				ImageIO.write(picture, "jpg", jpeg);
				Relay.cut(ex, jpeg.toByteArray(), false);
			}
			if (path[1].equals("gzip")) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
					out.write(body);
				}
				ex.getResponseHeaders().set("Content-Encoding", "gzip");
				body = zipped.toByteArray();
			}
			// The last argument asks for a chunked body only in chunked mode.
			Relay.send(ex, 200, body, path[1].equals("chunked"));
			return true;
		});
		// three pictures and a GIF
		List<StubServer.Essay> rows = feed("image_latest").stream().filter(e -> !e.gif).limit(3).collect(Collectors.toList());
		// The GIF goes last, at index 3, so it gets the second gzip mode.
		rows.add(feed("image_latest").stream().filter(e -> e.gif).findFirst().get());
		// Keeps each original URL. finally uses it to restore the shared essays, and the checks
		// use it to re-fetch the stub's bytes.
		List<String> was = new ArrayList<String>();
		try {
			for (int i = 0; i < rows.size(); i++) {
				was.add(rows.get(i).img);
				// Swaps the stub's root for the relay's cgi root, with "interface" replaced by the
				// mode. The result is the /mode/rest path the handler splits.
				rows.get(i).img = was.get(i).replace(server.baseUrl().replace("interface/", ""), Relay.cgi(relay).replace("interface", modes[i]));
			}
			ListView list = openFeed(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.layout_bottom_tab2);
			for (StubServer.Essay e : rows) {
				row(list, e.content);
				// the list comes to rest: its rows' pictures load
				((AbsListView.OnScrollListener) ReflectionHelpers.getField(list, "mOnScrollListener")).onScrollStateChanged(list, 0);
			}
			// Waits until all four pictures were asked for and Relay.idle reports HttpDownloader
			// idle, so the files are read only after downloading has stopped.
			waitUntil("the pictures answered", () -> served.size() == rows.size() && Relay.idle(HttpDownloader.class));
			// the whole ones are shown and kept, the cut one is not
			for (int i = 0; i < rows.size(); i++) {
				File kept = new File(AppUtils.getDefaultPath(rows.get(i).img));
				// The cut picture must leave no cache file, so a partial body is never kept.
				if (i == 2) {
					assertFalse(kept.exists());
				} else {
					// Each kept file must equal the original bytes, so zipped and chunked bodies
					// are stored decoded. The mode is used as the failure message.
					assertArrayEquals(modes[i], new URL(was.get(i)).openStream().readAllBytes(), Files.readAllBytes(kept.toPath()));
				}
			}
		} finally {
			// Stops the relay at once and restores the URLs even when an assertion failed, because
			// the essays belong to the shared stub server.
			relay.stop(0);
			for (int i = 0; i < was.size(); i++) {
				rows.get(i).img = was.get(i);
			}
		}
	}

	@Test
	public void gallery() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = openFeed(activity, R.id.layout_bottom_tab2);
		List<StubServer.Essay> feed = feed("image_latest");
		// A click on the first row's picture opens the gallery as a dialog.
		row(list, feed.get(0).content).findViewById(R.id.content_iv).performClick();
		waitUntil("the gallery", () -> ShadowDialog.getLatestDialog() != null);
		Dialog gallery = ShadowDialog.getLatestDialog();
		ViewPager pager = gallery.findViewById(R.id.viewPager);
		// swipe to the second picture; show its extra bar (hidden at first: config upArrowDefaultShowState 0)
		pager.setCurrentItem(1);
		StubServer.Essay second = feed.get(1);
		View page = page(pager, second.content);
		page.findViewById(R.id.layout_up).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.layout_extra).getVisibility());
		// The extra bar's shown state is saved under UpArrowStateKey, which is why it also shows
		// on later pages.
		assertTrue(PrefrencesUtils.getValueFromPrefrences("UpArrowStateKey", false));

		// a praise here counts once: on the page, on the server and in the feed behind
		int praise = second.praise;
		Button digg = page.findViewById(R.id.btn_digg);
		digg.performClick();
		assertEquals(String.valueOf(praise + 1), digg.getText().toString());
		waitUntil("the praise", () -> second.praise == praise + 1);
		int shares = server.count("share:" + second.id);
		page.findViewById(R.id.btnShare).performClick();
		waitUntil("the share report", () -> server.count("share:" + second.id) == shares + 1);

		// the end of the loaded pictures loads more; the extra bar shows on the other pages too
		pager.setCurrentItem(StubServer.PAGE_SIZE - 2);
		// Stepping from the second-to-last page onto the last loaded page must load more. The
		// adapter count then has to equal the whole published feed.
		pager.setCurrentItem(StubServer.PAGE_SIZE - 1);
		waitUntil("more pictures", () -> pager.getAdapter().getCount() == feed.size());
		View last = page(pager, feed.get(StubServer.PAGE_SIZE - 1).content);
		assertEquals(View.VISIBLE, last.findViewById(R.id.layout_extra).getVisibility());

		// a double tap closes it, leaving the list at the last picture seen
		last.findViewById(R.id.content_iv).performClick();
		// Two clicks in a row make the double tap that closes the gallery.
		last.findViewById(R.id.content_iv).performClick();
		waitUntil("the gallery closed", () -> !gallery.isShowing());
		// The last picture seen, feed index PAGE_SIZE - 1, is expected at list position PAGE_SIZE,
		// one position further on.
		assertEquals(StubServer.PAGE_SIZE, list.getFirstVisiblePosition());
		// The row behind the gallery shows the same +1, so the praise reached the feed's item as
		// well.
		assertEquals(praise + 1 + "", ((Button) row(list, second.content).findViewById(R.id.btn_digg)).getText().toString());
	}

	@Test
	public void watchVideo() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = openFeed(main, R.id.layout_bottom_tab3);
		StubServer.Essay essay = feed("video/funny").get(0);
		// Both baselines are read before the row is opened, so each check below looks only at the
		// new read and the new error.
		int reads = server.count("read:" + essay.id), errors = server.log("video_error").size();
		row(list, essay.content).findViewById(R.id.layout_content).performClick();
		Intent intent = started(main, VideoDetailActivity.class);
		// Robolectric records started activities without launching them, so the recorded intent is
		// replayed into a new activity.
		VideoDetailActivity activity = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();

		// the server's video is opened and the read reported; the host's player gets it ready, 100 s long
		VideoView video = activity.findViewById(R.id.videoView);
		waitUntil("the video opened", () -> essay.play.equals(shadowOf(video).getVideoPath()));
		waitUntil("the read report", () -> server.count("read:" + essay.id) == reads + 1);
		// Gives both the shadow VideoView and ShadowMediaPlayer a duration of 100 000 ms. A
		// prepared platform MediaPlayer is then passed to the app's own prepared listener, which
		// must start playback.
		shadowOf(video).setDuration(100000);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(essay.play), new ShadowMediaPlayer.MediaInfo(100000, 0));
		android.media.MediaPlayer platform = new android.media.MediaPlayer();
		platform.setDataSource(essay.play);
		platform.prepare();
		shadowOf(video).getOnPreparedListener().onPrepared(platform);
		assertTrue(video.isPlaying());

		// a tap shows the controls: pause, play
		View player = activity.findViewById(R.id.layout_root);
		int width = player.getWidth(), height = player.getHeight();
		// A tap: with equal start and end points, drag sends no moves.
		drag(player, 100, 90, 100, 90);
		// The controls live in a window of their own, so the pause view is found there by the
		// platform's "pause" id.
		View pause = controls(Resources.getSystem().getIdentifier("pause", "id", "android"), null);
		pause.performClick();
		assertFalse(video.isPlaying());
		pause.performClick();
		assertTrue(video.isPlaying());

		// across: position (half the width is 60 s); up on the right: volume; up on the left: brightness
		drag(player, width / 8, height / 2, width * 5 / 8, height / 2);
		assertEquals(60000, video.getCurrentPosition());
		AudioManager audio = activity.getSystemService(AudioManager.class);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC), max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// A vertical drag on the right eighth, from 3/4 to 1/2 of the height, covers a quarter of
		// the height. The expected rise is max × 0.25 × 1.08, truncated: for example, max 15 gives
		// 4.05, so 4 steps.
		drag(player, width * 7 / 8, height * 3 / 4, width * 7 / 8, height / 2);
		assertEquals(volume + (int) (max * 0.25f * 1.08f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		int brightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 125);
		// On the left, from 3/4 to 1/4 of the height is half the height. Brightness rises by
		// (int)(0.5 / 4 × 255) = 31 from the system setting (125 if unset). The window's
		// screenBrightness is that sum over 255.
		drag(player, width / 8, height * 3 / 4, width / 8, height / 4);
		assertEquals((brightness + (int) (0.5f / 4 * 255)) / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001f);

		// full screen and back; the rotation lock is kept
		View container = activity.findViewById(R.id.playerContainer);
		// The portrait player height, compared again after full screen ends.
		int small = container.getLayoutParams().height;
		drag(player, 100, 90, 100, 90);
		// Found by content description, so the id argument is not used.
		controls(0, "full screen").performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		// -1 is MATCH_PARENT: the player fills the screen.
		assertEquals(-1, container.getLayoutParams().height);
		// Back leaves full screen and restores portrait; it does not close the activity.
		activity.onBackPressed();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(small, container.getLayoutParams().height);
		activity.findViewById(R.id.rotation_lock).performClick();
		assertFalse(PrefrencesUtils.isAutoRoateScreen());

		// a playback error: its tip, and the report through its link
		shadowOf(video).getOnErrorListener().onError(platform, 1, -1004);
		TextView tip = activity.findViewById(R.id.player_load_text);
		assertEquals(activity.getString(R.string.video_load_failed), tip.getText().toString());
		activity.findViewById(R.id.error_operate).performClick();
		// The first entry past the count read at the start is the new report.
		waitUntil("the error report", () -> server.log("video_error").size() > errors);
		Map<String, String> report = server.log("video_error").get(errors);
		// err_msg joins the error's two codes with an underscore, so 1 and -1004 give "1_-1004".
		assertEquals(essay.id + " 1_-1004", report.get("id") + " " + report.get("err_msg"));

		// the comment button: write a comment on the essay
		activity.findViewById(R.id.btnWrite).performClick();
		assertEquals(String.valueOf(essay.id), started(activity, WriteCommentActivity.class).getStringExtra("essay_id"));
	}

	/** A finger from (x0, y0) to (x1, y1) in four moves; the same point twice is a tap. */
	static void drag(View v, float x0, float y0, float x1, float y1) throws Exception {
		// Moves are 40 ms apart and the lift comes at 200 ms. For a tap the loop bound is 0, so
		// only DOWN and UP are sent. For example, (0,0) to (80,40) moves through (20,10), (40,20),
		// (60,30) and (80,40).
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(at(t, t, MotionEvent.ACTION_DOWN, x0, y0));
		for (int i = 1; i <= (x0 == x1 && y0 == y1 ? 0 : 4); i++) {
			v.dispatchTouchEvent(at(t, t + i * 40, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4));
		}
		v.dispatchTouchEvent(at(t, t + 200, MotionEvent.ACTION_UP, x1, y1));
		waitUntil("the touch", () -> true);
	}

	/** At (x, y) in the view, which sits 30 px right of and below the screen's corner (as under a status bar). */
	static MotionEvent at(long down, long t, int action, float x, float y) {
		// The raw coordinates are 30 px more, while offsetLocation moves the view-relative ones
		// back. getX and getY stay x and y, and getRawX and getRawY are 30 more.
		MotionEvent e = MotionEvent.obtain(down, t, action, x + 30, y + 30, 0);
		e.offsetLocation(-30, -30);
		return e;
	}

	/** A view of the shown player controls (a window of their own), by id or by description. */
	static View controls(int id, String description) {
		// Searches every root view in the process, because the controls are a separate window. A
		// window counts only if it is shown and holds the control.
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
			View window = WindowManagerGlobal.getInstance().getRootView(name);
			ArrayList<View> found = new ArrayList<View>();
			if (description != null) {
				window.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
			} else if (window.findViewById(id) != null) {
				found.add(window.findViewById(id));
			}
			if (window.isShown() && !found.isEmpty()) {
				return found.get(0);
			}
		}
		// Fails the test when no shown window holds the control.
		throw new AssertionError("no shown control " + id + " " + description);
	}

	/**
	 * Takes the next recorded start and fails unless it targets the expected class.
	 */
	static Intent started(android.app.Activity from, Class<?> to) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(to.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Opens a bottom tab (R.id.layout_bottom_tab2: images) and returns its first channel's loaded list. */
	public static ListView openFeed(MainActivity activity, int tab) throws Exception {
		activity.findViewById(tab).performClick();
		View root = activity.getWindow().getDecorView();
		// the first shown list: the next channel's page, shown beside it, may load first
		waitUntil("the feed", () -> shownList(root) != null && shownList(root).getCount() > 2);
		// Looked up again after the wait, because another list may have been found first.
		return shownList(root);
	}

	/** The channel's published essays, newest (the first row) first. */
	static List<StubServer.Essay> feed(String channel) {
		List<StubServer.Essay> feed = new ArrayList<StubServer.Essay>();
		for (StubServer.Essay e : server.essays()) {
			if (e.channel.equals(channel) && e.status.equals("published")) {
				// Inserting each match at index 0 reverses the server's order, so the server's
				// last published essay comes first.
				feed.add(0, e);
			}
		}
		return feed;
	}

	/** Scrolls the list to the row showing that text and returns it. */
	static View row(ListView list, String content) throws Exception {
		// The adapter index is also the position setSelection takes. Items that are not essays are
		// skipped.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof EssayItem && content.equals(((EssayItem) item).getContent())) {
				final int pos = i;
				list.setSelection(pos);
				waitUntil("row " + i, () -> {
					// Each check first advances the main looper by one 16 ms frame, so that
					// setSelection is laid out.
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); // a frame lays the list out
					return list.getFirstVisiblePosition() == pos;
				});
				// After the wait, the row is the first visible one, hence child 0.
				return list.getChildAt(0);
			}
		}
		throw new AssertionError("no row " + content);
	}

	static ListView shownList(View v) {
		// Searches depth first: the view itself if it is a shown ListView, else the first shown
		// list found inside shown groups. Returns null if there is none.
		ListView list = v instanceof ListView && v.isShown() ? (ListView) v : null;
		for (int i = 0; list == null && v instanceof ViewGroup && v.isShown() && i < ((ViewGroup) v).getChildCount(); i++) {
			list = shownList(((ViewGroup) v).getChildAt(i));
		}
		return list;
	}

	static View page(ViewPager pager, String content) throws Exception {
		// A one-slot array, so the lambda can pass the found view out.
		View[] found = new View[1];
		waitUntil("page " + content, () -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				TextView text = pager.getChildAt(i).findViewById(R.id.content_tv);
				// ViewPager keeps neighbouring pages as children, so the page is matched by its
				// text, not its index. The last match wins.
				found[0] = content.equals(text.getText().toString()) ? pager.getChildAt(i) : found[0];
			}
			return found[0] != null;
		});
		return found[0];
	}
}
