/*
 * Formats timestamps for display: clock times, relative day labels such as yesterday or a weekday
 * name, call durations and the device's time-zone offset. One lazily created instance holds the
 * application context and the localized yesterday label loaded in init. getTimeDescription picks a
 * form by day distance and builds it from getFormatedTime, getWeekDescription and
 * getFormatedDateSpecial. The shared SimpleDateFormat fields serve getFormatedDateSpecial, while
 * getFormatedTime builds a new formatter on each call.
 */
package me.torrenor.mobilecg.util;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.util.interfaces.ITimeUtils;

@SuppressLint("SimpleDateFormat")
public class TimeUtils implements ITimeUtils{
	Context mContext;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private SimpleDateFormat dateFormat_hm = new SimpleDateFormat("HH:mm");
	private SimpleDateFormat dateFormat_ymd = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Loaded once in init and read by getYesterdayTimeStr.
	 */
	private String timeYesterday;

	private TimeUtils(Context context) {
		mContext = context.getApplicationContext();
	}

	private static TimeUtils instance_;

	public static TimeUtils getInstance_(Context context) {
		if (instance_ == null) {
			return newInstance_(context);
		}
		return instance_;
	}

	public static synchronized TimeUtils newInstance_(Context context) {
		if (instance_ == null) {
			instance_ = new TimeUtils(context.getApplicationContext());
			instance_.init();
		}
		return instance_;
	}

	void init() {
		timeYesterday = mContext.getString(R.string.solrofen_time_yesterday);
	}

	@Override
	public boolean isTheTimeLater(long firstTime,long timeLen) {
		// True only when strictly more than timeLen ms have passed since firstTime; e.g. a
		// firstTime 1000 ms ago with timeLen 1000 gives false.
		return (System.currentTimeMillis() - firstTime > timeLen);
	}

	@Override
	public String getFormatedDateSpecial(long time) {
		// Compares calendar days as yyyy-MM-dd strings in the default zone: the same day shows
		// only HH:mm, and any other day shows date and time.
		String today = dateFormat_ymd.format(System.currentTimeMillis());
		String timeDay = dateFormat_ymd.format(time);
		return today.equals(timeDay) ? dateFormat_hm.format(time) : dateFormat
				.format(time);
	}

	@Override
	public String getTimeDescription(long time) {
		Calendar ca = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		ca.setTime(new Date(time));
		c.setTime(new Date());
		// Only the day of the year is compared, not the year, so e.g. a time on 31 December seen
		// on 1 January gives 1 - 365 = -364 and takes the default branch.
		int days = c.get(Calendar.DAY_OF_YEAR)
				- ca.get(Calendar.DAY_OF_YEAR);
		String description = getFormatedTime(time, true);
		// 0 gives the time only, 1 the yesterday label plus time, 2 to 8 a weekday name plus time,
		// and anything else, including negatives, the form from getFormatedDateSpecial.
		switch (days) {
		case 0:
			description = getFormatedTime(time, true);
			break;
		case 1:
			description = getYesterdayTimeStr(ca, time);
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			description = getWeekTimeStr(ca, time);
			break;
		default:
			description = getFormatedDateSpecial(time);
			break;
		}
		return description;
	}

	private String getYesterdayTimeStr(Calendar ca, long time) {
		StringBuffer stringBuffer = new StringBuffer(timeYesterday);
		stringBuffer.append(" ");
		stringBuffer.append(getFormatedTime(time, true));

		return stringBuffer.toString();
	}

	private String getWeekTimeStr(Calendar ca, long time) {
		StringBuffer description = new StringBuffer(getWeekDescription(ca));
		description.append(" ");
		description.append(getFormatedTime(time, true));
		return description.toString();
	}

	@Override
	public String getWeekDescription(Calendar ca) {
		// Calendar numbers days from SUNDAY = 1 to SATURDAY = 7, so Sunday maps to the week_7
		// string and Monday to week_1; any other value returns an empty string.
		int week = ca.get(Calendar.DAY_OF_WEEK);
		String wekkStr = "";
		switch (week) {
		case 1:
			wekkStr = mContext.getString(R.string.solrofen_time_week_7);
			break;
		case 2:
			wekkStr = mContext.getString(R.string.solrofen_time_week_1);
			break;
		case 3:
			wekkStr = mContext.getString(R.string.solrofen_time_week_2);
			break;
		case 4:
			wekkStr = mContext.getString(R.string.solrofen_time_week_3);
			break;
		case 5:
			wekkStr = mContext.getString(R.string.solrofen_time_week_4);
			break;
		case 6:
			wekkStr = mContext.getString(R.string.solrofen_time_week_5);
			break;
		case 7:
			wekkStr = mContext.getString(R.string.solrofen_time_week_6);
			break;

		default:
			break;
		}
		return wekkStr;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public String getFormatedTime(long time, boolean is24) {
		// When is24 is false, the 12-hour pattern has no AM/PM marker, e.g. 15:30 becomes 03:30.
		String pattern = is24 ? "HH:mm" : "hh:mm";
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(time);
	}

	/**
	 * Holds the hour, minute and second parts of a duration; the day argument is accepted but not
	 * stored, so getStr shows only those three parts.
	 */
	@SuppressLint("DefaultLocale")
	public class DateInterval {

		private int hour;
		private int minute;
		private int second;

		public DateInterval(int day, int hour, int minute, int second) {
			this.hour = hour;
			this.minute = minute;
			this.second = second;
		}

		public String getStr() {
			return String.format(Locale.US, "%02d:%02d:%02d", hour,
							minute, second);
		}
	}

	@Override
	public String getCallingTime(long time,boolean showHour) {
		if (time < 0){
			time = 0;
		}
		// Splits milliseconds into whole days, hours, minutes and seconds, each the remainder
		// after the larger units; e.g. 3,723,000 ms gives 0 days, 1 hour, 2 minutes and 3 seconds,
		// shown as 01:02:03.
		long day = time / (24 * 60 * 60 * 1000);
		long hour = (time / (60 * 60 * 1000) - day * 24);
		long min = ((time / (60 * 1000)) - day * 24 * 60 - hour * 60);
		long s = (time / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
		String timeStr = new DateInterval((int) day, (int) hour, (int) min,
				(int) s).getStr();
		 if (showHour) return timeStr;
		 // Without showHour a zero hour is removed, e.g. 00:02:03 becomes 02:03, while 01:02:03
		 // stays whole.
		 return timeStr.startsWith("00:") ? timeStr.substring(3) : timeStr;
	}

	@Override
	public float getTimeZoneFloat() {
		// Returned whenever the zone offset can't be read.
		float tz = 8;
		try {
			TimeZone userTimezone = TimeZone.getDefault();
			// The standard (non-daylight) offset in hours, e.g. 5.5 for "GMT+05:30".
			tz = userTimezone.getRawOffset() / (60 * 60 * 1000f);
		} catch (Exception e) {
			Utils.debug("getTimeZoneFloat error : " + e.getMessage());
		}
		return tz;
	}
}
