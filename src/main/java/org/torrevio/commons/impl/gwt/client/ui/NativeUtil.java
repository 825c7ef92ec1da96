package org.torrevio.commons.impl.gwt.client.ui;

public class NativeUtil {

	/**
	 * parseInt keeps the leading integer digits only. "12.5px" gives 12, and a string with no
	 * leading number gives NaN.
	 */
	public static native double extractLengthValue(String value) /*-{
		return parseInt(value, 10);
	}-*/;

	/**
	 * Checks the viewport width from the most direct source down. It tries innerWidth first, then
	 * documentElement in standards mode, then the body.
	 */
	public static native int getScreenWidth() /*-{
		if (window.innerWidth != null) {
			return $wnd.innerWidth;
		} else if ($doc.compatMode == 'CSS1Compat') {
			return $doc.documentElement.clientWidth;
		} else if ($doc.body != null) {
			return $doc.body.clientWidth;
		} else {
			return null; // push the null!
		}
	}-*/;

	public static native int getScreenHeight() /*-{
		if (window.innerHeight != null) {
			return $wnd.innerHeight;
		} else if ($doc.compatMode == 'CSS1Compat') {
			return $doc.documentElement.clientHeight;
		} else if ($doc.body != null) {
			return $doc.body.clientHeight;
		} else {
			return null; // push the null!
		}
	}-*/;
}
