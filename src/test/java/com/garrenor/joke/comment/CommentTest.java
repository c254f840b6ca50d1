/*
 * Exercises the comment screens reached from the launcher's feed: listing and praising comments,
 * the row menu, paging an essay's comments, writing a comment, and opening the reply thread from a
 * comment notice, under Robolectric against the shared stub server. Other users' comments are
 * written straight to the server with post, and the tests then find their rows in the app's lists
 * by text through row and shownRow, which idle the main looper before scanning the list's
 * children. Contents carry System.nanoTime so a row can be told from those posted by earlier tests
 * on the same server. logIn only writes an account and password into the preferences, and the
 * @AfterClass method collects the comment notices these posts leave.
 */
package com.garrenor.joke.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrenor.joke.AppTestBase;
import com.garrenor.joke.MainActivity;
import com.garrenor.joke.PersonInfoActivity;
import com.garrenor.joke.R;
import com.garrenor.joke.api.EssayItem;
import com.garrenor.joke.browser.BrowserActivity;
import com.garrenor.joke.message.CommentMsgListActivity;
import com.garrenor.joke.message.DBHelper;
import com.garrenor.lib.PrefrencesUtils;
import com.garrenor.stubserver.StubServer;
import com.garrenor.view.PullToRefreshListView;

import org.junit.AfterClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** Comments: read, praise and the row menu (J10), write (J11), the reply thread from a notice (J12). */
public class CommentTest extends AppTestBase {

	/** J10: an essay's comments from a feed row; praise a comment (kept); the row menu. */
	@Test
	public void readPraiseAndRowMenu() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String essayId = firstRowEssay(main);
		// The text holds a link, so a tap on it later can be told from a tap on plain text.
		String content = "J10 " + System.nanoTime() + " www.example.com";
		post(essayId, "10002", content);
		StubServer.Comment comment = lastComment();
		Intent toList = openComments(main);
		CommentListActivity list = Robolectric.buildActivity(CommentListActivity.class, toList).setup().get();
		View row = row(list, content);

		row.findViewById(R.id.layout_praise).performClick();
		// The lambda reads the server's comment object each time, so it sees the praise as soon as
		// the server counts it.
		waitUntil("the praise on the server", () -> comment.praise == 1);
		// A second list built from the same intent shows the praise was kept: count 1 and the
		// button disabled.
		View again = row(Robolectric.buildActivity(CommentListActivity.class, toList).setup().get(), content);
		assertEquals("1", ((TextView) again.findViewById(R.id.btn_digg)).getText().toString().trim());
		assertFalse(again.findViewById(R.id.btn_digg).isEnabled());

		View menu = menu(row);
		// After praising, the menu's first entry reads has_up.
		assertEquals(list.getString(R.string.has_up), ((TextView) menu.findViewById(R.id.tv_up)).getText());
		menu.findViewById(R.id.tv_copy).performClick();
		ClipboardManager cm = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(content, cm.getPrimaryClip().getItemAt(0).getText().toString());
		menu(row).findViewById(R.id.tv_reply).performClick();
		Intent reply = shadowOf(list).getNextStartedActivity();
		assertEquals(essayId, reply.getStringExtra("essay_id"));
		assertEquals("10002", reply.getStringExtra("to_account"));
		menu(row).findViewById(R.id.tv_send_msg).performClick();
		Intent person = shadowOf(list).getNextStartedActivity();
		// Class name and account are joined so one assertion checks both.
		assertEquals(PersonInfoActivity.class.getName() + "10002", person.getComponent().getClassName() + person.getStringExtra("account"));

