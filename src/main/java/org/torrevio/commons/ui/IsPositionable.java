/*
 * Adds setters for x and y to the read-only HasPosition.
 */
package org.torrevio.commons.ui;

public interface IsPositionable extends HasPosition {

	void setX(int x);

	void setY(int y);

}
