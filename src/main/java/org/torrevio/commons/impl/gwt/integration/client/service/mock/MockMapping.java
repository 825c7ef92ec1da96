package org.torrevio.commons.impl.gwt.integration.client.service.mock;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read on an app's {@link MockServiceManager}: each Service entry pairs a service interface with
 * the class that implements it on the client, with a public no-arg constructor and methods of the
 * same names and parameters that return the results themselves.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface MockMapping {

	Service[] services() default {};

	/**
	 * What the generated service does with a service method that the mock implementation lacks.
	 */
	MissingMethodsPolicy missingMethodsPolicy() default MissingMethodsPolicy.COMPILATION_ERROR;

	@Target({ ElementType.ANNOTATION_TYPE })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Service {
		Class<? extends org.torrevio.commons.integration.service.Service> service();

		Class<?> mockImpl();
	}

	public enum MissingMethodsPolicy {
		/** The GWT compilation fails. */
		COMPILATION_ERROR,
		/** The method throws an UnsupportedOperationException when called. */
		RUNTIME_ERROR,
		/** The method returns null. */
		NULL_RETURN
	}
}
