/*
 * Robolectric tests of private chat and comment notices in which several accounts share one JVM,
 * and each startAs plays a separate phone. freshProcess stops polling and clears the static
 * GetMsgTask and DBHelper instances, and the login is written into preferences before MainActivity
 * is built. The other side of each conversation acts through call, which sends HTTP requests
 * straight to the StubServer, and the server's queues are read back to check what the app sent.
 * Activities are opened by catching the intent the previous one started and building it with that
 * intent. Views are found by walking the view tree for a class or for a shown text. App work
 * finishes on its own schedule, so every check after an action waits through waitUntil, and the
 * main looper is idled wherever a delayed post must run.
 */
package com.garrenor.joke.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrenor.joke.AppTestBase;
import com.garrenor.joke.MainActivity;
import com.garrenor.joke.PersonInfoActivity;
import com.garrenor.joke.R;
import com.garrenor.joke.SwitchPageUtils;
import com.garrenor.joke.account.LoginManager;
import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.joke.comment.CommentReplyListActivity;
import com.garrenor.lib.PrefrencesUtils;
import com.garrenor.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;

import javax.imageio.ImageIO;

/** J13: private messages between two accounts, each on its own phone, and comment notices. */
public class MessageTest extends AppTestBase {

	/**
	 * Runs both before and after every test. It fetches every server user's messages and comment
	 * notices, not only those of the accounts a test used. The tests depend on this, because they
	 * read the first undelivered message on the server as the one they just sent.
	 */
	@Before
	@After
	public void newProcessAndEmptyInboxes() throws Exception {
		freshProcess();
		for (StubServer.User user : server.users()) {
			call("mes/getallmes.php?account=" + user.account);
			call("get_comment_mes.php?account=" + user.account);
		}
	}

	/** A new process on another phone: no GetMsgTask yet, and the database opened anew. */
	static void freshProcess() {
		// Polling is stopped before the instance fields are cleared, so no task of the previous
		// account keeps running under the new one.
		stopMessagePolling();
		setStaticField(GetMsgTask.class, "instance", null);
		setStaticField(DBHelper.class, "instance", null);
	}

	@Test
	public void messageGoesToTheOtherAccountAndBack() throws Exception {
		// 10002 writes to 10001 from 10001's profile: text and an emoticon from the picker
		ChatActivity chat2 = openChat(startAs("10002"), "10001");
		// With the emoticon, the returned text is the editor's full content, so hello is exactly
		// the text the bubble will show.
		String hello = type(chat2, "晚上好", true);
		chat2.findViewById(R.id.emoticon_sendbutton).performClick();
		// sent is false while the row is still null, so this also waits for the bubble to appear.
		waitUntil("the message sent", () -> sent(row(chat2, hello)));
		TextView bubble = (TextView) row(chat2, hello).findViewById(R.id.chatting_content_itv);
		// Exactly one ImageSpan over the whole text means the picker's emoticon is drawn as an
		// image in the sent bubble.
		assertEquals(1, ((Spanned) bubble.getText()).getSpans(0, hello.length(), ImageSpan.class).length);
		StubServer.Msg waiting = server.undeliveredMessages("10001").get(0);
		// Sender and content are joined so that a failure shows both at once.
		assertEquals("10002 " + hello, waiting.from + " " + waiting.content);

		// 10001's phone polls it: unread counts on the main tab and in the user center
		MainActivity phone1 = startAs("10001");
		// 1 unread conversation and 0 comment notices.
		waitForUnread(phone1, 1, 0);

		// the conversation, with its last message and unread count, opens the chat
		phone1.findViewById(R.id.layout_my_message).performClick();
		ContactListActivity contacts = follow(phone1, ContactListActivity.class);
		waitUntil("the conversation", () -> row(contacts, hello) != null);
		View contact = row(contacts, hello);
		assertEquals(server.user("10002").info.get("nickname"), shown(contact.findViewById(R.id.tv_nickname)));
		assertEquals("1", shown(contact.findViewById(R.id.tv_mes_num)));
		contact.performClick();
		ChatActivity chat1 = follow(contacts, ChatActivity.class);
		waitUntil("the message in the chat", () -> row(chat1, hello) != null);

		// 10002 writes again while the chat is open; 10001 answers
		call("mes/send_message.php?from=10002&to=10001&content=again");
		waitUntil("the new message in the open chat", () -> row(chat1, "again") != null);
		String answer = type(chat1, "早", false);
		chat1.findViewById(R.id.emoticon_sendbutton).performClick();
		waitUntil("the answer sent", () -> sent(row(chat1, answer)));
		// get(0) is the answer, because 10002's queue was emptied before the test.
		assertEquals(answer, server.undeliveredMessages("10002").get(0).content);
	}

