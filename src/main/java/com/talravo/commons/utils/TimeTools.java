package com.talravo.commons.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeTools {
	/** HTTP date (Logon Date/Expires): Tue, 02 Jan 2024 03:04:05 GMT */
	public static final DateFormat format1 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	/** HMC Atom time: 2024-01-02T03:04:05.678+08:00 */
	public static final DateFormat format2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	/** HMC Atom feed updated: 2024-01-02T03:04:05.678+08:00 */
	public static final DateFormat format3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	/** PCM StartTS/EndTS without zone: 2024-01-02T02:04:05 */
	public static final DateFormat format4 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/** PCM sample time: 2024-01-02T03:00:00+0000 */
	public static final DateFormat format5 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	/** VIOS date: 2024-01-02 03:04:05 */
	public static final DateFormat NORMAL_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static Calendar getCalendar(DateFormat format, String text) {
		Calendar c = Calendar.getInstance();
		try {
			// Every other user of the same format instance must lock it too.
			synchronized (format) {
				c.setTime(format.parse(text.trim()));
			}
		} catch (ParseException e) {
			// Unparseable text becomes an unchecked exception. A null text throws
			// NullPointerException from trim.
			throw new IllegalArgumentException("bad time: " + text, e);
		}
		return c;
	}

	public static String getText(DateFormat format, Calendar c) {
		synchronized (format) {
			return format.format(c.getTime());
		}
	}

	/**
	 * The local wall time of c shifted to UTC: minus offset hours (the agent's
	 * zone offset), or minus the offset of c's own zone when offset is null.
	 */
	public static Calendar getZeroZoneTime(Calendar c, Integer offset) {
		Calendar z = (Calendar) c.clone();
		// Moves the instant, not the zone. For example, offset 8 subtracts 8 × 3600000 ms, so
		// 11:00 becomes 03:00 on the same calendar. With null, the zone's offset at that instant
		// is used, DST included.
		z.add(Calendar.MILLISECOND, -(offset != null ? offset * 3600000 : c.getTimeZone().getOffset(c.getTimeInMillis())));
		return z;
	}
}
