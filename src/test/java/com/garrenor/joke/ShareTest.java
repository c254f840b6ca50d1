/*
 * Shares one picture row of the image feed to each target in the share sheet and checks how each
 * outcome is told: by a success toast, after a sign-in screen, or, for the two WeChat targets, by
 * no toast at all. row() finds the feed row for a text by searching every list in the tree and
 * scrolling to it, and share() opens the row's sheet, taps the target by its label and optionally
 * waits for the expected toast. Finally the server must have counted one share report per target.
 */
package com.garrenor.joke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.joke.account.QQLoginManager;
import com.garrenor.joke.api.EssayItem;
import com.garrenor.joke.account.WBLoginActivity;
import com.garrenor.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J16: a picture row's share sheet; each target goes through its SDK stand-in and its outcome is told. */
public class ShareTest extends AppTestBase {

	@Test
	public void shareToEachTarget() throws Exception {
		// as in a new process: no picture in memory that the (new) picture folder lacks
		ImageDownLoader.getInstance().clearCache();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		StubServer.Essay newest = null;
		// The last matching essay in the server's list wins; if there is none, essay stays null
		// and the next line fails.
		for (StubServer.Essay e : server.essays()) {
			newest = e.channel.equals("image_latest") && e.status.equals("published") ? e : newest;
		}
		StubServer.Essay essay = newest;
		// The server counts reports under "share:" plus the id, so this baseline makes the final
		// check independent of earlier tests.
		int shares = server.count("share:" + essay.id);
		activity.findViewById(R.id.layout_bottom_tab2).performClick();
		View row = row(activity.getWindow().getDecorView(), essay.content);
		// the QQ session has ended: QQ signs in first
		QQLoginManager.getQQAuth().setAccessToken("", "0");
		share(row, R.string.share_mobile_qq, R.string.share_suc);
		assertTrue(QQLoginManager.getQQAuth().isSessionValid());
		assertFalse(QQLoginManager.getOpenId().isEmpty());
		share(row, R.string.share_qzone, R.string.share_suc);
		share(row, R.string.share_qq_weibo, R.string.share_suc);

		// Sina Weibo: no token yet, so its sign-in screen runs first
		int toasts = share(row, R.string.share_sina_blog, 0);
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(WBLoginActivity.class.getName(), login.getComponent().getClassName());
		// Running the sign-in screen is what lets the pending share continue.
		Robolectric.buildActivity(WBLoginActivity.class, login).setup();
		waitUntil("the Weibo share", () -> ShadowToast.shownToastCount() == toasts + 1
				&& activity.getString(R.string.share_suc).equals(ShadowToast.getTextOfLatestToast()));

		// WeChat: the page goes to WeChat with its thumbnail, made from the small picture that the row shows;
		// WeChat itself tells the outcome, and the row still draws its picture
		String picture = (String) row.findViewById(R.id.content_iv).getTag();
		// The thumbnail is made from the cached picture, so the picture must be downloaded first.
		waitUntil("the picture", () -> ImageDownLoader.getInstance().getCacheBitmap(picture) != null);
		for (int target : new int[] {R.string.share_weixin_friend, R.string.share_weixin_circel}) {
			share(row, target, 0);
			// The share is done once its progress dialog has closed.
			waitUntil("the thumbnail", () -> !ShadowDialog.getLatestDialog().isShowing());
		}
		// Neither of these two targets added a toast.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		Bitmap shown = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.content_iv)).getDrawable()).getBitmap();
		assertFalse(shown.isRecycled());
		// Making the thumbnail must leave the cached bitmap the row draws neither recycled nor
		// replaced.
		assertTrue(shown == ImageDownLoader.getInstance().getCacheBitmap(picture));
		// Six targets were shared, one report each.
		waitUntil("the share reports", () -> server.count("share:" + essay.id) == shares + 6);
	}

	/** Waits for the feed row showing that text, scrolls to it and returns it. */
	static View row(View root, String content) throws Exception {
		// One-element arrays let the lambda hand back the list and the position it found.
		ListView[] list = new ListView[1];
		int[] at = new int[1];
		waitUntil(content, () -> (list[0] = listWith(root, content, at)) != null);
		list[0].setSelection(at[0]);
		waitUntil(content, () -> list[0].getFirstVisiblePosition() == at[0]);
		// Once the selected position is the first visible one, child 0 is that row's view.
		return list[0].getChildAt(0);
	}

	/**
	 * Unlike find() in the other tests, this ignores visibility and searches lists of every tab;
	 * the children of a ListView are not searched.
	 */
	private static ListView listWith(View v, String content, int[] at) {
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			for (int i = 0; i < list.getCount(); i++) {
				Object item = list.getItemAtPosition(i);
				if (item instanceof EssayItem && content.equals(((EssayItem) item).getContent())) {
					at[0] = i;
					return list;
				}
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView list = listWith(((ViewGroup) v).getChildAt(i), content, at);
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	/** Opens the row's share sheet, picks the target by its name and, given a toast, waits for it; gives the toasts shown before. */
	private static int share(View row, int target, int toast) throws Exception {
		// Taken before the sheet opens, so a toast shown while sharing raises the count.
		int shown = ShadowToast.shownToastCount();
		row.findViewById(R.id.btnShare).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		GridView grid = sheet.findViewById(R.id.share_grid);
		String name = row.getContext().getString(target);
		// Every target must have a child view before the labels can be compared.
		waitUntil("the sheet", () -> grid.getChildCount() == grid.getCount());
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (name.equals(((TextView) grid.getChildAt(i).findViewById(R.id.share_app_name)).getText().toString())) {
				// Every grid item whose label matches the target's name is clicked.
				grid.performItemClick(grid.getChildAt(i), i, i);
			}
		}
		// Choosing a target must close the sheet.
		assertFalse(sheet.isShowing());
		if (toast != 0) {
			String text = row.getContext().getString(toast);
			waitUntil(name, () -> ShadowToast.shownToastCount() > shown && text.equals(ShadowToast.getTextOfLatestToast()));
		}
		return shown;
	}
}
