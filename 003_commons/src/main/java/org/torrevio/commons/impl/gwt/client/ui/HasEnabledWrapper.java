package org.torrevio.commons.impl.gwt.client.ui;

import org.torrevio.commons.ui.HasEnabled;

/**
 * Adapts a GWT HasEnabled to the library's HasEnabled. Instances come only from from(), and every
 * call is passed straight through.
 */
public class HasEnabledWrapper implements HasEnabled {

	private com.google.gwt.user.client.ui.HasEnabled wrapped;

	private HasEnabledWrapper(com.google.gwt.user.client.ui.HasEnabled wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public void setEnabled(boolean enabled) {
		wrapped.setEnabled(enabled);
	}

	@Override
	public boolean isEnabled() {
		return wrapped.isEnabled();
	}

	public static HasEnabled from(com.google.gwt.user.client.ui.HasEnabled gwtHasEnabled) {
		return new HasEnabledWrapper(gwtHasEnabled);
	}
}
