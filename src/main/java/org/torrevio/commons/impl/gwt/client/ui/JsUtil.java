package org.torrevio.commons.impl.gwt.client.ui;

/**
 * parseFloat reads a leading number, so "12px" gives 12. Otherwise it gives NaN.
 */
public class JsUtil {

	private JsUtil() {
		
	}
	
	/**
	 * converts a String to double
	 * @param value String number representation
	 * @return double number representing String value
	 */
	public static native double extractNumberValue( String value )/*-{ 
		var parsedValue = parseFloat(value);
		return parsedValue; 
	}-*/;

}
