package org.torrevio.commons.impl.gwt.integration.client.service.japtsy;

import java.util.Map;

import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYGetterInfo;

/**
 * Lets the client tell whether an object is a persistence entity and read its properties as getter
 * data. JAPTSYFactory extends this interface.
 */
public interface EntityFeaturesResolver
{

	/**
	 * Tells if a given instance is a persistence entity.
	 * 
	 * @param instance
	 *            The instance we want to know if it is a persistence entity
	 * @return true if instance is a persistence entity, false otherwise.
	 */
	public boolean isEntity(Object instance);

	/**
	 * Introspects the instance and returns its properties.
	 * 
	 * @param instance
	 *            The instance to introspect
	 * @param justDirtyFields
	 *            If true, just fields marked as dirty should be returned
	 * @return The map of properties and its data
	 */
	public Map<String, JAPTSYGetterInfo> introspect(Object instance, boolean justDirtyFields);

}
