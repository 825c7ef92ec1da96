package org.torrevio.commons.ui;

/**
 * Something that can be active or not, as a view between its activation and deactivation.
 */
public interface IsActivable {

	boolean isActive();

}
