package org.torrevio.commons.domain.features;

/**
 * A domain object identified by an id of type ID.
 */
public interface IsEntity<ID> {

	ID getEntityId();

}
