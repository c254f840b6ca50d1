/*
 * Main screen with four bottom tabs whose fragments are added once and switched with show and
 * hide, restoring the chosen tab after recreation. Tab clicks go through onBottomTabClick, which
 * either switches tabs or passes a repeat click to the current fragment. Only on a fresh start
 * does onCreate run the app-wide startup: crash restart intent, delayed init, update check, login
 * checks, push registration and message polling. A theme change recreates every unfinished
 * activity.
 */
package com.garrenor.joke;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrenor.joke.account.QQLoginManager;
import com.garrenor.joke.account.WBLoginManager;
import com.garrenor.joke.message.GetMsgTask;
import com.garrenor.lib.Config;
import com.garrenor.lib.CrashHandler;
import com.garrenor.lib.PrefrencesUtils;
import com.garrenor.push.PushManager;
import com.garrenor.utils.AppUpdateManager;
import com.garrenor.view.MyToast;

/**
 * 主界面：底部四个标签（段子、图片、视频、我的），前三个是JokeFragement（FROM 0、1、2），
 * 第四个是UserCenterFragement，用show/hide切换。
 */
public class MainActivity extends CommonActivity {
	/**
	 * True from onCreate to onDestroy.
	 */
	static boolean isExist = false;
	private static final String CUR_TAB = "cur_tab";
	private static final int[] TAB_LAYOUT_IDS = { R.id.layout_bottom_tab1,
			R.id.layout_bottom_tab2, R.id.layout_bottom_tab3,
			R.id.layout_bottom_tab4 };
	private static final int[] TAB_ICON_IDS = { R.id.iv_bottom_tab1,
			R.id.iv_bottom_tab2, R.id.iv_bottom_tab3, R.id.iv_bottom_tab4 };
	/**
	 * Per tab: selected, unselected, selected at night, unselected at night.
	 */
	private static final int[][] TAB_ICONS = {
			{ R.drawable.ic_tab_essay_on, R.drawable.ic_tab_essay_off,
					R.drawable.ic_tab_essay_on_night, R.drawable.ic_tab_essay_off_night },
			{ R.drawable.ic_tab_image_on, R.drawable.ic_tab_image_off,
					R.drawable.ic_tab_image_on_night, R.drawable.ic_tab_image_off_night },
			{ R.drawable.ic_tab_more_on, R.drawable.ic_tab_more_off,
					R.drawable.ic_tab_more_on_night, R.drawable.ic_tab_more_off_night },
			{ R.drawable.ic_tab_my_on, R.drawable.ic_tab_my_off,
					R.drawable.ic_tab_my_on_night, R.drawable.ic_tab_my_off_night } };

	private Fragment[] fragments = new Fragment[4];
	private int curTab = 0;
	private long lastBackTime = 0;

	/**
	 * 当前已选中的底部标签被再次点击
	 */
	public interface OnCurBottomClickListener {
		void onSingleClick(int tab);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isExist = true;
		setContentView(R.layout.activity_main);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		Config.setScreenWidth(dm.widthPixels);
		Config.setScreenHeight(dm.heightPixels);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			// Fragments the system restored are found by their "tab0".."tab3" tags, so a recreated
			// activity does not add duplicates.
			fragments[i] = fm.findFragmentByTag("tab" + i);
			if (fragments[i] == null) {
				if (i < 3) {
					fragments[i] = new JokeFragement();
					Bundle args = new Bundle();
					args.putInt(JokeFragement.FROM, i);
					fragments[i].setArguments(args);
				} else {
					fragments[i] = new UserCenterFragement();
				}
				ft.add(R.id.main_layout, fragments[i], "tab" + i);
			}
		}
		ft.commit();
		((UserCenterFragement) fragments[3])
				.setMsgCountTv((TextView) findViewById(R.id.msg_count));

		for (int i = 0; i < TAB_LAYOUT_IDS.length; i++) {
			final int tab = i;
			findViewById(TAB_LAYOUT_IDS[i]).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onBottomTabClick(tab);
						}
					});
		}
		// Restores the tab saved in onSaveInstanceState, tab 0 otherwise.
		selectTab(savedInstanceState == null ? 0 : savedInstanceState
				.getInt(CUR_TAB, 0));

		JokeApplication.setOnThemeChangeListener(new JokeApplication.OnThemeChangeListener() {
			@Override
			public void onThemeChange() {
				JokeApplication.theme = PrefrencesUtils.isNightMode() ? R.style.NightTheme
						: R.style.DaytimeTheme;
				// Recreated so each activity picks up the new JokeApplication.theme.
				for (int i = 0; i < JokeApplication.activityList.size(); i++) {
					CommonActivity activity = JokeApplication.activityList.valueAt(i);
					if (activity != null && !activity.isFinishing()) {
						activity.recreate();
					}
				}
			}
		});

		// Skipped on recreation so the startup work runs once per launch.
		if (savedInstanceState == null) {
			CrashHandler.initRestartIntent(this);
			JokeApplication.delayInit();
			AppUpdateManager.autoCheck();
			QQLoginManager.check();
			WBLoginManager.checkToken();
			if (PrefrencesUtils.isPushOn()) {
				PushManager.register();
			}
			GetMsgTask.getInstance();
		}
	}

	private void onBottomTabClick(int tab) {
		// Clicking the current tab is passed to its fragment instead of reselecting it.
		if (tab == curTab) {
			if (tab < 3) {
				((JokeFragement) fragments[tab]).onBottomClickListener
						.onSingleClick(tab);
			} else {
				((UserCenterFragement) fragments[tab]).onTabClick();
			}
			return;
		}
		selectTab(tab);
		// The user center also gets onTabClick when switched to.
		if (tab == 3) {
			((UserCenterFragement) fragments[tab]).onTabClick();
		}
	}

	private void selectTab(int tab) {
		curTab = tab;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		int night = JokeApplication.isNightMode() ? 2 : 0;
		for (int i = 0; i < fragments.length; i++) {
			if (i == tab) {
				ft.show(fragments[i]);
			} else {
				ft.hide(fragments[i]);
			}
			((ImageView) findViewById(TAB_ICON_IDS[i]))
					.setImageResource(TAB_ICONS[i][night + (i == tab ? 0 : 1)]);
			findViewById(TAB_LAYOUT_IDS[i]).setSelected(i == tab);
		}
		// Allows the switch after the state was saved, accepting that it may be lost.
		ft.commitAllowingStateLoss();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(CUR_TAB, curTab);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 用户中心选图片时由Activity发起，结果交回给它
		fragments[3].onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		long now = System.currentTimeMillis();
		// Two presses within 2000 ms exit: a press at t shows the hint, one at t + 1500 finishes,
		// one at t + 2500 shows the hint again.
		if (now - lastBackTime > 2000) {
			lastBackTime = now;
			MyToast.showToast(R.string.exit_tips, Toast.LENGTH_SHORT);
			return;
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isExist = false;
	}
}
