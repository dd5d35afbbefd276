/*
 * Converts between strings and GMT Dates and builds fixed-width hexadecimal keys from times.
 * parseDate tries an ordered list of patterns on one lenient SimpleDateFormat and returns the
 * first that parses; fromatRFC3339 writes with the first pattern of that list.
 * generateTimestampKey gives a 16-digit zero-padded hex millisecond value, generateTimerKey
 * appends 8 hex digits from a shared counter, and isTimerKeyTimeout compares a key's first 16
 * characters with the timestamp key for a given time.
 */
package zero.assemble.flow.util;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class to parse dates.
 */
public class DateUtil {

	private static final String CLASS_NAME = DateUtil.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, DateUtil.class.getPackage().getName() + ".messages");

	/**
	 * Used when parsing text that has no zone, and for all formatting.
	 */
	private static TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone("GMT");
	private static String RFC3339Format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	private static AtomicInteger counter = new AtomicInteger();
	/**
	 * Order matters: parseDate returns at the first pattern that succeeds, and
	 * SimpleDateFormat.parse may stop before the end of the text, so longer patterns must come
	 * before shorter ones such as the bare year pattern at the end.
	 */
	private static String[] formats = { RFC3339Format, 
			"yyyy-MM-dd'T'HH:mm:ss'Z'", "EEE, dd MMM yyyy HH:mm:ss z", "EEE, dd MMM yyyy HH:mm:ss", "EEE, dd MMM yyyy HH:mm z", "EEE, dd MMM yyyy HH:mm", "EEE, dd MMM yy HH:mm:ss z", "EEE, dd MMM yy HH:mm:ss", "EEE, dd MMM yy HH:mm z", "EEE, dd MMM yy HH:mm", "EEE, dd MMM yyyy",
			"EEE, dd-MMM-yy HH:mm:ss z", "EEE, dd-MMM-yy HH:mm:ss", "EEE, dd-MMM-yy HH:mm z", "EEE, dd-MMM-yy HH:mm", "EEE, dd-MMM-yyyy HH:mm:ss z", "EEE, dd-MMM-yyyy HH:mm:ss", "EEE, dd-MMM-yyyy HH:mm z", "EEE, dd-MMM-yyyy HH:mm",
			"EEE, MMM dd yy HH:mm:ss z", "EEE, MMM dd yy HH:mm:ss", "EEE, MMM dd yy HH:mm z", "EEE, MMM dd yy HH:mm", "EEE, MMM dd yyyy HH:mm:ss z", "EEE, MMM dd yyyy HH:mm:ss", "EEE, MMM dd yyyy HH:mm z", "EEE, MMM dd yyyy HH:mm",
			"EEE dd-MMM-yy HH:mm:ss z", "EEE dd-MMM-yy HH:mm:ss", "EEE dd-MMM-yy HH:mm z", "EEE dd-MMM-yy HH:mm", "EEE dd-MMM-yyyy HH:mm:ss z", "EEE dd-MMM-yyyy HH:mm:ss", "EEE dd-MMM-yyyy HH:mm z", "EEE dd-MMM-yyyy HH:mm",
			"EEE MMM dd yy HH:mm:ss z", "EEE MMM dd yy HH:mm:ss", "EEE MMM dd yy HH:mm z", "EEE MMM dd yy HH:mm", "EEE MMM dd yyyy HH:mm:ss z", "EEE MMM dd yyyy HH:mm:ss", "EEE MMM dd yyyy HH:mm z", "EEE MMM dd yyyy HH:mm",
			"EEE dd MMM yyyy HH:mm:ss z", "EEE dd MMM yyyy HH:mm:ss", "EEE dd MMM yyyy HH:mm z", "EEE dd MMM yyyy HH:mm", "EEE dd MMM yy HH:mm:ss z", "EEE dd MMM yy HH:mm:ss", "EEE dd MMM yy HH:mm z", "EEE dd MMM yy HH:mm", "EEE dd MMM yyyy",
			"dd-MMM-yy HH:mm:ss z", "dd-MMM-yy HH:mm:ss", "dd-MMM-yy HH:mm z", "dd-MMM-yy HH:mm",     "dd-MMM-yyyy HH:mm:ss z", "dd-MMM-yyyy HH:mm:ss", "dd-MMM-yyyy HH:mm z", "dd-MMM-yyyy HH:mm",
			"MMM dd yy HH:mm:ss z", "MMM dd yy HH:mm:ss", "MMM dd yy HH:mm z", "MMM dd yy HH:mm",     "MMM dd yyyy HH:mm:ss z", "MMM dd yyyy HH:mm:ss", "MMM dd yyyy HH:mm z", "MMM dd yyyy HH:mm",
			"dd MMM yyyy HH:mm:ss z", "dd MMM yyyy HH:mm:ss", "dd MMM yyyy HH:mm z", "dd MMM yyyy HH:mm",     "dd MMM yy HH:mm:ss z", "dd MMM yy HH:mm:ss", "dd MMM yy HH:mm z", "dd MMM yy HH:mm",
			"yyyy-MM-dd'T'HH:mm:ss.SSSz", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ssz", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mmz", "yyyy-MM-dd'T'HH:mm",
			"yyyy-MM-dd", "yyyy-MM", "yyyyMMdd", "yyMMdd", "dd MMM yyyy", "dd-MMM-yyyy", "yyyy"
	};

	/**
	 * @param date - the string to be parsed.
	 * @return date that has been parsed.
	 */
	public static Date parseDate(String date) {
		if (date != null) {
			date = date.trim ();
			// A new formatter per call, since SimpleDateFormat is not thread-safe and must not be
			// shared.
			SimpleDateFormat sdf = new SimpleDateFormat(formats[0], Locale.US);
			// Lenient parsing rolls out-of-range fields over, e.g. month 13 becomes January of the
			// next year.
			sdf.setLenient(true);
			sdf.setTimeZone(GMT_TIME_ZONE);

			for (String pattern : formats) {
				try {
					sdf.applyPattern(pattern);
					// Any trailing text after the matched prefix is ignored.
					return sdf.parse(date);
				} catch (ParseException ex) {
					// try the next pattern
				}
			}
		}

		// Reached when the input is null or no pattern matches; the message key is looked up in
		// the logger's resource bundle.
		logger.log(Level.WARNING, "UNSUPPORT_DATE_FORMAT", date);
		return null;
	}

	/**
	 * @param d - the originated date.
	 * @return date string.
	 */
	public static String fromatRFC3339(Date d) {
		StringBuffer rfc3339 = new StringBuffer();
		SimpleDateFormat sdf = new SimpleDateFormat(RFC3339Format, Locale.US);
		sdf.setTimeZone(GMT_TIME_ZONE);
		// Appends the GMT time to the buffer; the output always ends in a literal Z.
		sdf.format(d, rfc3339, new FieldPosition(0));
		return rfc3339.toString();
	}

	/**
	 * @param cal - the calendar
	 * @return the millisecond timestamp key
	 */
	public static StringBuffer generateTimestampKey(Calendar cal) {
		String tmp = Long.toHexString(cal.getTimeInMillis ());
		StringBuffer buf = new StringBuffer();
		// Pads to 16 digits, e.g. 1000 ms gives hex 3e8, 13 zeros are added, and the result is
		// 00000000000003e8; equal width makes string order follow numeric order for non-negative
		// times.
		for (int i = 16 - tmp.length (); i > 0; i--) {
			buf.append('0');
		}
		buf.append(tmp);
		return buf;
	}

	/**
	 * @param cal - the calendar
	 * @return the generated key
	 */
	public static String generateTimerKey(Calendar cal) {
		StringBuffer buf = generateTimestampKey(cal);

		// The counter is shared by all callers and is atomic, so calls in the same millisecond
		// still get different keys; e.g. count 26 gives 0000001a, making a 24-character key.
		int count = counter.incrementAndGet();
		String tmp = Integer.toHexString(count);
		for (int i = 8 - tmp.length (); i > 0; i--) {
			buf.append('0');
		}
		buf.append(tmp);
		return buf.toString();
	}

	/**
	 * @param timerKey - timer key
	 * @param cal - the calendar
	 * @return true if the timerKey has timed out
	 */
	public static boolean isTimerKeyTimeout(String timerKey, Calendar cal) {
		String timestampKey = generateTimestampKey(cal).toString();
		// True when the key's time is at or before the calendar's time, e.g. equal prefixes give
		// compareTo 0 and so true; the key must have at least 16 characters, as keys from
		// generateTimerKey do.
		return timerKey.substring(0, 16).compareTo(timestampKey) <= 0;
	}
}
