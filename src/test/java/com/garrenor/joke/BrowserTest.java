/*
 * Drives the web essay flow end to end against the stub server. MainActivity loads the feed, the
 * essay tab's second channel is chosen, a picture-less web essay's row is clicked, and the started
 * intent builds BrowserActivity. The test then checks the page load and its header, the title, the
 * praise, comment and share bar against the server's counts, the JavaScript bridge, and link
 * handling.
 */
package com.garrenor.joke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabWidget;
import android.widget.TextView;

import com.garrenor.joke.account.LoginActivity;
import com.garrenor.joke.browser.BrowserActivity;
import com.garrenor.joke.browser.WebViewConfig;
import com.garrenor.joke.comment.CommentListActivity;
import com.garrenor.lib.AndroidDeviceUtils;
import com.garrenor.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Scanner;

/** J17: a web essay (one without a picture) of the essay tab's second channel opens in the in-app browser. */
public class BrowserTest extends AppTestBase {

	@Test
	public void openWebEssay() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = main.getWindow().getDecorView();
		StubServer.Essay found = null;
		for (StubServer.Essay e : server.essays()) {
			// With no break, the loop keeps the last web essay without a picture.
			if (e.channel.equals("essay/web_essay") && e.img.isEmpty()) {
				found = e;
			}
		}
		StubServer.Essay essay = found;
		// The page address replaces "interface/" in the base with "essay/?id=" plus the id. A base
		// ending in interface/ with id 7 gives …essay/?id=7.
		String content = essay.content, url = server.baseUrl().replace("interface/", "essay/?id=" + essay.id);
		// Waits for more than two feed rows, then opens the second channel; that click relies on
		// RealTabHost keeping the tabs inside the TabWidget.
		waitUntil("the essay feed", () -> StartScreen.shownListCount(root) > 2);
		((TabWidget) main.getSupportFragmentManager().findFragmentByTag("tab0").getView().findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
		View row = ShareTest.row(root, content);
		// Waits until the app has a header for this url, so the load below carries it.
		waitUntil("the page headers", () -> WebViewConfig.getUrlHeader(url) != null);
		// The counts are taken before the click, so the checks below look for exactly one more of
		// each.
		int praise = essay.praise, shares = server.count("share:" + essay.id), reads = server.count("read:" + essay.id);
		row.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();

		// the page is asked for with the header app_config gives for it; the server serves it
		WebView web = (WebView) ((ViewGroup) browser.findViewById(R.id.webview_layout)).getChildAt(0);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertEquals("joke-android", shadowOf(web).getLastAdditionalHttpHeaders().get("X-Joke-Client"));
		// Robolectric's WebView loads nothing, so the test fetches the page itself, reading the
		// whole stream as one token, and passes its title to the chrome client.
		String html = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
		String title = html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, title);
		shadowOf(Looper.getMainLooper()).idle();
		// The title bar shows the received page title, which must equal the essay's content.
		assertEquals(content, ((TextView) browser.findViewById(R.id.title_tv)).getText().toString());

		// the essay's bar: digg, comments, share; the read is reported
		assertEquals(View.VISIBLE, browser.findViewById(R.id.list_item_bottom_bar).getVisibility());
		browser.findViewById(R.id.btn_digg).performClick();
		// The button is disabled at once, so a second tap cannot praise twice.
		assertFalse(browser.findViewById(R.id.btn_digg).isEnabled());
		waitUntil("the praise", () -> essay.praise == praise + 1);
		browser.findViewById(R.id.btnComment).performClick();
		Intent comments = shadowOf(browser).getNextStartedActivity();
		assertEquals(CommentListActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(String.valueOf(essay.id), comments.getStringExtra("essay_id"));
		browser.findViewById(R.id.btnShare).performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.share_grid));
		// A read report is expected exactly once, alongside the share report.
		waitUntil("the share and read reports", () -> server.count("share:" + essay.id) == shares + 1 && server.count("read:" + essay.id) == reads + 1);

		// the page's bridge "Android": every method is open to JavaScript
		Object bridge = shadowOf(web).getJavascriptInterface("Android");
		// getDeclaredMethods covers only the bridge class's own methods. Each public one must
		// carry @JavascriptInterface, or JavaScript cannot call it.
		for (Method m : bridge.getClass().getDeclaredMethods()) {
			if (Modifier.isPublic(m.getModifiers())) {
				assertTrue(m.getName(), m.isAnnotationPresent(JavascriptInterface.class));
			}
		}
		assertEquals(AndroidDeviceUtils.getDeviceId(), ((BrowserActivity.WebAppInterface) bridge).getDeviceId());
		((BrowserActivity.WebAppInterface) bridge).login();
		assertEquals(LoginActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());

		// links: http stays in the page, others open outside
		WebViewClient client = shadowOf(web).getWebViewClient();
		// False means the WebView loads the http link itself. True means the app handled the link,
		// here by starting an ACTION_VIEW intent.
		assertFalse(client.shouldOverrideUrlLoading(web, url));
		assertTrue(client.shouldOverrideUrlLoading(web, "joke://open?page=x"));
		Intent outside = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("joke://open?page=x", outside.getDataString());
	}
}
