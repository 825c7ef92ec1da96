/*
 * Formats numbers and parses strings back into a primitive double, with the style picked by a
 * SystemDefaultFormat constant.
 */
package org.torrevio.commons.i18n;

public interface NumberFormatter {

	public enum SystemDefaultFormat {
		DecimalFormat,
		CurrencyFormat,
		PercentFormat,
		ScientistFormat
	}

	public String format(SystemDefaultFormat force, Number number);

	public double parse(SystemDefaultFormat force, String numberString);

}
