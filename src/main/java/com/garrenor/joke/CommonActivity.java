/*
 * Base activity that applies the app-wide theme, hides the title bar and registers itself with
 * JokeApplication under a fresh id from onCreate to onDestroy.
 */
package com.garrenor.joke;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.garrenor.lib.MtaReporter;

public class CommonActivity extends FragmentActivity {
	private int id = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(JokeApplication.theme);
		// Must run before any content view is set, so subclasses call setContentView only after
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		id = JokeApplication.createActivityId();
		JokeApplication.putActivity(id, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		JokeApplication.removeActivity(id);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MtaReporter.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MtaReporter.onResume(this);
	}
	
	@Override
	public void onBackPressed() {
		try {
			super.onBackPressed();
		} catch (Exception e) {
		}

		// Runs even if super.onBackPressed threw, so the activity always closes with the rightward
		// slide.
		finish();

		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
}
