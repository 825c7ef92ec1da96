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