		// a tap on its link opens the link; a tap on its plain text after that still opens the menu
		tap(row, content.indexOf("www"));
		assertEquals(BrowserActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		tap(row, 0);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void pagesWithoutEssayItem() throws Exception {
		// more than a page; opened by id alone, as for a much-commented row
		StubServer.Essay essay = server.essays().stream().filter(e -> e.author.isEmpty()).findFirst().get();
		// The bound is inclusive, so one comment more than a page is posted, e.g. 21 for a page
		// size of 20.
		for (int i = 0; i <= StubServer.COMMENT_PAGE_SIZE; i++) {
			post("" + essay.id, "10003", "J10 page " + i + " " + System.nanoTime());
		}
		// Includes comments earlier tests left on this essay, all of which the list must show.
		List<StubServer.Comment> all = server.comments().stream().filter(c -> c.essayId == essay.id).collect(Collectors.toList());
		CommentListActivity list = Robolectric.buildActivity(CommentListActivity.class,
				new Intent().putExtra(CommentListActivity.ESSAY_ID, "" + essay.id)).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.comment_lv);
		waitUntil("the last page", () -> {
			// Each check selects the last real row before the footers, which makes the list ask
			// for the next page.
			lv.setSelection(lv.getCount() - 1 - lv.getFooterViewsCount());
			// The wait ends once the essay's first stored comment has a visible row, which this
			// test expects only after the last page.
			return shownRow(list, all.get(0).content) != null;
		});
		assertEquals(View.INVISIBLE, list.findViewById(R.id.layout_bg).getVisibility());
		// Rows other than headers and footers must match every stored comment of the essay, none
		// twice.
		assertEquals(all.size(), lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
	}

	/** J11: write a comment from an essay's comment list; it is posted and then shows in that list. */
	@Test
	public void writeCommentShowsInList() throws Exception {
		logIn("10003");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String essayId = firstRowEssay(main);
		CommentListActivity list = Robolectric.buildActivity(CommentListActivity.class, openComments(main)).setup().get();
		list.findViewById(R.id.btnWrite).performClick();
		WriteCommentActivity write = Robolectric.buildActivity(WriteCommentActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();

		int before = server.comments().size();
		// An empty comment is refused with a toast.
		write.findViewById(R.id.layout_commit).performClick();
		assertEquals(write.getString(R.string.please_input_content), ShadowToast.getTextOfLatestToast());
		String content = "J11 " + System.nanoTime();
		((EditText) write.findViewById(R.id.edit_content)).setText(content);
		write.findViewById(R.id.layout_commit).performClick();
		waitUntil("the comment on the server", () -> server.comments().size() > before);
		StubServer.Comment comment = lastComment();
		// toAccount is appended too, and a null would add "null", so this also proves the comment
		// is addressed to nobody.
		assertEquals(content + essayId + "10003", comment.content + comment.essayId + comment.account + comment.toAccount);
		waitUntil("the toast", () -> write.getString(R.string.post_comment_suc).equals(ShadowToast.getTextOfLatestToast()));
		// Lets the screen finish after the success toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(write.isFinishing());
		row(list, content);
	}

	/** J12: a reply to my comment comes as a comment notice, which opens the "him and me" thread. */
	@Test
	public void replyNoticeOpensThread() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String essayId = firstRowEssay(main);
		String mine = "J12 mine " + System.nanoTime(), his = "J12 his " + System.nanoTime();
		// not the author: my only notice is the reply
		String me = server.essay(Integer.parseInt(essayId)).author.equals("10001") ? "10003" : "10001";
		post(essayId, me, mine);

		// 10002 writes the reply, so the reply goes to me, who is not the essay's author.
		logIn("10002");
		CommentListActivity list = Robolectric.buildActivity(CommentListActivity.class, openComments(main)).setup().get();
		menu(row(list, mine)).findViewById(R.id.tv_reply).performClick();
		WriteCommentActivity write = Robolectric.buildActivity(WriteCommentActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		((EditText) write.findViewById(R.id.edit_content)).setText(his);
		write.findViewById(R.id.layout_commit).performClick();
		waitUntil("the reply on the server", () -> his.equals(lastComment().content));
		assertEquals(me, lastComment().toAccount);
		String replyId = "" + lastComment().id;

		// Only the reply's addressee may see the notice.
		logIn(me);
		main.findViewById(R.id.layout_bottom_tab4).performClick();
		// fetched by the user center, or by a poll an earlier test left running
		waitUntil("the notice fetched", () -> DBHelper.getInstance().queryCommentMesList().stream().anyMatch(m -> his.equals(m.content)));
		main.findViewById(R.id.layout_my_comment_message).performClick();
		Intent toNotices = shadowOf(main).getNextStartedActivity();
		assertEquals(CommentMsgListActivity.class.getName(), toNotices.getComponent().getClassName());
		CommentMsgListActivity notices = Robolectric.buildActivity(CommentMsgListActivity.class, toNotices).setup().get();
		ListView lv = ((PullToRefreshListView) notices.findViewById(R.id.list)).getRefreshableView();
		waitUntil("the notice", () -> shownRow(lv, R.id.tv_last_mes, his) != null);
		shownRow(lv, R.id.tv_last_mes, his).performClick();
		Intent toThread = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CommentReplyListActivity.class.getName(), toThread.getComponent().getClassName());
		// The notice opens the thread at the reply's own id.
		assertEquals(replyId, toThread.getStringExtra("comment_id"));

		CommentReplyListActivity thread = Robolectric.buildActivity(CommentReplyListActivity.class, toThread).setup().get();
		row(thread, mine);
		TextView selected = (TextView) row(thread, his).findViewById(R.id.tv_content);
		// The reply the notice points to is drawn in the highlight colour.
		assertEquals(Color.parseColor("#ddf13641"), selected.getCurrentTextColor());
	}

	/** Takes the notices these posts queued for essays' authors, so later tests find none. */
	@AfterClass
	public static void takeNotices() throws Exception {
		for (StubServer.User u : server.users()) {
			// Fetching each user's notices takes them off the server.
			call("get_comment_mes.php?account=" + u.account);
		}
	}

	/** The id of the first feed row's essay, once the feed shows. */
	private static String firstRowEssay(Activity main) throws Exception {
		// More than two children means position 1 exists, the row used here and in openComments.
		waitUntil("the first feed", () -> feed(main) != null && feed(main).getChildCount() > 2);
		return ((EssayItem) feed(main).getItemAtPosition(1)).getId();
	}

	/** Taps the first feed row's comment button; returns the intent it fires. */
	private static Intent openComments(Activity main) {
		// The child index is the position minus the first visible position.
		feed(main).getChildAt(1 - feed(main).getFirstVisiblePosition()).findViewById(R.id.btnComment).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(CommentListActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static ListView feed(Activity main) {
		return shownList(main.getWindow().getDecorView());
	}

	private static ListView shownList(View v) {
		// Only shown views are searched, so lists on hidden tabs are skipped; the search is depth
		// first and returns the first list found.
		if (!v.isShown()) {
			return null;
		}
		if (v instanceof ListView) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = shownList(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits for the comment row showing this text in the screen's comment list. */
	private static View row(Activity screen, String content) throws Exception {
		waitUntil("the comment " + content, () -> shownRow(screen, content) != null);
		return shownRow(screen, content);
	}

	private static View shownRow(Activity screen, String content) {
		return shownRow((ListView) screen.findViewById(R.id.comment_lv), R.id.tv_content, content);
	}

	/** The row of the list whose text view (id) shows this text. */
	private static View shownRow(ListView lv, int id, String text) {
		// Idles first so pending adapter updates are laid out before the children are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (int i = 0; lv != null && i < lv.getChildCount(); i++) {
			TextView tv = (TextView) lv.getChildAt(i).findViewById(id);
			if (tv != null && tv.getText().toString().equals(text)) {
				return lv.getChildAt(i);
			}
		}
		return null;
	}

	/** A finger's tap on the row, on this character of its comment text. */
	private static void tap(View row, int offset) {
		TextView text = (TextView) row.findViewById(R.id.tv_content);
		int[] r = new int[2], t = new int[2];
		row.getLocationInWindow(r);
		text.getLocationInWindow(t);
		Layout layout = text.getLayout();
		// Converts from the text view's place to the row's coordinates, adds padding and the
		// character's horizontal offset, plus 2 pixels to land inside the glyph.
		float x = t[0] - r[0] + text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 2;
		// The line's baseline less 2 pixels keeps the point within that line.
		float y = t[1] - r[1] + text.getTotalPaddingTop() + layout.getLineBaseline(layout.getLineForOffset(offset)) - 2;
		long now = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up follows 50 ms after the down, so the pair is dispatched as a tap, not a long
		// press.
		row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Taps a comment row; returns the menu it shows. */
	private static View menu(View row) {
		row.performClick();
		// The row's click must show the popup; the returned view is that popup's content.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static void logIn(String account) {
		Context context = RuntimeEnvironment.getApplication();
		PrefrencesUtils.setAccount(context, account);
		// The password comes from the stub server's record for the account.
		PrefrencesUtils.setPsd(context, server.user(account).password);
	}

	private static StubServer.Comment lastComment() {
		return server.comments().get(server.comments().size() - 1);
	}

	/** Another user comments, straight to the server. */
	private static void post(String essayId, String account, String content) throws Exception {
		call("post_comment.php?essay_id=" + essayId + "&account=" + account + "&content=" + URLEncoder.encode(content, "UTF-8"));
	}

	private static void call(String path) throws Exception {
		// The response body is ignored; only the server's side effect matters.
		new URL(server.baseUrl() + path).openStream().close();
	}
}
