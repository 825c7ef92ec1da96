/*
 * Base for DAOs backed by RequestFactory. It holds the request provider, the shared map of named
 * request queues and the GWT scheduler, and wraps each Request in an operation-manager wrapper.
 * When the provider reports auto-fire, the wrapper is fired from a scheduleFinally command.
 * Callers can therefore still attach receivers, property paths and queues in the same event-loop
 * turn before the request goes out. Subclasses supply the RequestContext through getRequest.
 */
package org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal;

import com.google.gwt.core.client.Scheduler;
import com.google.web.bindery.requestfactory.shared.Request;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.RequestFactory;

import java.util.Map;

import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.RequestQueue;
import org.torrevio.commons.integration.dataaccess.dao.Dao;
import org.torrevio.commons.integration.dataaccess.dao.IsDaoFactory;
import org.torrevio.commons.integration.dataaccess.dao.Tx;

public abstract class RFBaseDao<R extends RequestContext, D extends IsDaoFactory, F extends RequestFactory> implements Dao<D>  {
	protected final Map<String, RequestQueue> queueRequests;
	protected final RequestProvider<F> useProvider;
	protected final Scheduler scheduler;
	
	public RFBaseDao(RequestProvider<F> requestProvider, Map<String, RequestQueue> queueRequests) {
		this.useProvider = requestProvider;
		this.queueRequests = queueRequests;
		this.scheduler = Scheduler.get();
	}

	public abstract R getRequest(RequestProvider<F> requestProvider);
	
	public final F getDataFactory() {
		return useProvider.getDataFactory();
	}

	protected final <T> RFDaoOperationManagerWrapper<T> getRFOperationManagerWrapper(Request<T> req) {		
		return autoFired(new RFDaoOperationManagerWrapper<T>(req, queueRequests));
	}

	/**
	 * Returns rfOp at once; with auto-fire off, the caller has to fire it.
	 */
	protected final <T> RFDaoOperationManagerWrapper<T> autoFired(final RFDaoOperationManagerWrapper<T> rfOp) {
		final boolean autoFire = useProvider.getAutoFire();
		if (autoFire) {
			// Nos aseguramos de no disparar la transaccion hasta que no hayan capturado todos
			scheduler.scheduleFinally(new Scheduler.ScheduledCommand() {
				@Override
				public void execute() {
					rfOp.fire();
				}
			});
		}
		return rfOp;
	}

	public final RequestProvider<F> getUseProvider() {
		return useProvider;
	}

	public final Tx<D> usingTransaction() {
		// Yields null unless the provider is an RFTxRequestProvider, which then serves as the
		// transaction.
		return useProvider instanceof RFTxRequestProvider ? (RFTxRequestProvider<D, F>) useProvider : null;
	}

}
