package org.torrevio.commons.impl.gwt.integration.client.service.rpc.rebind.internal;

/**
 * Abstract with a protected constructor, so only subclasses can be instantiated.
 */
public abstract class RpcServiceFactory
{
	/**
	 * Constructor por defecto. No usar desde ningún otro sitio.
	 */
	protected RpcServiceFactory()
	{
	}
}
