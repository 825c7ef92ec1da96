package org.torrevio.commons.impl.gwt.shared.common.util;

import java.util.Collection;

import org.torrevio.commons.model.features.ObservableOperation;

/**
 * One change of an observable collection, handed to its observers: the operation, the elements it
 * touched and, for lists, the index where it happened (null when none applies).
 */
public class ObservableChange {
	private final ObservableOperation operation;
	private final Integer index;
	private final Collection<?> elements;

	public ObservableChange(ObservableOperation operation, Integer index, Collection<?> elements) {
		this.operation = operation;
		this.index = index;
		this.elements = elements;
	}

	public ObservableOperation getOperation() {
		return operation;
	}

	public Integer getIndex() {
		return index;
	}

	public Collection<?> getElements() {
		return elements;
	}

	@Override
	public String toString() {
		return operation + " " + elements + (index != null ? " at " + index : "");
	}
}
