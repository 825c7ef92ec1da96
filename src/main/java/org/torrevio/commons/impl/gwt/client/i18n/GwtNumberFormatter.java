/*
 * Formats and parses numbers with GWT's locale-specific NumberFormat presets, picked by switching
 * on a library enum constant. No state is kept between calls.
 */
package org.torrevio.commons.impl.gwt.client.i18n;

import com.google.gwt.i18n.client.NumberFormat;

import org.torrevio.commons.i18n.NumberFormatter;
import org.torrevio.commons.utils.Format;

public class GwtNumberFormatter implements NumberFormatter {

	@Override
	public String format(SystemDefaultFormat format, Number number) {
		switch (format) {
			case CurrencyFormat:
				return NumberFormat.getCurrencyFormat().format(number);
			case DecimalFormat:
				return NumberFormat.getDecimalFormat().format(number);
			case PercentFormat:
				return NumberFormat.getPercentFormat().format(number);
			// ScientistFormat is the constant that selects GWT's scientific-notation format.
			case ScientistFormat:
				return NumberFormat.getScientificFormat().format(number);
			default:
				throw new IllegalArgumentException(Format.substitute(
						"The {0} {1} is not recognized.", new Object[] { SystemDefaultFormat.class.getName(), format }));
		}
	}

	/**
	 * The result is a double whatever the format, so a percent string comes back as a fraction:
	 * under an English locale "25%" parses to 0.25. GWT's NumberFormat.parse throws
	 * NumberFormatException on unparseable text.
	 */
	@Override
	public double parse(SystemDefaultFormat format, String stringNumber) {
		switch (format) {
			case CurrencyFormat:
				return NumberFormat.getCurrencyFormat().parse(stringNumber);
			case DecimalFormat:
				return NumberFormat.getDecimalFormat().parse(stringNumber);
			case PercentFormat:
				return NumberFormat.getPercentFormat().parse(stringNumber);
			case ScientistFormat:
				return NumberFormat.getScientificFormat().parse(stringNumber);
			default:
				throw new IllegalArgumentException(Format.substitute(
						"The {0} {1} is not recognized.", new Object[] { SystemDefaultFormat.class.getName(), format }));
		}
	}

}
