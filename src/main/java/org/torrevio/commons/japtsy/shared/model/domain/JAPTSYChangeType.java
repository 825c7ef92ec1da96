package org.torrevio.commons.japtsy.shared.model.domain;

/**
 * How a property of an entity changed: its value was replaced, or operations were made on its
 * collection.
 */
public enum JAPTSYChangeType {
	OPERATION_MADE, VALUE_REPLACED
}
