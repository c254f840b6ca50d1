/*
 * Drives MainActivity under Robolectric against the stub server, first checking the launch state,
 * then a scripted browse through pull-to-refresh, loading older items, the refresh button,
 * re-tapping the first bottom tab, switching bottom and top tabs, and a relaunch that must show
 * the cached feed. The helpers walk the view tree from the decor view and count only views that
 * are shown and have a visible area, so pages of tabs not in front are ignored. Drags are sent as
 * touch events straight to the list, and the main looper is then idled so scrolling and animations
 * settle.
 */
package com.garrenor.joke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garrenor.joke.api.EssayItem;
import com.garrenor.stubserver.StubServer;

import java.time.Duration;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J1 (start) and J2 (browse a feed), from the launcher Activity. */
public class MainActivityTest extends AppTestBase {

	@Test
	public void startShowsMainScreenAndFirstFeed() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The launch must have set this static flag by the time setup() returns.
		assertTrue(MainActivity.isExist);
		View root = activity.getWindow().getDecorView();
		// More than two items means the list holds at least one row besides the header at position
		// 0 and the footer at the end, the same layout that feed() assumes.
		waitUntil("the first feed", () -> StartScreen.shownListCount(root) > 2);
		assertTrue(activity.findViewById(R.id.layout_bottom_tab1).isSelected());
		assertNotNull(activity.findViewById(R.id.msg_count));
	}

	@Test
	public void browseFeeds() throws Exception {
		// a finger on the screen puts the window in touch mode
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		View root = controller.get().getWindow().getDecorView();
		// feed() also checks that every row between header and footer belongs to this channel on
		// the server.
		ListView list = feed(root, "essay_hot");
		assertFalse(texts(list).contains(root.getResources().getString(R.string.pull_down_to_refresh_pull_label)));
		assertTrue(texts(find(root, android.R.id.tabs)).contains("最新 热点"));

		// The uptime suffix makes the content unique, so the later text search cannot match an
		// earlier essay.
		StubServer.Essay pulled = server.addEssay("essay_hot", "pulled down " + SystemClock.uptimeMillis());
		// A downward drag from y 20 to y 300 inside the list is the pull-to-refresh gesture.
		drag(list, 20, 300);
		waitUntil("the pulled essay", () -> texts(list).contains(pulled.content));
		assertTrue(((TextView) find(root, R.id.notify_view)).getText().toString().endsWith("条更新"));

		int count = list.getCount();
		// scroll always returns false, so each check that finds no growth makes one more upward
		// drag and a one-second idle, and the || stops dragging as soon as the count has grown.
		waitUntil("older items", () -> list.getCount() > count || scroll(list, 300, 20));
		// Before loading, position count - 1 was the footer; after loading it holds the first new
		// item, which must have a smaller id than the last old row at count - 2, so older items
		// arrive in falling id order.
		String older = ((EssayItem) list.getItemAtPosition(count - 1)).getId();
		assertTrue(Integer.parseInt(older) < Integer.parseInt(((EssayItem) list.getItemAtPosition(count - 2)).getId()));
		assertEquals("essay_hot", server.essay(Integer.parseInt(older)).channel);

		StubServer.Essay refreshed = server.addEssay("essay_hot", "refresh button " + SystemClock.uptimeMillis());
		find(root, R.id.refresh_btn).performClick();
		// Position 1 is the first row after the header, so the refresh must put the newest essay
		// at the top.
		waitUntil("the refreshed essay", () -> ((EssayItem) list.getItemAtPosition(1)).getId().equals("" + refreshed.id));

		StubServer.Essay retapped = server.addEssay("essay_hot", "tab again " + SystemClock.uptimeMillis());
		scroll(list, 300, 20);
		assertTrue(list.getFirstVisiblePosition() > 0);
		root.findViewById(R.id.layout_bottom_tab1).performClick();
		// The first tap on the tab that is already selected only scrolls the list back to the top;
		// 100 ms of looper time lets that scroll run.
		idleFor(100);
		assertEquals(0, list.getFirstVisiblePosition());
		// A second tap, with the list already at the top, reloads the feed.
		root.findViewById(R.id.layout_bottom_tab1).performClick();
		waitUntil("the essay after a re-tap", () -> texts(list).contains(retapped.content));

		root.findViewById(R.id.layout_bottom_tab2).performClick();
		// Each feed() call below also proves that the tab switch loaded the right channel's items.
		feed(root, "image_latest");
		((TabWidget) find(root, android.R.id.tabs)).getChildTabViewAt(1).performClick();
		feed(root, "image_girl");
		root.findViewById(R.id.layout_bottom_tab3).performClick();
		feed(root, "video/funny");
		// The four top tab labels of this page appear together, each followed by a space, as
		// texts() joins them.
		assertTrue(texts(find(root, android.R.id.tabs)).contains("搞笑 美女 百科 雷人"));
		((TabWidget) find(root, android.R.id.tabs)).getChildTabViewAt(3).performClick();
		feed(root, "video/neiren");

		// The first instance is fully torn down, so the next one must start from whatever the app
		// stored.
		controller.pause().stop().destroy();
		StubServer.Essay later = server.addEssay("essay_hot", "not yet fetched " + SystemClock.uptimeMillis());
		// This relaunched instance must show the feed as last fetched: it holds the re-tap essay
		// but not the one added after teardown.
		View again = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
		ListView cached = feed(again, "essay_hot");
		assertFalse(texts(cached).contains(later.content));
		assertTrue(texts(cached).contains(retapped.content));
	}

	/** Waits for the feed on screen, and checks that its items are the channel's on the server. */
	private static ListView feed(View root, String channel) throws Exception {
		// Any shown list with more than two items ends the wait; the next line then takes the
		// first shown list, which is assumed to be the same one.
		waitUntil(channel, () -> find(root, v -> v instanceof ListView && ((ListView) v).getCount() > 2) != null);
		ListView list = (ListView) find(root, v -> v instanceof ListView);
		// Positions 0 and count - 1 are skipped as header and footer; each row's id must parse as
		// an int and exist on the server.
		for (int i = 1; i < list.getCount() - 1; i++) {
			int id = Integer.parseInt(((EssayItem) list.getItemAtPosition(i)).getId());
			assertEquals(channel, server.essay(id).channel);
		}
		return list;
	}

	/** A drag, then time for the list to settle (fling, overscroll). */
	private static boolean scroll(View v, float fromY, float toY) {
		// Returning false lets this helper sit after || in a waitUntil condition and run one more
		// drag on every check.
		drag(v, fromY, toY);
		idleFor(1000);
		return false;
	}

	private static void idleFor(long ms) {
		// Advances the paused main looper's clock by ms and runs every task that falls due in that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A finger drag from y to y. */
	private static void drag(View v, float fromY, float toY) {
		// The down event is at fromY, ten moves follow 100 ms apart, each a tenth further (20 to
		// 300 gives 48, 76, ..., 300), and the up comes at 1200 ms; x stays at 100, and the times
		// are only stamped on the events, not waited for.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	private static boolean onScreen(View v) {
		// A view counts as on screen only if it and its ancestors are visible and some part of it
		// falls inside the window.
		return v.isShown() && v.getGlobalVisibleRect(new Rect());
	}

	/** The first view on screen that matches. */
	private static View find(View v, Predicate<View> match) {
		// Depth-first and pre-order: a view that is not on screen yields null without its children
		// being searched, and an on-screen match returns itself before its children.
		if (!onScreen(v) || match.test(v)) {
			return onScreen(v) ? v : null;
		}
		// The instanceof test in the loop condition makes a plain View run zero iterations.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View find(View root, int id) {
		return find(root, v -> v.getId() == id);
	}

	/** The texts on screen, space-separated. */
	private static String texts(View v) {
		// Off-screen subtrees contribute nothing, so texts of hidden tabs are never found.
		if (!onScreen(v)) {
			return "";
		}
		// Any TextView subclass is taken whole and its children are not walked; the trailing space
		// is what lets adjacent labels be matched as "a b".
		if (v instanceof TextView) {
			return ((TextView) v).getText() + " ";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}
}
