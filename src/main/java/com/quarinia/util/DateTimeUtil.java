/*
 * Builds display strings for chat times and dates and holds the server address strings that other
 * code appends request parts to. The static formatTime turns a millisecond timestamp string into a
 * 12-hour clock with plain arithmetic. formatDate and getYesterdayDate use an instance Calendar
 * whose time each call overwrites.
 */
package com.quarinia.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateTimeUtil {

	/**
	 * Shared by formatDate and getYesterdayDate; each call sets its time before reading it.
	 */
	Calendar calendar = Calendar.getInstance();
	
	public static String actsUrl = "http://chatserver.example/QuariNiaApp/acts.php";
	
	/**
	 * Ends with "?" so callers append name=value query parameters directly.
	 */
	public static String actsQueryUrl = actsUrl+"?";
	
	public static String mediaUrl = "http://chatserver.example/QuariNiaApp/media/";
	
	public static String baseUrl = "http://chatserver.example/QuariNiaApp/";

	/**
	 * Ends with image= so the image name is appended last; width and height stay fixed at 64.
	 */
	public static String imageUrl = "http://chatserver.example/QuariNiaApp/images.php?width=64&hight=64&image=";
	
	/**
	 * Uses the device's default time zone and US English month names, giving the month, the day
	 * without padding, and the year.
	 */
	public static String getTodayDate() {
		Calendar cal = Calendar.getInstance();
		return cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US)+" "+
				cal.get(Calendar.DATE)+", "+cal.get(Calendar.YEAR);
	}

	// Formats a millisecond timestamp as a 12-hour time, shifted by 19800 seconds (UTC+5:30)
	public static String formatTime(String chat_timestamp) {
		// Seconds since the epoch, shifted by the fixed offset; the hour and minute below come
		// from this value alone, so the device time zone does not affect the result.
		long second = (Long.parseLong(chat_timestamp) / 1000L) + 19800;
		long ms = (Long.parseLong(chat_timestamp)) + 19800;

		Date date = new Date(ms);
		Calendar cal = Calendar.getInstance();

		cal.setTime(date);

		String time = "";
		String minutes = "";
		String hours = "";
		String ampm = "AM";

		// For "0": second is 19800, minute is 330 % 60 = 30 and hour is 5 % 24 = 5, giving "05:30
		// AM".
		long minute = (second / 60) % 60;
		long hour = (second / 3600) % 24;

		// Hours 0 and 12 display as 12; hours 1 to 9 of either half get a leading zero, so hour 13
		// becomes "01" with PM.
		hours = String.valueOf(hour % 12 == 0 ? 12 : hour % 12);
		minutes = String.valueOf(minute);

		if (hour % 12 > 0 && hour % 12 < 10)
			hours = "0" + String.valueOf(hour % 12);
		if (minute < 10)
			minutes = "0" + String.valueOf(minute);
		// Hours 12 to 23 are PM, so noon shows as "12:xx PM" and midnight as "12:xx AM".
		if (hour > 11) {
			ampm = "PM";
		}

		time = hours + ":" + minutes + " " + ampm;

		return time;
	}

	public final String formatDate(String date_timestamp) {
		// Adds 19800 to the millisecond value, then formats it in the calendar's default time
		// zone.
		calendar.setTime(new Date(Long.parseLong(date_timestamp) + 19800));
		return calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US)+" "+
				calendar.get(Calendar.DATE)+", "+calendar.get(Calendar.YEAR);
	}

	public final String getYesterdayDate() {
		// 24*60*60*1000 is 86,400,000 ms, one day, which fits in an int without overflow.
		calendar.setTime(new Date(System.currentTimeMillis() - (24 * 60 * 60 * 1000)));
		return calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US)+" "+
				calendar.get(Calendar.DATE)+", "+calendar.get(Calendar.YEAR);
	}
}
