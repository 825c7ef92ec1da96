package org.torrevio.commons.ui;

/**
 * The presenter of a view, told when its view becomes active and inactive.
 */
public interface IsViewPresenter extends IsPresenter {

	void onActive();

	void onDeactive();

}
