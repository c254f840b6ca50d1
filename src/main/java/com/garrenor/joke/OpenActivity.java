/*
 * Handles an incoming link: it finishes itself at once, starts MainActivity when that is not
 * already running, and passes the link's URI string to SwitchPageUtils. A fade transition is
 * applied whenever a screen is started.
 */
package com.garrenor.joke;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class OpenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Uri uri = intent.getData();
		// finish() only schedules the close, so the rest of onCreate still runs and can start
		// activities.
		finish();
		if(!MainActivity.isExist){
			Intent mIntent = new Intent(OpenActivity.this,MainActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mIntent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
		}
		// Started with no link, it opens only the main screen.
		boolean ret = SwitchPageUtils.startAction(this,uri != null ? uri.toString() : null);
		if(ret){
			overridePendingTransition(R.anim.fade, R.anim.hold);
		}
	}

}
