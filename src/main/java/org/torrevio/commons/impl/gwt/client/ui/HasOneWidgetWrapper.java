/*
 * Adapts a GWT single-widget container, or a RootPanel made to act like one, to the library's
 * HasOneWidget. setSingleWidget unwraps the library's IsWidget to a GWT Widget. getSingleWidget
 * wraps whatever the container holds in a new IsWidgetImpl.
 */
package org.torrevio.commons.impl.gwt.client.ui;

import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;

import org.torrevio.commons.ui.HasOneWidget;
import org.torrevio.commons.ui.IsWidget;

public class HasOneWidgetWrapper implements HasOneWidget {
	private com.google.gwt.user.client.ui.HasOneWidget wrapped;

	/**
	 * The panel is cleared before each add so only the latest widget remains, and that widget is
	 * remembered for getWidget.
	 */
	private static final class RootPanelHasOneWidgetWrapper implements com.google.gwt.user.client.ui.HasOneWidget {
		private final RootPanel rootPanel;
		private Widget widget;

		private RootPanelHasOneWidgetWrapper(RootPanel rootPanel) {
			this.rootPanel = rootPanel;
		}

		@Override
		public void setWidget(com.google.gwt.user.client.ui.IsWidget w) {
			rootPanel.clear();
			rootPanel.add(w);
			widget = w.asWidget();

		}

		@Override
		public void setWidget(Widget w) {
			rootPanel.clear();
			rootPanel.add(w);
			widget = w;

		}

		@Override
		public Widget getWidget() {
			return widget;
		}
	}

	private HasOneWidgetWrapper(final com.google.gwt.user.client.ui.HasOneWidget wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public void setSingleWidget(IsWidget widget) {
		// The cast assumes that asWidget returns a GWT Widget.
		wrapped.setWidget((Widget) widget.asWidget());
	}

	@Override
	public IsWidget getSingleWidget() {
		// A new wrapper is made on each call, so two calls return different objects. An empty
		// container yields a wrapper around null.
		return new IsWidgetImpl(wrapped.getWidget());
	}

	public static HasOneWidget from(final com.google.gwt.user.client.ui.HasOneWidget gwtHasOneWidget) {
		return new HasOneWidgetWrapper(gwtHasOneWidget);
	}

	public static HasOneWidget from(final RootPanel rootPanel) {
		return new HasOneWidgetWrapper(new RootPanelHasOneWidgetWrapper(rootPanel));
	}
}
