/*
 * Gives or removes focus through one boolean setter.
 */
package org.torrevio.commons.ui;

public interface IsFocusable {

	public void setFocus(boolean focused);

}
