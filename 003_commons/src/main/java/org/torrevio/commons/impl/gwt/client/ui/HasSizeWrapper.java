package org.torrevio.commons.impl.gwt.client.ui;

import com.google.gwt.user.client.ui.Widget;

import org.torrevio.commons.ui.HasSize;

/**
 * Reads a widget's rendered offset size. It gives 0 while the widget is detached or hidden.
 */
public class HasSizeWrapper implements HasSize {

	private Widget wrapped;

	private HasSizeWrapper(Widget wrapped) {
		this.wrapped = wrapped;
	}

	public static HasSize from(Widget gwtWidget) {
		return new HasSizeWrapper(gwtWidget);
	}

	@Override
	public int getWidth() {
		return wrapped.getOffsetWidth();
	}

	@Override
	public int getHeight() {
		return wrapped.getOffsetHeight();
	}
}
