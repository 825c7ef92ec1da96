/*
 * Reads and sets whether a component is enabled.
 */
package org.torrevio.commons.ui;

public interface HasEnabled {

	boolean isEnabled();

	void setEnabled(boolean enabled);

}
