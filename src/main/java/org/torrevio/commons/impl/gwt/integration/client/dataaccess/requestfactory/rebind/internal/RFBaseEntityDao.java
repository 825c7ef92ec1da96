package org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal;

import com.google.gwt.core.client.Scheduler;
import com.google.web.bindery.requestfactory.shared.BaseProxy;
import com.google.web.bindery.requestfactory.shared.EntityProxy;
import com.google.web.bindery.requestfactory.shared.EntityProxyId;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.RequestFactory;
import com.google.web.bindery.requestfactory.shared.impl.SimpleEntityProxyId;

import java.util.Map;

import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.RequestQueue;
import org.torrevio.commons.integration.common.RequestManager;
import org.torrevio.commons.integration.dataaccess.dao.DaoOperationManager;
import org.torrevio.commons.integration.dataaccess.dao.EntityDao;
import org.torrevio.commons.integration.dataaccess.dao.IsDaoFactory;
import org.torrevio.commons.integration.dataaccess.dao.Subscriptor;

public abstract class RFBaseEntityDao<P extends EntityProxy, R extends RequestContext, I, D extends IsDaoFactory, F extends RequestFactory> extends RFBaseDao<R, D, F> implements EntityDao<P, I, D> {
	/**
	 * One shared command, run in the finally phase. It signals the end of a pending operation only
	 * after the work chained in the same turn.
	 */
	private Scheduler.ScheduledCommand finallyPendingOpEnd = new Scheduler.ScheduledCommand() {
		@Override
		public void execute() {
			if (useProvider instanceof RFTxRequestProvider) {
				((RFTxRequestProvider<?, ?>) useProvider).pendingOpEnd();
			}
		}
	};
	
	protected Subscriptor<P, I> subscriptor;

	public RFBaseEntityDao(RequestProvider<F> requestProvider,
			Map<String, RequestQueue> queueRequests) {
		super(requestProvider, queueRequests);
	}


	@Override
	public final <O> O create(Class<O> proxyClass) {
		return createInternal(proxyClass);
	}

	@SuppressWarnings("unchecked")
	protected <O> O createInternal(Class<O> proxyClass) {
		// Creating and editing need a transactional provider. With assertions off, any other
		// provider fails at the cast below with a ClassCastException.
		assert useProvider instanceof RFTxRequestProvider<?, ?> : "Sólo se puede crear una instancia bajo una transacción";
		final RFTxRequestProvider<D, F> rfTx = (RFTxRequestProvider<D, F>) useProvider;
		final R useThisContext = getRequest(rfTx);
		@SuppressWarnings("rawtypes")
		final O created = (O) useThisContext.create((Class)proxyClass);
		rfTx.bindProxy((BaseProxy) created);
		return created;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final DaoOperationManager<P> find(I id) {
		// A non-null id must be an RFBaseIdImpl, otherwise this throws a ClassCastException.
		EntityProxyId<P> entityProxyId = id != null ? (EntityProxyId<P>) ((RFBaseIdImpl)id).getEntityProxyId() : null;
		
		// An ephemeral id belongs to a proxy created on the client and not yet persisted, so the
		// server cannot find it. Such ids and null ids get a request-less wrapper that sends null
		// values when it is fired, auto-fired as the other calls are.
		boolean validEntityProxyId = entityProxyId != null && !((SimpleEntityProxyId<?>)entityProxyId).isEphemeral();
		
		RFDaoOperationManagerWrapper<P> om = validEntityProxyId
			// Si no hay id o es volatil, devolvemos el objeto vacio.
			? getRFOperationManagerWrapper(getDataFactory().find(entityProxyId)) 
			: autoFired(RFDaoOperationManagerWrapper.<P>getForSendingNullValues());

		return om;
	}


	/**
	 * Edita la entidad indicada bajo la transacción.
	 * @param proxy Proxy a editar.
	 * @return Una segunda instancia, de edición, sobre la entidad que se quiere cambiar.
	 */
	@Override
	public P edit(P proxy) {
		// RequestContext.edit returns a separate mutable instance tied to the transaction's
		// context. The proxy passed in is left unchanged.
		assert useProvider instanceof RFTxRequestProvider<?, ?> : "Sólo se puede editar una instancia bajo una transacción";
		final RFTxRequestProvider<D, F> rfTx = (RFTxRequestProvider<D, F>) useProvider;
		final R useThisContext = getRequest(rfTx);
		final P editing = useThisContext.edit(proxy);
		rfTx.bindProxy(editing);
		return editing;
	}


	protected void pendingOpStart() {
		if (useProvider instanceof RFTxRequestProvider<?, ?>) {
			((RFTxRequestProvider<?, ?>) useProvider).pendingOpStart();
		}
	}

	/**
	 * Only schedules the end mark, so a matching pendingOpStart is still counted before it.
	 */
	protected void pendingOpEnd() {
		// Marcaremos que ha terminado una operación pendiente en el último momento
		scheduler.scheduleFinally(finallyPendingOpEnd);
	}
}
