package org.torrevio.commons.impl.gwt.client.ui;

import com.google.gwt.user.client.ui.HasOneWidget;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;

import org.torrevio.commons.ui.HasStorage;
import org.torrevio.commons.ui.OneChildContainer;

/**
 * wrapper for one child container object
 * 
 * @param <T>
 *            one child widget container type
 */
public class OneChildContainerWrapper<T extends HasOneWidget & IsWidget> implements OneChildContainer {

	private T wrapped;

	/**
	 * RootPanel can hold many children. Clearing it before each add keeps it to one child.
	 */
	private static final class RootPanelOneChildContainerWrapper implements HasOneWidget, IsWidget {

		private final RootPanel rootPanel;
		private Widget widget;

		private RootPanelOneChildContainerWrapper(RootPanel rootPanel) {
			this.rootPanel = rootPanel;
		}

		public void setWidget(IsWidget w) {
			// A null child only clears the panel.
			setWidget(Widget.asWidgetOrNull(w));
		}

		@Override
		public void setWidget(Widget w) {
			rootPanel.clear();
			if (w != null) {
				rootPanel.add(w);
			}
			// The child is stored so that getWidget returns it, while asWidget returns the panel
			// itself.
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

	private OneChildContainerWrapper(T wrapped) {
		this.wrapped = wrapped;
	}

	public void setSingleWidget(org.torrevio.commons.ui.IsWidget widget) {
		// widget.asWidget() must return a GWT Widget, or the cast throws a ClassCastException.
		wrapped.setWidget((widget != null) ? (Widget) widget.asWidget() : null);
	}

	public org.torrevio.commons.ui.IsWidget getSingleWidget() {
		// A child that is not a commons IsWidget gets wrapped in a new IsWidgetImpl on every call.
		return (wrapped.getWidget() != null) ? ((wrapped.getWidget() instanceof org.torrevio.commons.ui.IsWidget) ? (org.torrevio.commons.ui.IsWidget) wrapped
				.getWidget() : new IsWidgetImpl(wrapped.getWidget())) : null;
	}
	
	public org.torrevio.commons.ui.IsWidget getWidgetParent() {
		// The root panel adapter is not a Widget, so its parent is always null.
		Widget parent = (wrapped instanceof Widget) ? ((Widget) wrapped).getParent() : null;
		return parent != null ? parent instanceof org.torrevio.commons.ui.IsWidget ? (org.torrevio.commons.ui.IsWidget) parent
				: new IsWidgetImpl(parent) : null;
	}

	/**
	 * factory method for instantiate the wrapper object
	 * 
	 * @param gwtOneChildContainer
	 *            which needs to be wrapped
	 * @return wrapper object
	 */
	public static <T extends HasOneWidget & IsWidget> OneChildContainer from(T gwtOneChildContainer) {
		return new OneChildContainerWrapper<T>(gwtOneChildContainer);
	}

	/**
	 * factory method for instantiate a wrapper of a {@link HasOneWidget} and
	 * {@link IsWidget} object
	 * 
	 * @param gwtOneChildContainer
	 *            object to wrap
	 * @param cache
	 *            cache object for checking if wrapper already is made
	 * @return wrapper object of the {@link HasOneWidget} and {@link IsWidget}
	 *         object
	 */
	public static <T extends HasOneWidget & IsWidget> OneChildContainer from(T gwtOneChildContainer, HasStorage cache) {
		// Unlike the other factories, a cached value of another type throws a ClassCastException
		// here instead of being replaced.
		OneChildContainer oneChildContainer = (OneChildContainer) cache.retrieve(gwtOneChildContainer);
		if (oneChildContainer == null) {
			oneChildContainer = new OneChildContainerWrapper<T>(gwtOneChildContainer);
			cache.store(gwtOneChildContainer, oneChildContainer);
		}
		return oneChildContainer;
	}

	/**
	 * factory method for instantiate wrapper for {@link RootPanel} element
	 * 
	 * @param rootPanel
	 *            {@link RootPanel} element
	 * @return wrapper object for {@link RootPanel} element
	 */
	public static OneChildContainer from(RootPanel rootPanel) {
		// The result is not cached, so each call returns a separate wrapper.
		return new OneChildContainerWrapper<OneChildContainerWrapper.RootPanelOneChildContainerWrapper>(
				new RootPanelOneChildContainerWrapper(rootPanel));
	}

	public Object asWidget() {
		return wrapped;
	}

	public int getWidth() {
		// Offset sizes come from the DOM and are 0 while the widget is detached or hidden.
		return ((IsWidget) wrapped).asWidget().getOffsetWidth();
	}

	public int getHeight() {
		return ((IsWidget) wrapped).asWidget().getOffsetHeight();
	}

}
