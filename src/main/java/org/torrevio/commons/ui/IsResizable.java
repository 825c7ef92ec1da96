/*
 * Adds width and height setters to the read-only HasSize.
 */
package org.torrevio.commons.ui;

public interface IsResizable extends HasSize {

	void setWidth(int width);

	void setHeight(int height);

}
