/*
 * Gets and sets a plain text string.
 */
package org.torrevio.commons.ui;

public interface HasText {

	void setText(String text);

	String getText();

}
