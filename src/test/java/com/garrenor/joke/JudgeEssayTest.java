/*
 * Tests the screen where pending essays are judged, driving it like a user while other users and
 * reviewers post and vote straight to the stub server through call. card reads the text of
 * whichever card panel is visible, and byContent maps that text back to the server's essay.
 * skipShownCard votes and checks that the server's "judge" log got the vote for that same essay.
 * Tests choose which essay comes first by setting last_judge_id to just before it, and after each
 * vote they advance the main looper 1.1 s so the card can flip.
 */
package com.garrenor.joke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.joke.sendEssay.JudgeEssay;
import com.garrenor.joke.sendEssay.JudgeEssayModule;
import com.garrenor.joke.sendEssay.SendEssayActivity;
import com.garrenor.lib.PrefrencesUtils;
import com.garrenor.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** J15: judge pending essays card by card; the essay posted in the app is approved and shows in its feed. */
public class JudgeEssayTest extends AppTestBase {

	/** A request of another user or reviewer, straight to the server. */
	static void call(String cgi, String body) throws Exception {
		// With a body, setDoOutput turns the request into a POST; without one, it stays a GET. The
		// reply is read to the end, so the server has handled the request when call returns.
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + cgi).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		try (InputStream in = c.getInputStream()) {
			while (in.read() != -1) {
			}
		}
	}

	static boolean shows(View v, String text) {
		// Only shown views count, so a hidden group hides all its children from the search.
		if (!v.isShown()) {
			return false;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	static String card(JudgeEssay judge) {
		// The two panels take turns; the first is read while it is visible, else the second.
		boolean first = judge.findViewById(R.id.layout_content1).getVisibility() == View.VISIBLE;
		return ((TextView) judge.findViewById(first ? R.id.content_tv1 : R.id.content_tv2)).getText().toString();
	}

	/**
	 * Returns the first essay with exactly this text, or null, so tests post texts that differ.
	 */
	static StubServer.Essay byContent(String content) {
		for (StubServer.Essay e : server.essays()) {
			if (e.content.equals(content)) {
				return e;
			}
		}
		return null;
	}

	/** Skips the card shown and checks that the vote went to it; then the card flips. */
	static void skipShownCard(JudgeEssay judge) throws Exception {
		// A hidden wait layout means a card is showing.
		waitUntil("a card", () -> judge.findViewById(R.id.layout_wait).getVisibility() != View.VISIBLE);
		String shown = card(judge);
		// The log size before the click, so the next entry is this vote.
		int votes = server.log("judge").size();
		judge.findViewById(R.id.shenhe_skip_layout).performClick();
		waitUntil("the vote on " + shown, () -> server.log("judge").size() > votes);
		assertEquals(String.valueOf(byContent(shown).id), server.log("judge").get(votes).get("id"));
		// 1.1 s of main-looper time lets the flip finish before the next card is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	/** Cards left from an earlier visit are shown at once, and the votes go to the cards shown. */
	@Test
	public void reopenedScreenJudgesTheCardsItShows() throws Exception {
		// Four pending essays from another account, so cards exist from the start.
		for (int i = 0; i < 4; i++) {
			call("send_essay.php", "account=10002&content=left+essay+" + i);
		}
		MainActivity main = SendEssayTest.startAs("10001");
		main.findViewById(R.id.layout_judge).performClick();
		// A first visit that is built and torn down without judging anything.
		Robolectric.buildActivity(JudgeEssay.class, shadowOf(main).getNextStartedActivity()).setup().pause().stop().destroy();
		main.findViewById(R.id.layout_judge).performClick();
		JudgeEssay judge = SendEssayTest.follow(main, JudgeEssay.class);
		skipShownCard(judge);
		skipShownCard(judge);
	}

	/** The page asked for ahead fails, so the queue runs out while the second panel shows; the next page is judged as shown. */
	@Test
	public void newPageAfterTheSecondPanelIsJudgedAsShown() throws Exception {
		for (int i = 0; i < 4; i++) {
			call("send_essay.php", "account=10002&content=queued+essay+" + i);
		}
		MainActivity main = SendEssayTest.startAs("10001");
		// Starts the judging just before queued essay 0.
		PrefrencesUtils.setValueToPrefrences("last_judge_id", String.valueOf(byContent("queued essay 0").id - 1));
		main.findViewById(R.id.layout_judge).performClick();
		JudgeEssay first = SendEssayTest.follow(main, JudgeEssay.class);
		// isLoading is a static field of JudgeEssayModule, read by reflection. false means no page
		// request is pending.
		waitUntil("the first visit", () -> "queued essay 0".equals(card(first)) && !(Boolean) getStaticField(JudgeEssayModule.class, "isLoading"));
		// a second visit: the cards left, the page asked for ahead and the vote wait on a server that does not answer
		JudgeEssay judge;
		// A socket that accepts connections but never answers, so requests sent to it stay open
		// until it is closed.
		try (ServerSocket silent = new ServerSocket(0)) {
			// The accepts below fail after 15 s, so the test cannot hang on them.
			silent.setSoTimeout(15000);
			// Every request from here on goes to the silent socket, until finally restores the
			// real root.
			UrlBuilder.setCgiRoot("http://127.0.0.1:" + silent.getLocalPort() + "/interface/");
			main.findViewById(R.id.layout_judge).performClick();
			judge = SendEssayTest.follow(main, JudgeEssay.class);
			judge.findViewById(R.id.shenhe_skip_layout).performClick();
			// Two connections are expected, the page asked for ahead and the skip vote. They are
			// held while the card flips, and closing them fails both requests.
			try (Socket ahead = silent.accept(); Socket vote = silent.accept()) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
				assertEquals("queued essay 3", card(judge));
			}
		} finally {
			UrlBuilder.setCgiRoot(server.baseUrl());
		}
		waitUntil("the page asked for ahead failed", () -> !(Boolean) getStaticField(JudgeEssayModule.class, "isLoading"));
		// Two new essays for the next page request, which now goes to the real server.
		call("send_essay.php", "account=10002&content=next+page+0");
		call("send_essay.php", "account=10002&content=next+page+1");
		skipShownCard(judge);
		skipShownCard(judge);
	}

	/** A picture that comes after its card was judged stays out of the card that took its panel. */
	@Test
	public void latePictureStaysOutOfTheNextCard() throws Exception {
		// Holds back late.png until it is counted down.
		CountDownLatch held = new CountDownLatch(1);
		HttpServer pictures = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pictures.setExecutor(Executors.newCachedThreadPool());
		pictures.createContext("/", ex -> {
			boolean late = ex.getRequestURI().getPath().equals("/late.png");
			try {
				// late.png waits up to 10 s for the latch; other paths pass at once.
				held.await(late ? 10 : 0, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// late.png is 40 px wide and the other picture 20 px, so the two bitmaps differ.
			ImageIO.write(new BufferedImage(late ? 40 : 20, 30, BufferedImage.TYPE_INT_RGB), "png", png);
			ex.sendResponseHeaders(200, png.size());
			ex.getResponseBody().write(png.toByteArray());
			ex.close();
		});
		pictures.start();
		String root = "http://127.0.0.1:" + pictures.getAddress().getPort() + "/";
		try {
			// Three essays in this order: late picture, no picture, quick picture.
			call("send_essay.php", "account=10002&content=late+picture&imgUrl=" + root + "late.png");
			call("send_essay.php", "account=10002&content=no+picture");
			call("send_essay.php", "account=10002&content=quick+picture&imgUrl=" + root + "quick.png");
			MainActivity main = SendEssayTest.startAs("10001");
			PrefrencesUtils.setValueToPrefrences("last_judge_id", String.valueOf(byContent("late picture").id - 1));
			main.findViewById(R.id.layout_judge).performClick();
			JudgeEssay judge = SendEssayTest.follow(main, JudgeEssay.class);
			skipShownCard(judge);
			waitUntil("the next pictures", () -> ImageDownLoader.getInstance().getCacheBitmap(root + "quick.png") != null);
			// The late picture is released only after the next card's picture is cached, so it
			// arrives after its own card was judged.
			held.countDown();
			waitUntil("the late picture", () -> ImageDownLoader.getInstance().getCacheBitmap(root + "late.png") != null);
			skipShownCard(judge);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			assertEquals("quick picture", card(judge));
			Bitmap shown = ((BitmapDrawable) ((ImageView) judge.findViewById(R.id.content_iv1)).getDrawable()).getBitmap();
			// An identity check: the panel shows the very bitmap cached for quick.png.
			assertTrue(shown == ImageDownLoader.getInstance().getCacheBitmap(root + "quick.png"));
		} finally {
			// Counted down again so no server thread stays blocked if the test failed early.
			held.countDown();
			pictures.stop(0);
		}
	}

	@Test
	public void judgePostedEssayUntilItShowsInItsFeed() throws Exception {
		// other users' posts wait ahead of ours, so ours comes with the next page, loaded at the end of the first
		for (int i = 0; i < StubServer.JUDGE_PAGE_SIZE; i++) {
			// A full judge page of other users' essays, placed ahead of ours.
			call("send_essay.php", "account=10002&content=" + URLEncoder.encode("waiting essay " + i, "UTF-8"));
		}
		MainActivity main = SendEssayTest.startAs("10003");
		main.findViewById(R.id.layout_send_txt).performClick();
		String mine = "an essay to judge, posted from the app";
		StubServer.Essay posted = SendEssayTest.send(SendEssayTest.follow(main, SendEssayActivity.class), mine);
		// Casts a like straight to the server for the posted essay, before the app judges it.
		call("judge_essay_operate.php?id=" + posted.id + "&mode=like", null); // another reviewer liked it

		main.findViewById(R.id.layout_judge).performClick();
		JudgeEssay judge = SendEssayTest.follow(main, JudgeEssay.class);
		String[] modes = { "hate", "skip", "report" };
		int n = 0;
		// Loops until the empty layout shows, which means no cards are left.
		while (judge.findViewById(R.id.layout_empty).getVisibility() != View.VISIBLE) {
			// a card, and the page it asks for ahead when few are left: a reader is slower than the network
			waitUntil("a card", () -> judge.findViewById(R.id.layout_wait).getVisibility() != View.VISIBLE
					&& !(Boolean) getStaticField(JudgeEssayModule.class, "isLoading"));
			String shown = card(judge);
			String id = String.valueOf(byContent(shown).id);
			// The other users' cards get hate, skip and report in turn; the posted essay always
			// gets like.
			String mode = shown.equals(mine) ? "like" : modes[n++ % modes.length];
			int votes = server.log("judge").size();
			if (mode.equals("like")) {
				judge.findViewById(R.id.shenhe_dingLayout).performClick();
			} else if (mode.equals("hate")) {
				judge.findViewById(R.id.shenhe_caiLayout).performClick();
			} else if (mode.equals("skip")) {
				judge.findViewById(R.id.shenhe_skip_layout).performClick();
			} else {
				judge.findViewById(R.id.shenhe_report_layout).performClick();
				// Report is the only vote that opens a menu; its second entry is chosen.
				ShadowDialog.getLatestDialog().findViewById(R.id.layout_menu2).performClick(); // ads
			}
			waitUntil("the vote", () -> server.log("judge").size() > votes);
			Map<String, String> vote = server.log("judge").get(votes);
			assertEquals(shown, id, vote.get("id"));
			assertEquals(mode, vote.get("mode"));
			// reportType is "2" for the report chosen through the menu, and "0" for every other
			// vote.
			assertEquals(mode.equals("report") ? "2" : "0", vote.get("reportType"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // the card flips
			// Caps the loop at 40 votes, so a screen that never empties fails instead of running
			// forever.
			assertTrue(n < 40);
		}
		// More than JUDGE_PAGE_SIZE - 2 votes shows that judging went past the first page.
		assertTrue(n > StubServer.JUDGE_PAGE_SIZE - 2);
		StubServer.Essay approved = byContent(mine);
		assertEquals("published", approved.status);
		assertEquals("essay_hot", approved.channel);

		// back on the first tab, a refresh brings it into the feed
		judge.onBackPressed();
		main.findViewById(R.id.layout_bottom_tab1).performClick();
		main.findViewById(R.id.refresh_btn).performClick();
		// The text must be shown in a visible view, not only present in the adapter.
		waitUntil("the essay in its feed", () -> shows(main.getWindow().getDecorView(), mine));
	}
}
