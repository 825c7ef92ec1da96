package org.torrevio.commons.integration.service;

import org.torrevio.commons.integration.common.ObjectState;

/**
 * Creates, for one service, the objects that its calls take and return, and tells their state.
 */
public interface ServiceObjectManager {

	Service getService();

	/**
	 * @param className the name of a class that the service uses.
	 * @return a new instance of it, registered to this manager.
	 */
	<T, V extends T> T create(String className);

	<T> T create(Class<?> clazz);

	ObjectState getObjectState(Object object);

	/**
	 * @return a copy of the object that no longer tracks changes, with its attributes detached too.
	 */
	<T> T detach(T object);

	<T> T detach(T object, boolean attributesRecursively);
}
