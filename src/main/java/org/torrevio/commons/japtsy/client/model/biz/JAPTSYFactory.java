/*
 * Extends entity detection and introspection with creation by class name, creation of typed
 * arrays, and enum lookup by name. The helper uses enumForName to decode enum values and passes
 * the factory to JSON generation.
 */
package org.torrevio.commons.japtsy.client.model.biz;

import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.EntityFeaturesResolver;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.JAPTSYClientException;
import org.torrevio.commons.integration.service.ServiceObjectManager;

public interface JAPTSYFactory extends EntityFeaturesResolver
{
	public <T, V extends T> T create(String className, ServiceObjectManager som);

	public <T> T[] createArray(String className, ServiceObjectManager som, int size);

	public Class<? extends Enum> enumForName(String className) throws JAPTSYClientException;

}
