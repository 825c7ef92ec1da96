package org.torrevio.commons.impl.gwt.client.ui;

import com.google.gwt.dom.client.Element;

import org.torrevio.commons.ui.HasStorage;
import org.torrevio.commons.ui.HasText;

/**
 * wrapper class for gwt HasText.
 * <p>
 * Note: if object {@link #setText(String) text} method is invoked then it set's
 * text directly to wrapped gwt HasText object
 * 
 */
public class HasTextWrapper implements HasText {

	private com.google.gwt.user.client.ui.HasText wrapped;

	private HasTextWrapper(com.google.gwt.user.client.ui.HasText wrapped) {
		this.wrapped = wrapped;
	}

	public void setText(String value) {
		wrapped.setText(value);
	}

	public String getText() {
		return wrapped.getText();
	}

	/**
	 * factory method for instantiate wrapper for gwt HasText
	 * 
	 * @param gwtHasText
	 *            gwt HasText object
	 * @return wrapper for gwt HasText object
	 */
	public static HasText from(com.google.gwt.user.client.ui.HasText gwtHasText) {
		return new HasTextWrapper(gwtHasText);
	}

	/**
	 * factory method for instantiate wrapper for gwt HasText
	 * 
	 * @param gwtHasValue
	 *            gwt HasText object
	 * @param cache
	 *            cache storage
	 * @return wrapper for gwt HasText object
	 */
	public static HasText from(com.google.gwt.user.client.ui.HasText gwtHasValue, HasStorage cache) {
		// The cache is keyed by the GWT object, so each GWT object gets one wrapper. A cached
		// entry that is not a HasText is ignored and overwritten.
		Object obj = cache.retrieve(gwtHasValue);
		HasText hasValue = (obj instanceof HasText) ? (HasText) obj : null;

		if (hasValue == null) {
			hasValue = new HasTextWrapper(gwtHasValue);
			cache.store(gwtHasValue, hasValue);
		}

		return hasValue;
	}

	/**
	 * factory method for instantiate wrapper for GWT element
	 * 
	 * @param elm
	 *            GWT element
	 * @return wrapper for GWT element
	 */
	public static HasText from(final Element elm) {
		// Element has no HasText of its own, so this adapter reads and writes its inner text. Each
		// call makes a new wrapper, which is not cached.
		return from(new com.google.gwt.user.client.ui.HasText() {
			@Override
			public String getText() {
				return elm.getInnerText();
			}

			@Override
			public void setText(String text) {
				elm.setInnerText(text);
			}
		});
	}

	/**
	 * set text to all objects
	 * 
	 * @param text
	 *            text value
	 * @param gwtHasTextArray
	 *            array of GWT HasText objects to which text need to be set
	 */
	public static void setText(String text, com.google.gwt.user.client.ui.HasText... gwtHasTextArray) {
		// A null array does nothing. A null element inside it throws a NullPointerException.
		if (gwtHasTextArray != null) {
			for (com.google.gwt.user.client.ui.HasText gwtHasText : gwtHasTextArray) {
				gwtHasText.setText(text);
			}
		}
	}

}
