package cn.com.zenvania.cmat.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as "yyyy-MM-dd HH:mm:ss" strings, and the differences between them in milliseconds.
 */
public class DateTimeUtil {
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String getStringDate() {
		return format(System.currentTimeMillis());
	}

	public static long changeMilliseconds(String date) {
		if (date == null) {
			return 0;
		}
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(date).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/** How much later the first date is than the second, in milliseconds. */
	public static long getMinusDate(String date, String earlier) {
		return changeMilliseconds(date) - changeMilliseconds(earlier);
	}

	/** The date moved on by the given milliseconds. */
	public static String getMinusDate(String date, long milliseconds) {
		return format(changeMilliseconds(date) + milliseconds);
	}

	/** The date the given milliseconds before. */
	public static String getBeforeDate(String date, long milliseconds) {
		return format(changeMilliseconds(date) - milliseconds);
	}

	/** The time the duration ends, counted from base. */
	public static long getMinusDateL(long base, long duration) {
		return base + duration;
	}

	/** A duration in milliseconds as hours and minutes, "H:mm". */
	public static String getHour_minDate(long milliseconds) {
		long minutes = Math.max(0, milliseconds) / 60000;
		long minute = minutes % 60;
		return (minutes / 60) + ":" + (minute < 10 ? "0" : "") + minute;
	}

	private static String format(long milliseconds) {
		return new SimpleDateFormat(DATE_FORMAT).format(new Date(milliseconds));
	}
}
