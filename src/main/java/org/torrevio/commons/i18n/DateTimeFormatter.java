/*
 * Turns dates into strings and parses strings back into dates. The pattern is picked by a
 * PredefinedFormat or a SystemDefaultFormat constant.
 */
package org.torrevio.commons.i18n;

import java.util.Date;

/**
 * Formatting and parsing dates and times.
 */
public interface DateTimeFormatter {

	public enum PredefinedFormat {
		DAY,
		HOUR_MINUTE,
		HOUR_MINUTE_SECOND,
		HOUR24_MINUTE,
		HOUR24_MINUTE_SECOND,
		MINUTE_SECOND,
		MONTH,
		MONTH_DAY,
		MONTH_NUM_DAY,
		MONTH_WEEKDAY_DAY,
		YEAR,
		YEAR_MONTH,
		YEAR_MONTH_DAY,
		YEAR_MONTH_NUM,
		YEAR_MONTH_NUM_DAY,
		YEAR_MONTH_WEEKDAY_DAY
	}

	public enum SystemDefaultFormat {
		DateTime,
		Date,
		Time
	}

	public String format(PredefinedFormat predefined, Date date);

	/**
	 * Like the two-argument format, plus a timezone offset counted in minutes, for example 120 for
	 * two hours.
	 */
	public String format(PredefinedFormat predefined, Date date, int timezoneOffsetInMinutes);

	/**
	 * Parsing takes no timezone offset, so the offset overloads of format have no parsing
	 * counterpart.
	 */
	public Date parse(PredefinedFormat predefined, String dateString);

	public String format(SystemDefaultFormat force, Date date);

	public String format(SystemDefaultFormat force, Date date, int timezoneOffsetInMinutes);

	public Date parse(SystemDefaultFormat force, String dateString);

}
