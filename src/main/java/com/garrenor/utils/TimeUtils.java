/*
 * Formats timestamps for display and computes ages from date strings. formatTime calls checkTime
 * to refresh three cached strings: the current year, today and yesterday. It then compares the
 * leading year and date of a "yyyy-MM-dd HH:mm..." string against them to pick a today or
 * yesterday label from the string resources, or a shortened date. campurateAge splits a
 * year-month-day birthday and subtracts it from the current date.
 */
package com.garrenor.utils;

import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    /**
     * Static cache shared by all callers, filled by checkTime. Each value must match a substring
     * of the input to formatTime.
     */
    private static String gyear = null;
    private static String gtoday = null;
    private static String gyesterday = null;

    /**
     * The values are filled while one of them is null, and again once the date has changed
     * since, so a process that runs past midnight labels the new day.
     */
    private static void checkTime() {
        if (gyear == null || gtoday == null || gyesterday == null
                || !gtoday.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))) {
            Calendar cal_yesterday = Calendar.getInstance();/** 取得系统日期 **/
            // Subtracting through Calendar rolls over month and year, so on the first of a month
            // yesterday becomes the last day of the previous month.
            cal_yesterday.add(Calendar.DATE, -1);

            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            gtoday = sDateFormat.format(new Date());
            gyesterday = sDateFormat.format(cal_yesterday.getTime());

            SimpleDateFormat syDateFormat = new SimpleDateFormat("yyyy");
            gyear = syDateFormat.format(new Date());
        }
    }

    public static String formatTime(String time) {
        if (time == null) {
            time = "";
        } else if (time.length() >= 16) {
            // Strings shorter than 16 characters are returned unchanged. The substrings below
            // assume characters 0-3 hold the year, 0-9 the date and 11-15 the HH:mm part.
            checkTime();

            String year = time.substring(0, 4);
            String date = time.substring(0, 10);
            // A string from another year keeps its first 16 characters, "yyyy-MM-dd HH:mm". Today
            // becomes the today label, a space and "HH:mm". Yesterday uses the yesterday label in
            // the same way. An earlier day of this year drops the year and gives "MM-dd HH:mm".
            if (!year.equals(gyear)) {
                time = time.substring(0, 16);
            } else if (date.equals(gtoday)) {
                time = JokeApplication.getAppContext().getResources()
                        .getString(R.string.today)
                        + " " + time.substring(11, 16);
            } else if (date.equals(gyesterday)) {
                time = JokeApplication.getAppContext().getResources()
                        .getString(R.string.yestoday)
                        + " " + time.substring(11, 16);
            } else {
                time = time.substring(5, 16);
            }
        }
        return time;
    }

    /**
     * 获取当前时间
     * 
     * @return yyyy-MM-dd HH:mm:ss
     */
    public static String getNowTime() {
        SimpleDateFormat sDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        return sDateFormat.format(new Date());
    }

    /**
     * 计算两个日期之间实际年龄，格式为年-月-日
     * 
     **/
    public static int campurateAge(String birthday) {
        // Stays 0 for null, a string that does not split into three parts, any parse exception
        // (swallowed below) and a birthday in the future, which is clamped.
        int ret = 0;
        if (birthday != null) {
            int bYear = 0;
            int bMonth = 0;
            int bDay = 0;
            try {
                String[] days = birthday.split("-");
                if (days != null && days.length == 3) {
                    String year = days[0];
                    String month = days[1];
                    String day = days[2];
                    bYear = Integer.parseInt(year);
                    bMonth = Integer.parseInt(month);
                    bDay = Integer.parseInt(day);
                }

                int nYear = 0;
                int nMonth = 0;
                int nDay = 0;
                SimpleDateFormat sDateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd");
                String time = sDateFormat.format(new Date());
                days = time.split("-");
                if (days != null && days.length == 3) {
                    String year = days[0];
                    String month = days[1];
                    String day = days[2];
                    nYear = Integer.parseInt(year);
                    nMonth = Integer.parseInt(month);
                    nDay = Integer.parseInt(day);
                }

                // bMonth is still 0 when the birthday did not split into three numbers, so ret
                // stays 0. Example: born in month 8 on day 15, 24 calendar years ago, and checked
                // on month 8 day 14, the age is 24 - 1 = 23.
                if (nYear > 0 && bMonth > 0) {
                    // One year less while this year's birthday is still to come.
                    int age = nYear - bYear;
                    if (nMonth < bMonth || (nMonth == bMonth && nDay < bDay)) {
                        age--;
                    }
                    if (age < 0) {
                        age = 0;
                    }
                    ret = age;
                }
            } catch (Exception e) {
            }
        }

        return ret;
    }
}
