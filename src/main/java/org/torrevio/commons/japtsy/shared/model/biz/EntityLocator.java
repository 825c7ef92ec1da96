package org.torrevio.commons.japtsy.shared.model.biz;

/**
 * Finds the stored entities of one class by id; the app implements it for the JAPTSY servlet.
 */
public interface EntityLocator<T, I> {

	/**
	 * @return the entity, or null when none has that id.
	 */
	T findById(Class<T> clazz, I id) throws JAPTSYServiceException;
}
