/*
 * Reopens MainActivity when started after a crash, then closes itself.
 */
package com.garrenor.joke;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 崩溃后由CrashHandler的PendingIntent拉起，重新打开主界面
 */
public class CrashOpenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
