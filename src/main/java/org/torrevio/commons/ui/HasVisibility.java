/*
 * Reads and sets whether a component is visible.
 */
package org.torrevio.commons.ui;

public interface HasVisibility {

	boolean isVisible();

	void setVisible(boolean visible);

}
