/*
 * Maps the library's locale-neutral date/time format choices onto GWT's predefined client-side
 * patterns, and formats or parses with them. Each method switches on the requested enum constant
 * and picks the matching DateTimeFormat.PredefinedFormat. It then fetches that format from GWT and
 * delegates the work to it. Nothing is stored between calls, so the methods are independent and
 * can be called in any order. The exact output text depends on the locale GWT was compiled or run
 * with, not on anything in this class.
 */
package org.torrevio.commons.impl.gwt.client.i18n;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.TimeZone;

import java.util.Date;

import org.torrevio.commons.i18n.DateTimeFormatter;
import org.torrevio.commons.utils.Format;

/**
 * Implements DateTimeFormatter for GWT client code, with no fields, so one instance can be shared
 * freely.
 */
public class GwtDateTimeFormatter implements DateTimeFormatter {

	/**
	 * Three coarse choices are mapped to GWT's short styles: Date to DATE_SHORT, DateTime to
	 * DATE_TIME_SHORT and Time to TIME_SHORT. For example, DateTime formats the date with the
	 * locale's short date and short time together. No time zone is passed, so GWT's default zone
	 * for the client applies.
	 */
	@Override
	public String format(SystemDefaultFormat format, Date date) {
		// Switching on a null enum throws NullPointerException before any case runs, so a null
		// format never reaches the default branch.
		switch (format) {
			case Date:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_SHORT).format(date);
			case DateTime:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_SHORT).format(date);
			case Time:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.TIME_SHORT).format(date);
			// Reached only for a SystemDefaultFormat constant not listed above, so a newly added
			// constant fails loudly here until it gets its own case.
			default:
				throw new IllegalArgumentException(Format.substitute(
						"The {0} {1} is not recognized.", new Object[] { SystemDefaultFormat.class.getName(), format }));
		}
	}

	/**
	 * Parses with the same short pattern that format uses for each constant, so text produced by
	 * format(Date, d) is meant to round-trip through parse(Date, text). GWT's DateTimeFormat.parse
	 * throws IllegalArgumentException when the text does not match the pattern.
	 */
	@Override
	public Date parse(SystemDefaultFormat format, String stringDate) {
		switch (format) {
			case Date:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_SHORT).parse(stringDate);
			case DateTime:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_SHORT).parse(stringDate);
			case Time:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.TIME_SHORT).parse(stringDate);
			default:
				throw new IllegalArgumentException(Format.substitute(
						"The {0} {1} is not recognized.", new Object[] { SystemDefaultFormat.class.getName(), format }));
		}
	}

	/**
	 * Same mapping as the two-argument format, but the date is rendered in a fixed-offset zone
	 * built from timeZoneOffsetInMinutes rather than GWT's default zone. Only the offset is used,
	 * so no daylight-saving rules apply to the result.
	 */
	@Override
	public String format(SystemDefaultFormat format, Date date, int timeZoneOffsetInMinutes) {
		switch (format) {
			case Date:
				// A new TimeZone is built from the offset on every call; each of the three cases
				// repeats this step.
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_SHORT).format(date,
						TimeZone.createTimeZone(timeZoneOffsetInMinutes));
			case DateTime:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_SHORT).format(date,
						TimeZone.createTimeZone(timeZoneOffsetInMinutes));
			case Time:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.TIME_SHORT).format(date,
						TimeZone.createTimeZone(timeZoneOffsetInMinutes));
			default:
				throw new IllegalArgumentException(Format.substitute(
						"The {0} {1} is not recognized.", new Object[] { SystemDefaultFormat.class.getName(), format }));
		}
	}

	/**
	 * Covers GWT's finer-grained skeletons one to one: each constant of this interface's
	 * PredefinedFormat picks the GWT constant of the same name. For example, YEAR_MONTH_NUM_DAY
	 * selects GWT's numeric year, month and day pattern, ordered for the locale.
	 */
	@Override
	public String format(PredefinedFormat format, Date date) {
		switch (format) {
			case DAY:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DAY).format(date);
			case HOUR24_MINUTE:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.HOUR24_MINUTE).format(date);
			case HOUR24_MINUTE_SECOND:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.HOUR24_MINUTE_SECOND).format(date);
			case HOUR_MINUTE:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.HOUR_MINUTE).format(date);
			case HOUR_MINUTE_SECOND:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.HOUR_MINUTE_SECOND).format(date);
			case MINUTE_SECOND:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.MINUTE_SECOND).format(date);
			case MONTH:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.MONTH).format(date);
			case MONTH_DAY:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.MONTH_DAY).format(date);
			case MONTH_NUM_DAY:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.MONTH_NUM_DAY).format(date);
			case MONTH_WEEKDAY_DAY:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.MONTH_WEEKDAY_DAY).format(date);
			case YEAR:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.YEAR).format(date);
			case YEAR_MONTH:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.YEAR_MONTH).format(date);
			case YEAR_MONTH_DAY:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.YEAR_MONTH_DAY).format(date);
			case YEAR_MONTH_NUM:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.YEAR_MONTH_NUM).format(date);
			case YEAR_MONTH_NUM_DAY:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.YEAR_MONTH_NUM_DAY).format(date);
			case YEAR_MONTH_WEEKDAY_DAY:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.YEAR_MONTH_WEEKDAY_DAY).format(date);
			// Reached only for a PredefinedFormat constant without a case above, so adding a
			// constant to the interface enum needs a matching case here and in the two methods
			// below.
			default:
				throw new IllegalArgumentException(Format.substitute(
						"The {0} {1} is not recognized.", new Object[] { SystemDefaultFormat.class.getName(), format }));
		}
	}

	/**
	 * Parses with the GWT pattern of the same name as the constant. Patterns that omit fields,
	 * such as MONTH or HOUR_MINUTE, can only fill the fields they contain. GWT raises
	 * IllegalArgumentException on unmatched text.
	 */
	@Override
	public Date parse(PredefinedFormat format, String stringDate) {
		switch (format) {
			case DAY:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DAY).parse(stringDate);
			case HOUR24_MINUTE:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.HOUR24_MINUTE).parse(stringDate);
			case HOUR24_MINUTE_SECOND:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.HOUR24_MINUTE_SECOND).parse(stringDate);
			case HOUR_MINUTE:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.HOUR_MINUTE).parse(stringDate);
			case HOUR_MINUTE_SECOND:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.HOUR_MINUTE_SECOND).parse(stringDate);
			case MINUTE_SECOND:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.MINUTE_SECOND).parse(stringDate);
			case MONTH:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.MONTH).parse(stringDate);
			case MONTH_DAY:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.MONTH_DAY).parse(stringDate);
			case MONTH_NUM_DAY:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.MONTH_NUM_DAY).parse(stringDate);
			case MONTH_WEEKDAY_DAY:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.MONTH_WEEKDAY_DAY).parse(stringDate);
			case YEAR:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.YEAR).parse(stringDate);
			case YEAR_MONTH:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.YEAR_MONTH).parse(stringDate);
			case YEAR_MONTH_DAY:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.YEAR_MONTH_DAY).parse(stringDate);
			case YEAR_MONTH_NUM:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.YEAR_MONTH_NUM).parse(stringDate);
			case YEAR_MONTH_NUM_DAY:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.YEAR_MONTH_NUM_DAY).parse(stringDate);
			case YEAR_MONTH_WEEKDAY_DAY:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.YEAR_MONTH_WEEKDAY_DAY).parse(stringDate);
			default:
				throw new IllegalArgumentException(Format.substitute(
						"The {0} {1} is not recognized.", new Object[] { SystemDefaultFormat.class.getName(), format }));
		}
	}

	/**
	 * Renders in a fixed-offset zone built from timeZoneOffsetInMinutes, so patterns with hour
	 * fields show wall-clock time at that offset. Day or month fields can also change when the
	 * offset crosses midnight.
	 */
	@Override
	public String format(PredefinedFormat format, Date date, int timeZoneOffsetInMinutes) {
		switch (format) {
			case DAY:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DAY).format(date,
						TimeZone.createTimeZone(timeZoneOffsetInMinutes));
			case HOUR24_MINUTE:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.HOUR24_MINUTE).format(date,
						TimeZone.createTimeZone(timeZoneOffsetInMinutes));
			case HOUR24_MINUTE_SECOND:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.HOUR24_MINUTE_SECOND).format(date,
						TimeZone.createTimeZone(timeZoneOffsetInMinutes));
			case HOUR_MINUTE:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.HOUR_MINUTE).format(date,
						TimeZone.createTimeZone(timeZoneOffsetInMinutes));
			case HOUR_MINUTE_SECOND:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.HOUR_MINUTE_SECOND).format(date,
						TimeZone.createTimeZone(timeZoneOffsetInMinutes));
			case MINUTE_SECOND:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.MINUTE_SECOND).format(date,
						TimeZone.createTimeZone(timeZoneOffsetInMinutes));
			case MONTH:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.MONTH).format(date,
						TimeZone.createTimeZone(timeZoneOffsetInMinutes));
			case MONTH_DAY:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.MONTH_DAY).format(date,
						TimeZone.createTimeZone(timeZoneOffsetInMinutes));
			case MONTH_NUM_DAY:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.MONTH_NUM_DAY).format(date,
						TimeZone.createTimeZone(timeZoneOffsetInMinutes));
			case MONTH_WEEKDAY_DAY:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.MONTH_WEEKDAY_DAY).format(date,
						TimeZone.createTimeZone(timeZoneOffsetInMinutes));
			case YEAR:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.YEAR).format(date,
						TimeZone.createTimeZone(timeZoneOffsetInMinutes));
			case YEAR_MONTH:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.YEAR_MONTH).format(date,
						TimeZone.createTimeZone(timeZoneOffsetInMinutes));
			case YEAR_MONTH_DAY:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.YEAR_MONTH_DAY).format(date,
						TimeZone.createTimeZone(timeZoneOffsetInMinutes));
			case YEAR_MONTH_NUM:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.YEAR_MONTH_NUM).format(date,
						TimeZone.createTimeZone(timeZoneOffsetInMinutes));
			case YEAR_MONTH_NUM_DAY:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.YEAR_MONTH_NUM_DAY).format(date,
						TimeZone.createTimeZone(timeZoneOffsetInMinutes));
			case YEAR_MONTH_WEEKDAY_DAY:
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.YEAR_MONTH_WEEKDAY_DAY).format(date,
						TimeZone.createTimeZone(timeZoneOffsetInMinutes));
			// Only an unlisted PredefinedFormat constant lands here; a null format throws
			// NullPointerException at the switch instead.
			default:
				throw new IllegalArgumentException(Format.substitute(
						"The {0} {1} is not recognized.", new Object[] { SystemDefaultFormat.class.getName(), format }));
		}
	}

}
