package org.torrevio.commons.impl.gwt.client.ui;

import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;

import org.torrevio.commons.ui.HasOneWidget;
import org.torrevio.commons.ui.IsWidget;

/**
 * Adapts a GWT single-child container to the library's HasOneWidget. A RootPanel can also be
 * adapted through from(RootPanel).
 */
public class HasOneWidgetWrapper implements HasOneWidget {

	private com.google.gwt.user.client.ui.HasOneWidget wrapped;

	/**
	 * Makes a RootPanel hold one child by clearing it before each add. It remembers the last
	 * widget set, which is null until the first setWidget.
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

	private HasOneWidgetWrapper(com.google.gwt.user.client.ui.HasOneWidget wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public void setWidget(IsWidget widget) {
		// The argument's asWidget() must return a GWT Widget, or this cast fails.
		wrapped.setWidget((Widget) widget.asWidget());
	}

	@Override
	public IsWidget getWidget() {
		// A new wrapper is made on every call, so two results are never the same object. It wraps
		// null when the container is empty.
		return new IsWidgetImpl(wrapped.getWidget());
	}

	public static HasOneWidget from(com.google.gwt.user.client.ui.HasOneWidget gwtHasOneWidget) {
		return new HasOneWidgetWrapper(gwtHasOneWidget);
	}

	public static HasOneWidget from(RootPanel rootPanel) {
		return new HasOneWidgetWrapper(new RootPanelHasOneWidgetWrapper(rootPanel));
	}
}
