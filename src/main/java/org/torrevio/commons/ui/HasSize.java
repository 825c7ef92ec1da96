/*
 * Read-only width and height; IsResizable adds the matching setters.
 */
package org.torrevio.commons.ui;

public interface HasSize {

	int getWidth();

	int getHeight();

}
