/*
 * Adapts GWT widgets that can be enabled to the library's HasEnabled interface by forwarding
 * setEnabled and isEnabled to the wrapped object. The caching factory keeps one wrapper per widget
 * in a HasStorage keyed by the widget itself. The static setEnabled applies one flag to many GWT
 * widgets at once.
 */
package org.torrevio.commons.impl.gwt.client.ui;

import org.torrevio.commons.ui.HasEnabled;
import org.torrevio.commons.ui.HasStorage;

public class HasEnabledWrapper implements HasEnabled {
    private com.google.gwt.user.client.ui.HasEnabled wrapped;

    private HasEnabledWrapper(final com.google.gwt.user.client.ui.HasEnabled wrapped) {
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

    public static HasEnabled from(final com.google.gwt.user.client.ui.HasEnabled gwtHasEnabled) {
        return new HasEnabledWrapper(gwtHasEnabled);
    }

    public static HasEnabled from(final com.google.gwt.user.client.ui.HasEnabled gwtHasEnabled, final HasStorage cache) {

        // An entry under the same key that is not a HasEnabled is ignored and then replaced by the
        // new wrapper.
        final Object cached = cache.retrieve(gwtHasEnabled);
        HasEnabled hasEnabled = cached instanceof HasEnabled ? (HasEnabled) cached : null;
        if (hasEnabled == null) {
            hasEnabled = new HasEnabledWrapper(gwtHasEnabled);
            cache.store(gwtHasEnabled, hasEnabled);
        }

        return hasEnabled;
    }

    public static void setEnabled(boolean enabled, final com.google.gwt.user.client.ui.HasEnabled... gwtHasEnabledArray) {
        // A null array does nothing.
        if (gwtHasEnabledArray != null) {
            for (final com.google.gwt.user.client.ui.HasEnabled gwtHasEnabled : gwtHasEnabledArray) {
                gwtHasEnabled.setEnabled(enabled);
            }
        }
    }
}
