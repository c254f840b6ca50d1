/*
 * Lets the user pick a birth date on three wheels, shows the matching star sign and saves the
 * date, sign and visibility to the server. onCreate reads the starting year, month, day and
 * visibility from the intent, builds the wheel item arrays in fillData, and then initView wires
 * the wheels and selects the starting values. onChanged keeps the year, month and day strings in
 * step with the wheels, and updateDay rebuilds the day wheel when the month or year moves. After a
 * successful save, the shared SwitchPageUtils listener is told each new value and then cleared,
 * and the cached user info is dropped.
 */
package com.garrenor.joke.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.R;
import com.garrenor.joke.SlideActivity;
import com.garrenor.joke.SwitchPageUtils;
import com.garrenor.joke.api.DataLoadManager;
import com.garrenor.utils.MyTextUtils;
import com.garrenor.view.MyToast;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class BirthdayActivity extends SlideActivity implements OnWheelChangedListener{
	public static final String YEAR = "year";
	public static final String MONTH = "month";
	public static final String DAY = "day";
	/**
	 * Extra key for the hidden-birthday flag: true means hidden, and it is saved as show_birth
	 * "0".
	 */
	public static final String SECRET_BIRTHDAY = "show_birthday";
	private boolean secretBirthday = false; // 隐藏生日
	private WheelView mYearWheel;
	private WheelView mMonthWheel;
	private WheelView mDayWheel;
	private String[] mYears;
	private String[] mMonth;
	/**
	 * Zero-padded strings such as "1990", "03" and "07" that are joined into the saved
	 * "yyyy-mm-dd" value. They may arrive null from the intent until setYearValue, setMonthValue
	 * and updateDay fill in defaults.
	 */
	private String year;
	private String month;
	private String day;
	private TextView constellationTv;
	/**
	 * Maps an unpadded month number "1" to "12" to its list of days. Several months share one
	 * array, so updateDay copies an array before shortening it instead of changing it in place.
	 */
	private Map<String, String[]> mDayMap = new HashMap<String, String[]>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(JokeApplication.theme);
		setContentView(R.layout.activity_birthday_select);
		Intent intent = getIntent();
		year = intent.getStringExtra(YEAR);
		month = intent.getStringExtra(MONTH);
		day = intent.getStringExtra(DAY);
		secretBirthday = intent.getBooleanExtra(SECRET_BIRTHDAY, false);
		
		// Must run before initView, whose adapters and lookups read these arrays.
		fillData();
		initView();
		initTitleBar(R.string.birthday);
	}
	
	private void fillData() {
		// 66 entries for 1950 to 2015 inclusive, at index year - 1950; for example 1990 is at
		// index 40.
		mYears = new String[2015 - 1950 + 1];
		for (int i = 1950; i <= 2015; i++) {
			mYears[i-1950] = String.valueOf(i);
		}
		
		mMonth = new String[12];
		for (int i = 1; i <= 12; i++) {
			if (i < 10) {
				mMonth[i - 1] = "0" + String.valueOf(i);
			} else {
				mMonth[i - 1] = String.valueOf(i);
			}
		}
		
		String[] bigMonth = new String[31];
		for (int i = 1; i <= 31; i++) {
			if (i < 10) {
				bigMonth[i - 1] = "0" + String.valueOf(i);
			} else {
				bigMonth[i - 1] = String.valueOf(i);
			}
		}
		
		String[] smallMonth = new String[30];
		for (int i = 1; i <= 30; i++) {
			if (i < 10) {
				smallMonth[i - 1] = "0" + String.valueOf(i);
			} else {
				smallMonth[i - 1] = String.valueOf(i);
			}
		}
		
		// February has 29 days here; updateDay offers the 29th only in a leap year.
		String[] february = new String[29];
		for (int i = 1; i <= 29; i++) {
			if (i < 10) {
				february[i - 1] = "0" + String.valueOf(i);
			} else {
				february[i - 1] = String.valueOf(i);
			}
		}
		
		// Keys are unpadded to match updateDay, which looks up the wheel's 0-based current item
		// plus one.
		for (int i = 1; i <= 12; i++) {
			if(i == 1 || i == 3 || i == 5 || i == 7 || i == 8 || i == 10 || i == 12) {
				mDayMap.put(String.valueOf(i), bigMonth);
			} else if(i == 2) {
				mDayMap.put(String.valueOf(i), february);
			} else {
				mDayMap.put(String.valueOf(i), smallMonth);
			}
		}
	}
	
	private void initView(){
		mYearWheel = (WheelView) findViewById(R.id.id_year);
		mMonthWheel = (WheelView) findViewById(R.id.id_month);
		mDayWheel = (WheelView) findViewById(R.id.id_day);

		// The day wheel gets no adapter here; updateDay sets one once the month is known.
		mYearWheel.setViewAdapter(new ArrayWheelAdapter<String>(this, mYears));
		mYearWheel.addChangingListener(this);
		
		mMonthWheel.addChangingListener(this);
		mMonthWheel.setViewAdapter(new ArrayWheelAdapter<String>(this, mMonth));
		
		mDayWheel.addChangingListener(this); 
		
		
		mYearWheel.setVisibleItems(5);
		mMonthWheel.setVisibleItems(5);
		mDayWheel.setVisibleItems(5);

		constellationTv = (TextView) findViewById(R.id.constellation_tv);
		final ImageView checkModeIv = (ImageView) findViewById(R.id.check_mode);
		
		// The check drawable shows level 2 when the birthday is hidden and level 1 when it is
		// shown.
		if(secretBirthday) {
			checkModeIv.getBackground().setLevel(2);
		} else {
			checkModeIv.getBackground().setLevel(1);
		}
		
		RelativeLayout layoutSecretDay = (RelativeLayout) findViewById(R.id.layout_secret_day);
		layoutSecretDay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				secretBirthday = !secretBirthday;
				if(secretBirthday) {
					checkModeIv.getBackground().setLevel(2);
				} else {
					checkModeIv.getBackground().setLevel(1);
				}
			}
		});
		
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.loading_progressBar);
		final RelativeLayout  btnSave = (RelativeLayout) findViewById(R.id.layout_commit);
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressBar.setVisibility(View.VISIBLE);
				btnSave.setEnabled(false);
				final String constellation = constellationTv.getText().toString();
				// Gives a value such as "1990-03-07", built from the padded wheel strings.
				final String birthday = year+"-"+month+"-"+day;
				HashMap<String, String> map = new HashMap<String, String>();
				// Hidden is sent as show_birth "0", meaning only the user sees it. The
				// "secret_birthday" value passed to the listener below uses the opposite encoding,
				// with "1" for hidden.
				if(secretBirthday) {
					map.put("show_birth", "0");
				} else {
					map.put("show_birth", "1");
				}
				if(!TextUtils.isEmpty(constellation)) {
					map.put("constellation", constellation);
				}
				map.put("birth_day", birthday);
				AccountModule.editPersonInfo(map, new AccountModule.OnResponseListener() {
					
					@Override
					public void onSuccess() {
						progressBar.setVisibility(View.INVISIBLE);
						if(SwitchPageUtils.onEditPersonInfoListener != null) {
							SwitchPageUtils.onEditPersonInfoListener.onSuccess("constellation", constellation);
							SwitchPageUtils.onEditPersonInfoListener.onSuccess("birthday", birthday);
							SwitchPageUtils.onEditPersonInfoListener.onSuccess("secret_birthday", secretBirthday? "1":"0");
						}
						// Drops the cached user info so the next fetch loads the saved values from
						// the server.
						DataLoadManager.removeUserInfoCache(LoginManager.getAccount());
						// The static listener is used once and then cleared, so a later save from
						// this screen does not notify it.
						SwitchPageUtils.onEditPersonInfoListener = null;
						btnSave.setEnabled(true);
						onBackPressed();
					}
					
					@Override
					public void onFailed(int errCode, String errMsg) {
						MyToast.showToast(R.string.save_failed, 700);
						progressBar.setVisibility(View.INVISIBLE);
						btnSave.setEnabled(true);
					}
				});
			}
		});
		// The order matters. updateDay reads the month wheel's position and parses year for the
		// leap check, so both must be set first, and updateConstellation needs month and day.
		setYearValue(year);
		setMonthValue(month);
		updateDay();
		updateConstellation();
	}
	
	/**
	 * 更新星座
	 */
	private void updateConstellation() {
		// A parse failure, such as a null month or day, is swallowed and the previous sign text
		// stays.
		try {
			int m = Integer.parseInt(month);
			int d = Integer.parseInt(day);
			constellationTv.setText(MyTextUtils.getAstro(m, d));
		} catch (Throwable e) {
		}
		
	}

	/**
	 * 当前年份
	 * @param year
	 */
	private void setYearValue(String year) {
		// A year that is unknown or null falls back to index 66 - 20 = 46, which is "1996", and
		// that year is stored as the current one.
		int pos = -1;
		for (int i = 0; i < mYears.length; i++) {
			if(mYears[i].equals(year)) {
				pos = i;
				break;
			}
		}
		if(pos == -1) {
			pos = mYears.length - 20;
			this.year = mYears[pos];
		}
		mYearWheel.setCurrentItem(pos);
	}

	/**
	 * 当前月份
	 * @param month
	 */
	private void setMonthValue(String month) {
		int pos = -1;
		for (int i = 0; i < mMonth.length; i++) {
			if(mMonth[i].equals(month)) {
				pos = i;
				break;
			}
		}
		// A month that is unknown or null falls back to "01".
		if(pos == -1) {
			pos = 0;
			this.month = mMonth[pos];
		}
		mMonthWheel.setCurrentItem(pos);
	}
	
	private void updateDay(){
		final int pCurrent = mMonthWheel.getCurrentItem();
		// The wheel index is 0-based, so item 1 looks up key "2" and gets the February list.
		String[] days = mDayMap.get(String.valueOf(pCurrent + 1));
		if(days == null) {
			return;
		}
		// The 29-day February array is copied down to 28 days unless year is a leap year: 2015
		// gives 28 days and 2012 gives 29. Copying keeps the shared map entry at 29.
		if (days.length == 29 && !new GregorianCalendar().isLeapYear(Integer.parseInt(year))) {
			days = Arrays.copyOf(days, 28);
		}
		mDayWheel.setViewAdapter(new ArrayWheelAdapter<String>(this, days));
		
		int pos = -1;
		for (int i = 0; i < days.length; i++) {
			if(days[i].equals(day)) {
				pos = i;
				break;
			}
		}
		// A day missing from the new month, for example "31" after switching to April, or none
		// given, resets to "01".
		if(pos == -1) {
			pos = 0;
			this.day = days[pos];
		}
		mDayWheel.setCurrentItem(pos);
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == mDayWheel) {
			// Converts the 0-based index to a padded day: index 8 gives "09" and index 9 gives
			// "10".
			if (newValue < 9) {
				day = "0" + String.valueOf(newValue + 1);
			} else {
				day = String.valueOf(newValue + 1);
			}
			updateConstellation();
		} else if (wheel == mMonthWheel) {
			// An index outside the array leaves month as it was, though the day list is still
			// rebuilt.
			if(newValue < mMonth.length) {
				month = mMonth[newValue];
			}
			
			updateDay();
			updateConstellation();
		} else if(wheel == mYearWheel) {
			if(newValue < mYears.length) {
				year = mYears[newValue];
			}
			// 29 February is there only in a leap year.
			updateDay();
			updateConstellation();
		}
	}
	
}
