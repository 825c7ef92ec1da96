package org.torrevio.commons.impl.gwt.client.ui;

import org.torrevio.commons.ui.HasVisibility;

/**
 * Adapts a GWT HasVisibility to the library's HasVisibility. Instances come only from from(), and
 * every call is passed straight through.
 */
public class HasVisibilityWrapper implements HasVisibility {

	private com.google.gwt.user.client.ui.HasVisibility wrapped;

	private HasVisibilityWrapper(com.google.gwt.user.client.ui.HasVisibility wrapped) {
		this.wrapped = wrapped;
	}
	@Override
	public void setVisible(boolean visible) {
		wrapped.setVisible(visible);
	}

	@Override
	public boolean isVisible() {
		return wrapped.isVisible();
	}

	public static HasVisibility from(com.google.gwt.user.client.ui.HasVisibility gwtHasVisibility) {
		return new HasVisibilityWrapper(gwtHasVisibility);
	}
}
