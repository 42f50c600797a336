/*
 * Formats a Date as zero-padded local date and time fields read from a Calendar.
 */
package fendelor.util;

import java.util.Calendar;
import java.util.Date;

/** Date texts for the logs. */
public class DateHelper {

	/** "yyyy-mm-dd hh:mm:ss" in local time. */
	public static String date2string(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		// Calendar months start at 0, hence the +1; for example, March gives 2 + 1 = 3, shown as
		// "03".
		return c.get(Calendar.YEAR) + "-" + two(c.get(Calendar.MONTH) + 1) + "-" + two(c.get(Calendar.DAY_OF_MONTH)) + " "
				+ two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE)) + ":" + two(c.get(Calendar.SECOND));
	}

	private static String two(int i) {
		return (i < 10) ? "0" + i : "" + i;
	}
}
