package com.garrenor.joke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The build packages res/ with the ids of the first commit's R.java. */
public class ResourcesTest extends AppTestBase {

	@Test
	public void settingsLayoutHasTheViewsSetActivityLooksUp() {
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DaytimeTheme);
		assertEquals("com.garrenor.joke:layout/activity_seting",
				context.getResources().getResourceName(R.layout.activity_seting));
		View root = LayoutInflater.from(context).inflate(R.layout.activity_seting, null);
		assertTrue(root.findViewById(R.id.check_push) instanceof ImageView);
		assertTrue(root.findViewById(R.id.layout_push) instanceof RelativeLayout);
		assertTrue(root.findViewById(R.id.cache_size_tv) instanceof TextView);
		assertTrue(root.findViewById(R.id.layout_check_loading) instanceof LinearLayout);
		assertTrue(root.findViewById(R.id.btn_login_out) instanceof Button);
		assertTrue(root.findViewById(R.id.title_tv) instanceof TextView);
		// SetActivity sets levels 1 and 2 on this background.
		((ImageView) root.findViewById(R.id.check_push)).getBackground().setLevel(2);
	}
}