	@Test
	public void chatStatesPictureCopySaveDelete() throws Exception {
		ChatActivity chat = openChat(startAs("10003"), "10001");

		// no answer: the message waits, then fails when the connection drops; resent, it goes
		String text = type(chat, "还在吗", false);
		// A ServerSocket on port 0 takes a free port and never reads, so the send connects and
		// hangs, which shows uploading_pb. Closing the socket at the end of the try drops that
		// connection, and the send then fails.
		try (ServerSocket silent = new ServerSocket(0)) {
			UrlBuilder.setCgiRoot("http://127.0.0.1:" + silent.getLocalPort() + "/interface/");
			chat.findViewById(R.id.emoticon_sendbutton).performClick();
			waitUntil("the message pending", () -> row(chat, text).findViewById(R.id.uploading_pb).isShown());
		} finally {
			// Restored in finally, so later steps and the after-hook reach the stub server even
			// when the wait throws.
			UrlBuilder.setCgiRoot(server.baseUrl());
		}
		View failed = row(chat, text).findViewById(R.id.chatting_state_iv);
		waitUntil("the message failed", () -> failed.isShown());
		// The failed attempt never reached the server.
		assertTrue(server.undeliveredMessages("10001").isEmpty());
		// Clicking the state icon resends the message.
		failed.performClick();
		waitUntil("the message resent", () -> sent(row(chat, text)));
		assertEquals(text, server.undeliveredMessages("10001").get(0).content);

		// a picture from the gallery is uploaded, then sent with its address
		chat.findViewById(R.id.upload_pic_layout).performClick();
		// The gallery request the app started is taken, and its result is fed back to it below.
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		Uri uri = Uri.parse("content://media/external/images/media/9");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 40×30 PNG is made in memory and registered as the content behind the uri, so the
		// app reads real image bytes.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		shadowOf(chat.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		waitUntil("the picture uploaded", () -> ((ImageView) chat.findViewById(R.id.upload_pic)).getDrawable() != null);
		chat.findViewById(R.id.emoticon_sendbutton).performClick();
		// 2 = the resent text plus the picture.
		waitUntil("the picture sent", () -> server.undeliveredMessages("10001").size() == 2);
		assertTrue(server.undeliveredMessages("10001").get(1).imgUrl.startsWith("http"));
		// The picture is the newest message, so it is the last laid-out child.
		View picture = list(chat).getChildAt(list(chat).getChildCount() - 1);
		waitUntil("the picture shown", () -> sent(picture) && picture.findViewById(R.id.chatting_content_image).isShown());

		// copy the text; save the picture; delete the text, also from the phone's store
		menu(row(chat, text).findViewById(R.id.layout_content), 1);
		ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(text, clip.getPrimaryClip().getItemAt(0).getText().toString());
		menu(picture.findViewById(R.id.layout_content), 1);
		waitUntil("the picture saved", () -> chat.getString(R.string.photo_preview_save_success).equals(ShadowToast.getTextOfLatestToast()));
		menu(row(chat, text).findViewById(R.id.layout_content), 2);
		// 1 left = the picture's message, still stored for 10001.
		waitUntil("the message deleted", () -> row(chat, text) == null && DBHelper.getInstance().queryChatMes("10001").size() == 1);
	}

