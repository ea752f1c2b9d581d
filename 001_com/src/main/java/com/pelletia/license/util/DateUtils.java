/*
 * Static helpers that format, parse and shift dates, and count days between two calendars.
 */
package com.pelletia.license.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	public static String formatNow(String dateFomart) {
		SimpleDateFormat sdf = new SimpleDateFormat(dateFomart, Locale.CHINESE);
		return sdf.format(new Date());
	}

	public static String addMonths(String firstTimeString, int month) throws ParseException {

		SimpleDateFormat firstFormat = new SimpleDateFormat(LicenseConstants.DATE_FORMAT);
		Date firstDate = firstFormat.parse(firstTimeString);
		Calendar time = Calendar.getInstance();
		time.setTime(firstDate);
		// Calendar clamps to the month's last day, so "20240131" plus 1 gives "20240229". A
		// negative count moves the date back.
		time.add(Calendar.MONTH, month);
		return firstFormat.format(time.getTime());
	}

	public static Calendar parseCalendar(String strTime, String format)
			throws ParseException {
		Calendar cl = Calendar.getInstance();
		cl.setTime(parseDate(strTime, format));
		return cl;
	}

	public static Date parseDate(String strTime, String format)
			throws ParseException {
		// The format "long" means strTime is epoch milliseconds, parsed as a number instead of as
		// a pattern.
		if (format != null && format.equals("long")) {
			return new Date(Long.parseLong(strTime));
		}
		SimpleDateFormat sf = new SimpleDateFormat(format);
		return sf.parse(strTime);
	}

	public static int daysBetween(Calendar starTime, Calendar endTime) {
		// Adds one day before dividing and one after, then truncates. Equal times give 2, one day
		// apart gives 3, and half a day apart gives 2.
		return (int) ((endTime.getTimeInMillis() - starTime.getTimeInMillis() + 24 * 60 * 60 * 1000L)
				/ 1000.0 / 3600.0 / 24.0 + 1.0);
	}
	 
	  /**
	   * Only null and "" count as empty; a string of spaces counts as text.
	   */
	  public static boolean isNotEmpty(String str){
          if(str!=null&&!str.equals("")){
              return true;
          }else{
              return false;
          }
      } 

}
