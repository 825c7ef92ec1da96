/*
 * Read-only x and y coordinates; IsPositionable adds the setters.
 */
package org.torrevio.commons.ui;

public interface HasPosition {

	int getX();

	int getY();

}
