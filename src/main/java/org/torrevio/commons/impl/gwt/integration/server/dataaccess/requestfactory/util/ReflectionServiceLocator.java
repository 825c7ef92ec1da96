package org.torrevio.commons.impl.gwt.integration.server.dataaccess.requestfactory.util;

import com.google.web.bindery.requestfactory.shared.ServiceLocator;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public abstract class ReflectionServiceLocator implements ServiceLocator {

	private Map<Class<?>, Object> registeredServices = new HashMap<Class<?>, Object>();

	/**
	 * The hook runs before registration so that subclass fields are already set. Subclass field
	 * initializers run only after this constructor returns, so such fields would register as null.
	 */
	public ReflectionServiceLocator() throws IllegalArgumentException, IllegalAccessException {
		createServiceInstances();
		registerAttributesAsServices();
	}

	protected void createServiceInstances() {}

	private void registerAttributesAsServices() throws IllegalArgumentException, IllegalAccessException {
		// Only the concrete class's own fields are registered, keyed by declared type, so two
		// fields of one type leave just one entry. Private fields are read too.
		for (Field serviceField : getClass().getDeclaredFields()) {
			serviceField.setAccessible(true);
			registeredServices.put(serviceField.getType(), serviceField.get(this));
		}
	}

	@Override
	public Object getInstance(Class<?> clazz) {
		Object serviceInstance = registeredServices.get(clazz);
		// With assertions disabled, an unregistered class yields null.
		assert serviceInstance != null : "Service class " + clazz
				+ " has not been declared as field on class " + this.getClass();
		return serviceInstance;
	}
}
