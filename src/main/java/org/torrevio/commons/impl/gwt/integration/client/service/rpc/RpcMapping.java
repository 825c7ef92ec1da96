package org.torrevio.commons.impl.gwt.integration.client.service.rpc;

import com.google.gwt.user.client.rpc.RemoteService;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read at runtime on a type. Each Service entry pairs a service interface with its RPC interface.
 */
@Target(
{ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface RpcMapping
{
	// An empty default means the annotated type declares no mappings.
	Service[] value() default
	{};

	/**
	 * What the generated service does with a service method that the RPC interface lacks.
	 */
	MissingMethodsPolicy missingMethodsPolicy() default MissingMethodsPolicy.COMPILATION_ERROR;

	public enum MissingMethodsPolicy
	{
		/** The GWT compilation fails. */
		COMPILATION_ERROR,
		/** The method throws an UnsupportedOperationException when called. */
		RUNTIME_ERROR,
		/** The method returns null. */
		NULL_RETURN
	}

	// Only valid as an element of another annotation, such as RpcMapping.
	@Target(
	{ ElementType.ANNOTATION_TYPE })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Service
	{
		Class<? extends org.torrevio.commons.integration.service.Service> service();

		Class<? extends RemoteService> rpc();
	}
}
