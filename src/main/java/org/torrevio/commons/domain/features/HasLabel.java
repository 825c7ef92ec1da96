package org.torrevio.commons.domain.features;

/**
 * A domain object with a text that names it to the user.
 */
public interface HasLabel {

	String getLabel();

}
