/*
 * Presenter contract with a single callback method, onInitDisplay.
 */
package org.torrevio.commons.ui;

public interface IsPresenter {

	void onInitDisplay();
}
