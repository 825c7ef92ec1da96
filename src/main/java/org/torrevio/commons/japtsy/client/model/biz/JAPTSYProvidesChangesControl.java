package org.torrevio.commons.japtsy.client.model.biz;

import java.util.List;

import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYChangeType;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYObjectOperation;

/**
 * This interface is intended to be implemented on the java client model side by
 * trasferable arrays and collections that manage changes
 * 
 */
public interface JAPTSYProvidesChangesControl {

	/**
	 * Checks if there are any operations on the object that can be merged into
	 * changes at the entity level
	 * 
	 * @return
	 */
	public abstract boolean hasChanges();

	/**
	 * Gets the type of change to be told to the entity object
	 * 
	 * @return
	 */
	public abstract JAPTSYChangeType getChangeType();

	/**
	 * Gets the operations to be done to the entity object
	 * 
	 * @return
	 */
	public abstract List<JAPTSYObjectOperation> getOperations();

	/**
	 * Resets all the changes on the object
	 */
	public void reset();

}
