/*
 * Base for JAPTSY service object managers on the GWT client: it passes the mapper and service to
 * the RPC object manager and keeps the JAPTSYFactory for subclasses. Subclasses must implement
 * createArray, which builds an array of the named required type with the given length.
 */
package org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rebind.internal;

import org.torrevio.commons.impl.gwt.integration.client.service.common.ServiceObjectManagerMapper;
import org.torrevio.commons.impl.gwt.integration.client.service.rpc.rebind.internal.RpcServiceObjectManager;
import org.torrevio.commons.integration.service.Service;
import org.torrevio.commons.japtsy.client.model.biz.JAPTSYFactory;
import org.torrevio.commons.japtsy.client.model.biz.JAPTSYServiceObjectManager;

public abstract class JAPTSYServiceObjectManagerImpl extends RpcServiceObjectManager implements JAPTSYServiceObjectManager {
	protected final JAPTSYFactory factory;

	public JAPTSYServiceObjectManagerImpl(JAPTSYFactory factory, ServiceObjectManagerMapper objectMapper, Service service) {
		super(objectMapper, service);
		this.factory = factory;
	}

	abstract public <T, V extends T> T[] createArray(String requiredType, int length) ;

}