	@Test
	public void conversationsAndCommentNotices() throws Exception {
		// Both messages and the comment exist before 10003 starts, so its first polls fetch them
		// all.
		call("mes/send_message.php?from=10001&to=10003&content=first");
		call("mes/send_message.php?from=10002&to=10003&content=second");
		// The essay must be 10003's own so that the comment notifies 10003. get throws if the
		// server has no such essay.
		int essay = server.essays().stream().filter(e -> e.author.equals("10003")).findFirst().get().id;
		call("post_comment.php?account=10001&content=nice&essay_id=" + essay);
		MainActivity main = startAs("10003");
		// 2 conversations (10001 and 10002) and 1 notice, so msg_count must show "3".
		waitForUnread(main, 2, 1);
		assertEquals("1", shown(main.findViewById(R.id.comment_msg_count)));

		// the keyboard's choice opens the conversation chosen: the list's header row comes first
		main.findViewById(R.id.layout_my_message).performClick();
		ContactListActivity contacts = follow(main, ContactListActivity.class);
		waitUntil("both conversations", () -> row(contacts, "first") != null && row(contacts, "second") != null);
		View first = row(contacts, "first");
		// getPositionForView counts the header row, the same position a real tap would give.
		list(contacts).performItemClick(first, list(contacts).getPositionForView(first), 0);
		assertEquals("10001", follow(contacts, ChatActivity.class).getIntent().getStringExtra(ChatActivity.CHAT_ACCOUNT));

		// deleting a conversation removes its messages
		menu(row(contacts, "second"), 2);
		waitUntil("the conversation deleted", () -> row(contacts, "second") == null
				&& DBHelper.getInstance().queryChatMes("10002").isEmpty());
		// The other conversation keeps its one message.
		assertEquals(1, DBHelper.getInstance().queryChatMes("10001").size());

		// the comment notice opens the thread between the two
		main.findViewById(R.id.layout_my_comment_message).performClick();
		CommentMsgListActivity notices = follow(main, CommentMsgListActivity.class);
		waitUntil("the notice", () -> row(notices, "nice") != null);
		row(notices, "nice").performClick();
		CommentReplyListActivity thread = follow(notices, CommentReplyListActivity.class);
		// he_account carries the commenter's account.
		assertEquals("10001", thread.getIntent().getStringExtra("he_account"));
		waitUntil("the thread", () -> row(thread, "nice") != null);
	}

	@Test
	public void messageArrivingWhileOlderOnesAreReadIsListed() throws Exception {
		for (int i = 0; i < 15; i++) {
			call("mes/send_message.php?from=10001&to=10003&content=old" + i);
		}
		MainActivity main = startAs("10003");
		// All 15 are stored before the chat opens, so it loads them from the database.
		waitUntil("the old messages", () -> DBHelper.getInstance().queryChatMes("10001").size() == 15);
		ChatActivity chat = openChat(main, "10001");
		ListView list = list(chat);
		waitUntil("the oldest shown", () -> row(chat, "old0") != null);
		call("mes/send_message.php?from=10001&to=10003&content=new");
		// 17 = 15 old messages + the new one + one adapter item that is not a message.
		waitUntil("the new one received", () -> list.getAdapter().getCount() == 17);
		waitUntil("the new one at the end", () -> {
			// row only searches children that are laid out, so each try scrolls one list height
			// further until the new row appears.
			list.scrollListBy(list.getHeight());
			return row(chat, "new") != null;
		});
	}

	@Test
	public void closedScreensHearNoMoreMessages() throws Exception {
		MainActivity main = startAs("10003");
		main.findViewById(R.id.layout_my_message).performClick();
		// Taken through pause, stop and destroy, so it must no longer react to incoming messages.
		// Its adapter count is then compared at the end.
		ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().pause().stop().destroy().get();
		SwitchPageUtils.goChatActivity(main, "10001", "", "");
		ChatActivity closed = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().pause().stop().destroy().get();
		waitUntil("both lists", () -> list(contacts).getAdapter() != null && list(closed).getAdapter() != null);
		// The counts are taken once both closed screens have loaded.
		int listed = list(contacts).getAdapter().getCount(), shown = list(closed).getAdapter().getCount();
		ChatActivity chat = openChat(main, "10001");
		call("mes/send_message.php?from=10001&to=10003&content=later");
		waitUntil("the message in the open chat", () -> row(chat, "later") != null);
		// The sleep gives background delivery time to reach the closed screens, and the idle runs
		// anything it posted. Without both, a late update could be missed.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, list(closed).getAdapter().getCount());
		assertEquals(listed, list(contacts).getAdapter().getCount());
	}

	// ---- steps ----

