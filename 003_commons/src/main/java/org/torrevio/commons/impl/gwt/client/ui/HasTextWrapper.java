package org.torrevio.commons.impl.gwt.client.ui;

import org.torrevio.commons.ui.HasText;

/**
 * Adapts a GWT HasText to the library's HasText. Instances come only from from(), and text passes
 * through unchanged.
 */
public class HasTextWrapper implements HasText {

	private com.google.gwt.user.client.ui.HasText wrapped;

	private HasTextWrapper(com.google.gwt.user.client.ui.HasText wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public void setText(String value) {
		wrapped.setText(value);
	}

	@Override
	public String getText() {
		return wrapped.getText();
	}

	public static HasText from(com.google.gwt.user.client.ui.HasText gwtHasText) {
		return new HasTextWrapper(gwtHasText);
	}
}
