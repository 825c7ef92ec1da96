package org.torrevio.commons.impl.gwt.client.ui;

import com.google.gwt.user.client.ui.HasOneWidget;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;

import org.torrevio.commons.ui.OneChildContainer;

/**
 * Adapts a GWT single-child container that is itself a widget to OneChildContainer.
 */
public class OneChildContainerWrapper<T extends HasOneWidget & IsWidget>
		implements OneChildContainer {

	private T wrapped;

	/**
	 * Puts one child into a RootPanel by clearing the panel before each add. asWidget returns the
	 * panel itself, not its child.
	 */
	private static final class RootPanelOneChildContainerWrapper
			implements HasOneWidget, IsWidget {

		private final RootPanel rootPanel;
		private Widget widget;

		private RootPanelOneChildContainerWrapper(RootPanel rootPanel) {
			this.rootPanel = rootPanel;
		}

		@Override
		public void setWidget(IsWidget w) {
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

		@Override
		public Widget asWidget() {
			return rootPanel;
		}
	}

	/**
	 * This nested class takes precedence over the package-level IsWidgetImpl inside this class.
	 */
	private static class IsWidgetImpl implements org.torrevio.commons.ui.IsWidget {

		private Widget widget;

		public IsWidgetImpl(Widget widget) {
			this.widget = widget;
		}

		@Override
		public Widget asWidget() {
			return widget;
		}
	}

	private OneChildContainerWrapper(T wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public Object asWidget() {
		// Returns the container itself, not its current child.
		return wrapped;
	}

	@Override
	public void setWidget(org.torrevio.commons.ui.IsWidget widget) {
		// The argument's asWidget() must return a GWT Widget, or this cast fails.
		wrapped.setWidget((Widget) widget.asWidget());
	}

	@Override
	public org.torrevio.commons.ui.IsWidget getWidget() {
		// A new wrapper is made on every call. It holds null when no child has been set.
		return new IsWidgetImpl(wrapped.getWidget());
	}

	public static <T extends HasOneWidget & IsWidget> OneChildContainer
			from(T gwtOneChildContainer) {
		return new OneChildContainerWrapper<T>(gwtOneChildContainer);
	}

	public static OneChildContainer from(RootPanel rootPanel) {
		return new OneChildContainerWrapper<RootPanelOneChildContainerWrapper>(
			new RootPanelOneChildContainerWrapper(rootPanel));
	}
}
