package org.torrevio.commons.ui.impl;

import java.util.Objects;

import org.torrevio.commons.ui.IsWidget;

/**
 * Names one field of an owner widget; the adapters keep one adapter per field, keyed by it.
 */
public class Field {
	private final String fieldName;
	private final IsWidget fieldOwner;

	public Field(String fieldName, IsWidget fieldOwner) {
		this.fieldName = fieldName;
		this.fieldOwner = fieldOwner;
	}

	public IsWidget getFieldOwner() {
		return fieldOwner;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Field)) {
			return false;
		}
		Field other = (Field) obj;
		return Objects.equals(fieldName, other.fieldName) && Objects.equals(fieldOwner, other.fieldOwner);
	}

	@Override
	public int hashCode() {
		return Objects.hash(fieldName, fieldOwner);
	}
}
