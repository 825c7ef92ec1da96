package org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal;

import com.google.web.bindery.requestfactory.shared.BaseProxy;
import com.google.web.bindery.requestfactory.shared.Receiver;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.RequestFactory;
import com.google.web.bindery.requestfactory.shared.ServerFailure;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;

import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.RFReceiver;
import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.RequestQueue;
import org.torrevio.commons.integration.dataaccess.dao.IsDaoFactory;
import org.torrevio.commons.integration.dataaccess.dao.Tx;
import org.torrevio.commons.utils.Format;
import org.torrevio.commons.utils.FormatterLogger;

/**
 * 
 * Atención, este prototipo de transacción para ejecutar consumo de requestfactory,
 * no es thread safety en su implementación de transacciones. 
 * 
 */
public abstract class RFTxRequestProvider<D extends IsDaoFactory, F extends RequestFactory> implements Tx<D>, RequestProvider<F> {

	private static FormatterLogger logger = FormatterLogger.getLogger(RFTxRequestProvider.class);

	protected RequestContext mainContext;

	protected final F dataFactory;

	protected final String transactionName;

	protected final Map<String, RequestQueue> queueRequests;

	/**
	 * This map is shared between transactions. Entries owned by this transaction are removed on
	 * success or failure, but kept on a constraint violation so the same proxies can be fired
	 * again.
	 */
	protected final Map<BaseProxy, Tx<D>> transactionMap;

	protected boolean canBeFired;

	private int pendingOps;

	private boolean pendingFire;

	public RFTxRequestProvider(F dataFactory, String transactionName, Map<String, RequestQueue> queueRequests,
			Map<BaseProxy, Tx<D>> transactionMap) {
		this.dataFactory = dataFactory;
		this.transactionName = transactionName;
		this.queueRequests = queueRequests;
		this.transactionMap = transactionMap;
		this.canBeFired = true;
		logger.info("Starting transaction '{0}'", this);
	}

	/**
	 * 
	 * Factoría de DAOs de esta transacción.
	 * 
	 */
	public abstract D daoFactory();

	/**
	 * 
	 * Nombre de la transacción.
	 * 
	 */
	public final String getTransactionName() {
		return transactionName;
	}

	/**
	 * 
	 * Operación para asociar sucesivos requests.
	 * 
	 */
	protected final <T extends RequestContext> T appendNewRequest(T request) {
		// The first context becomes the main one and later ones are appended to it, so one fire
		// sends them all together.
		if (mainContext == null) {
			mainContext = request;
			logger.info("Estableciendo mainContext para la transacción '{0}': {1}", this, mainContext);
		}
		else {
			mainContext.append(request);
			logger.info("... añadiendo context en la transacción '{0}': {1} (MainContext={2})", this, request, mainContext);
		}
		return request;
	}

	/**
	 * 
	 * Contexto principal.
	 * 
	 */
	public final RequestContext getMainContext() {
		return mainContext;
	}

	/**
	 * 
	 * Lanza transacción.
	 */
	public final void fireTransaction() {
		// Firing is put off while operations are pending. pendingOpEnd fires once the count drops
		// to zero or below. Repeated calls here just set the same flag.
		if (pendingOps > 0) {
			logger.info("Dejando transacción '{0}' en espera hasta que finalicen {1} operaciones pendientes...", this, pendingOps);
			pendingFire = true;
			return;
		}
		// With no context appended, nothing is sent and canBeFired keeps its value.
		if (mainContext != null) {
			RFReceiver<Void> receiver = new RFReceiver<Void>() {
				@Override
				public void success(Void response) {
					super.success(response);
					removeAllProxiesBound();
				}

				@Override
				public void failure(ServerFailure grupitServerFailure) {
					super.failure(grupitServerFailure);
					removeAllProxiesBound();
				}

				@Override
				public void constraintViolation(Set<ConstraintViolation<?>> violations) {
					super.constraintViolation(violations);
					// Firing is allowed again so the caller can correct the values and fire the
					// same context.
					canBeFired = true;
				}
			};
			logger.info("Lanzando transacción '{0}'...", this);
			// Cleared before fire, so canBeFired() reads false while the request is in flight.
			canBeFired = false;
			mainContext.fire(receiver);
			logger.info("... transacción '{0}' lanzada.", this);
		}
	}

	/**
	 * 
	 * Lanza la transacción o la encola en la cola indicada.
	 */
	public final void fireOrQueueTransaction(String queueName) {
		if (mainContext != null) {
			// A queue is created on first use of a name and kept in the shared map for later
			// transactions.
			RequestQueue rq = queueRequests.get(queueName);
			if (rq == null) {
				rq = new RequestQueue();
				queueRequests.put(queueName, rq);
			}
			Receiver<Void> receiver = new Receiver<Void>() {

				// As in fireTransaction: RequestFactory's own Receiver would throw on a violation
				// or a failure, so none of these calls super.

				@Override
				public void onConstraintViolation(Set<ConstraintViolation<?>> violations) {
					canBeFired = true;
				}

				@Override
				public void onSuccess(Void response) {
					removeAllProxiesBound();
				}

				@Override
				public void onFailure(ServerFailure error) {
					removeAllProxiesBound();
				}
			};
			canBeFired = false;
			logger.info("Encolando transacción '{0}' en '{1}'...", this, queueName);
			rq.fireOrQueue(mainContext, receiver, null);
			logger.info("... transacción '{0}' encolada en '{1}'.", this, queueName);
		}
	}

	public final boolean canBeFired() {
		return this.canBeFired;
	}

	@Override
	public final boolean getAutoFire() {
		return false;
	}

	@Override
	public final F getDataFactory() {
		return dataFactory;
	}

	/**
	 * 
	 * Indica el inicio de una operación que debe ser tomada en cuenta para evitar el lanzamiento de la transacción mientras no finalice
	 * la operación.
	 */
	public final void pendingOpStart() {
		pendingOps++;
	}

	/**
	 * 
	 * Indica el fin de una operación que debe ser tomada en cuenta para evitar el lanzamiento de la transacción mientras no finalice la
	 * operación.
	 */
	public final void pendingOpEnd() {
		pendingOps--;
		// Unbalanced end calls can push the count below zero. For example, two ends with no start
		// give -1, and a later start only brings it back to 0, which does not defer firing.
		if (pendingOps <= 0) {
			if (pendingFire) {
				// Cleared before firing, so a deferred fire runs only once.
				pendingFire = false;
				logger.info("Operaciones pendientes terminadas. Lanzamos transacción...");
				fireTransaction();
			}
		}
	}

	@Override
	public String toString() {
		return Format.substitute("[{0}]{1}", this.transactionName, super.toString());
	}

	/**
	 * 
	 * Asocia proxy con esta transacción.
	 * 
	 */
	public final void bindProxy(BaseProxy proxy) {
		transactionMap.put(proxy, this);
	}

	/**
	 * 
	 * Elimina todas las referencias almacenadas en el mapa de transacciones, para esta transacción
	 */
	private void removeAllProxiesBound() {
		Set<Map.Entry<BaseProxy, Tx<D>>> es = transactionMap.entrySet();
		Iterator<Map.Entry<BaseProxy, Tx<D>>> it = es.iterator();
		while (it.hasNext()) {
			Map.Entry<BaseProxy, Tx<D>> et = it.next();
			// Matches only this instance's entries. Removing through the iterator avoids a
			// ConcurrentModificationException while walking the map.
			if (et.getValue().equals(RFTxRequestProvider.this)) {
				it.remove();
			}
		}
	}
}
