package com.garrenor.joke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.garrenor.lib.AppConfig;
import com.garrenor.utils.ChannelManager;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1 (start) and J2 (browse a feed), from the launcher Activity. */
public class MainActivityTest extends AppTestBase {

	@Test
	public void startShowsMainScreenAndFirstFeed() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(MainActivity.isExist);
		View root = activity.getWindow().getDecorView();
		waitUntil("the first feed", () -> StartScreen.shownListCount(root) > 2);
		assertTrue(activity.findViewById(R.id.layout_bottom_tab1).isSelected());
		assertNotNull(activity.findViewById(R.id.msg_count));
	}
}
