package org.torrevio.commons.ui.impl;

/**
 * Callback invoked with the new value when a value changes.
 */
public interface OnChangeCommand<D> {
    /**
     * Adapters call this after storing the new value, only when it changed.
     */
    void execute(D value);
}
