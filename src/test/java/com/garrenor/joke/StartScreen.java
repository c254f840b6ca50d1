/*
 * Launches MainActivity, waits until a shown list holds the first feed, draws the whole decor view
 * into a bitmap with native graphics and saves it as a PNG, then prints every visible non-empty
 * text. shownListCount is also used by MainActivityTest to detect the first feed.
 */
package com.garrenor.joke;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Started by StartApp: shows the main screen with the first feed from the stand-in server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen extends AppTestBase {

	@Test
	public void start() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final View root = activity.getWindow().getDecorView();
		waitUntil("the first feed", () -> shownListCount(root) > 2);
		// The decor view must be laid out by now; a zero width or height would make createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screen.png");
		printTexts(root);
	}

	/**
	 * Gives the largest item count among shown lists, not the sum, and 0 for a hidden subtree.
	 */
	static int shownListCount(View v) {
		if (!v.isShown()) {
			return 0;
		}
		if (v instanceof ListView) {
			return ((ListView) v).getCount();
		}
		int n = 0;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				n = Math.max(n, shownListCount(((ViewGroup) v).getChildAt(i)));
			}
		}
		return n;
	}

	static void printTexts(View v) {
		if (!v.isShown()) {
			return;
		}
		// Texts are printed in tree order and only from shown views.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
