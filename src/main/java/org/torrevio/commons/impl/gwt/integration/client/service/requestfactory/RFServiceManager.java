package org.torrevio.commons.impl.gwt.integration.client.service.requestfactory;

import java.util.HashMap;
import java.util.Map;

import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.RequestQueue;
import org.torrevio.commons.impl.gwt.integration.client.service.common.ServiceObjectManagerMapper;
import org.torrevio.commons.integration.service.IsServiceFactory;
import org.torrevio.commons.integration.service.ServiceManager;

import com.google.web.bindery.requestfactory.shared.RequestFactory;

/**
 * Services served by a RequestFactory F. An app's manager extends it with its service factory S
 * and an {@link RFMapping}, is created with GWT.create and initialized with its RequestFactory.
 */
public abstract class RFServiceManager<S extends IsServiceFactory, F extends RequestFactory> implements ServiceManager<S> {

	protected final Map<String, RequestQueue> queueRequests = new HashMap<String, RequestQueue>();
	protected final ServiceObjectManagerMapper objectMapper = new ServiceObjectManagerMapper();
	protected F dataFactory;
	private S serviceFactory;

	public final void initialize(F dataFactory) {
		this.dataFactory = dataFactory;
	}

	public final boolean isInitialized() {
		return dataFactory != null;
	}

	public final F getDataFactory() {
		return dataFactory;
	}

	@Override
	public final S serviceFactory() {
		// Built on first call and reused for the life of this manager.
		if (serviceFactory == null) {
			serviceFactory = newServiceFactory();
		}
		return serviceFactory;
	}

	protected abstract S newServiceFactory();
}