	/** Once the polls stored them, the counts the "my" tab shows when it reads them again, 0.5 s after it shows. */
	static void waitForUnread(MainActivity main, int chats, int comments) throws Exception {
		waitUntil("the polls", () -> DBHelper.getInstance().queryUnPerViewContactNum() == chats
				&& DBHelper.getInstance().queryUnPerViewCommentMesNum() == comments);
		// Advances Robolectric's main-looper clock by 0.5 s, so the tab's delayed re-read runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		waitUntil("the unread counts", () -> String.valueOf(chats + comments).equals(shown(main.findViewById(R.id.msg_count)))
				&& String.valueOf(chats).equals(shown(main.findViewById(R.id.chat_msg_count))));
	}

	/** From the account's profile (as a feed row's author opens it): "send a message". */
	static ChatActivity openChat(MainActivity main, String account) {
		StubServer.User user = server.user(account);
		// Passes the nickname and avatar the server holds, as a feed row would.
		SwitchPageUtils.goPersonInfoActivity(main, account, (String) user.info.get("nickname"), (String) user.info.get("avatar"));
		PersonInfoActivity info = follow(main, PersonInfoActivity.class);
		info.findViewById(R.id.layout_send).performClick();
		return follow(info, ChatActivity.class);
	}

	/** Long-presses the view and picks the n-th entry of the menu it brings. */
	static void menu(View pressed, int n) {
		pressed.performLongClick();
		// Any n other than 1 picks layout_menu2. The long press must open a dialog, or
		// getLatestDialog gives a stale or missing one.
		ShadowDialog.getLatestDialog().findViewById(n == 1 ? R.id.layout_menu1 : R.id.layout_menu2).performClick();
	}

	static ListView list(Activity activity) {
		// The first ListView in a depth-first walk of the window, or null when there is none.
		return (ListView) find(activity.getWindow().getDecorView(), ListView.class);
	}

	/** Starts the app, in a new process, logged in as the account as LoginActivity leaves it; opens the "my" tab. */
	static MainActivity startAs(String account) {
		freshProcess();
		StubServer.User user = server.user(account);
		Context ctx = RuntimeEnvironment.getApplication();
		// The login is written before MainActivity is built, because it reads the login when it
		// starts.
		PrefrencesUtils.setAccount(ctx, account);
		PrefrencesUtils.setPsd(ctx, user.password);
		PrefrencesUtils.setAvatar(ctx, (String) user.info.get("avatar"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.layout_bottom_tab4).performClick();
		return main;
	}

	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		// Runs pending main-thread work so that the start has happened. getNextStartedActivity
		// consumes the intent, so each started screen can be followed only once.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails with a NullPointerException if nothing was started.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Types the text into the chat's editor, with the picker's first emoticon if asked; returns the text. */
	static String type(ChatActivity chat, String text, boolean emoticon) {
		EditText edit = (EditText) chat.findViewById(R.id.emoticon_edittext);
		edit.setText(text);
		if (emoticon) {
			chat.findViewById(R.id.emoticon_togglebutton).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			GridView page = (GridView) find(chat.findViewById(R.id.emoticonviewpager), GridView.class);
			// Position 0 with a null view picks the first emoticon of the first page. The app's
			// item listener must not need the clicked view.
			page.performItemClick(null, 0, 0);
		}
		return edit.getText().toString();
	}

	/** A request of the other phones, answered once the server has done it. */
	static void call(String path) throws Exception {
		// openStream returns once the response headers arrive. The body is not read, but the
		// server has acted by then, so the next assertions see its effect.
		new URL(server.baseUrl() + path).openStream().close();
	}

	/** A sent bubble shows neither the progress nor the resend icon. */
	static boolean sent(View row) {
		// Both checks are needed: a pending bubble shows the progress bar, and a failed one shows
		// the resend icon.
		return row != null && !row.findViewById(R.id.uploading_pb).isShown() && !row.findViewById(R.id.chatting_state_iv).isShown();
	}

	/** The text if it is shown, else null. */
	static String shown(View text) {
		// A hidden badge gives null, so assertions can tell "hidden" from "0". A view that is not
		// a TextView throws ClassCastException.
		return text.isShown() ? ((TextView) text).getText().toString() : null;
	}

	/** The list row that shows the text, or null. */
	static View row(Activity activity, String text) {
		ListView list = list(activity);
		// Only laid-out children are searched, so rows scrolled off screen are not found. The
		// list's direct child is returned, not the matching text view.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			if (find(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The first view under v that is of the class, or is a shown TextView with the text. */
	static View find(View v, Object what) {
		// what is either a Class, matched by instance, or a String, matched only against shown
		// TextViews. Hidden labels are therefore skipped. The search is depth-first, parent before
		// children.
		if (what instanceof Class ? ((Class<?>) what).isInstance(v)
				: v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(what)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), what);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
