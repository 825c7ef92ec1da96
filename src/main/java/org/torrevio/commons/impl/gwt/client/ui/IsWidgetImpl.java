/*
 * Wraps a given GWT Widget so it can be passed around as an IsWidget.
 */
package org.torrevio.commons.impl.gwt.client.ui;

import com.google.gwt.user.client.ui.Widget;

import org.torrevio.commons.ui.IsWidget;

public class IsWidgetImpl implements IsWidget {

	private Widget widget;

	public IsWidgetImpl(Widget widget) {
		this.widget = widget;
	}

	@Override
	public Widget asWidget() {
		// Returns the constructor's argument itself, including null, since nothing is checked.
		return widget;
	}
}
