package org.torrevio.commons.model.features;

/**
 * What a change made to an observable collection.
 */
public enum ObservableOperation {
	Add, Remove, Update
}
