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

import org.torrevio.commons.integration.dataaccess.dao.IsDaoFactory;
import org.torrevio.commons.integration.dataaccess.dao.Tx;
import org.torrevio.commons.utils.Format;
import org.torrevio.commons.utils.FormatterLogger;

/**
 * Gathers RequestContexts into one transaction that is sent as a single request. Firing waits
 * while pending operations are open.
 */
public abstract class RFTxRequestProvider<D extends IsDaoFactory, F extends RequestFactory> implements Tx<D>, RequestProvider<F> {
    private static FormatterLogger logger = FormatterLogger.getLogger(RFTxRequestProvider.class);

    protected RequestContext mainContext;
    protected final F dataFactory;
    protected final String transactionName;
    protected final Map<String, RequestQueue> queueRequests;
    protected final Map<BaseProxy, Tx<D>> transactionMap;

    /**
     * Set to false when a fire starts. Only a constraint violation sets it back to true, so the
     * transaction can be corrected and fired again.
     */
    protected boolean canBeFired;
    private int pendingOps;
    private boolean pendingFire;

    public RFTxRequestProvider(F dataFactory, String transactionName, Map<String, RequestQueue> queueRequests, Map<BaseProxy, Tx<D>> transactionMap) {
        super();
        this.dataFactory = dataFactory;
        this.transactionName = transactionName;
        this.queueRequests = queueRequests;
        this.transactionMap = transactionMap;
        canBeFired = true;
        logger.info("Starting transaction '{0}'", this);
    }

    @Override
    public abstract D daoFactory();

    public final String getTransactionName() {
        return transactionName;
    }

    /**
     * The first context becomes the main one, and later contexts are appended to it, so one fire
     * sends them all. Returns the argument.
     */
    protected final <T extends RequestContext> T appendNewRequest(T request) {
        if (mainContext == null) {
            mainContext = request;
            logger.info("Estableciendo mainContext para la transacci\u00f3n '{0}': {1}", this, mainContext);
        }
        else {
            mainContext.append(request);
            logger.info("... a\u00f1adiendo context en la transacci\u00f3n '{0}': {1} (MainContext={2})", this, request, mainContext);
        }
        return request;
    }

    public final RequestContext getMainContext() {
        return mainContext;
    }

    @Override
    public final void fireTransaction() {
        // A fire requested during pending operations is remembered and done by the pendingOpEnd
        // that closes them.
        if (pendingOps > 0) {
            logger.info("Dejando transacci\u00f3n '{0}' en espera hasta que finalicen {1} operaciones pendientes...", this, pendingOps);
            pendingFire = true;
            return;
        }
        // With no context appended, firing does nothing.
        if (mainContext != null) {
            final RFDaoReceiver<Void> receiver = new RFDaoReceiver<Void>() {
                @Override
                public void success(Void response) {
                    super.success(response);
                    // After success or failure, the proxies bound to this transaction are
                    // released. After a constraint violation they stay bound.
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
                    canBeFired = true;
                }
            };
            logger.info("Lanzando transacci\u00f3n '{0}'...", this);
            canBeFired = false;
            mainContext.fire(receiver);
            logger.info("... transacci\u00f3n '{0}' lanzada.", this);
        }
    }

    @Override
    public final void fireOrQueueTransaction(final String queueName) {
        // One queue per name, created on first use and shared through queueRequests.
        if (mainContext != null) {
            RequestQueue rq = queueRequests.get(queueName);
            if (rq == null) {
                rq = new RequestQueue();
                queueRequests.put(queueName, rq);
            }
            Receiver<Void> receiver = new Receiver<Void>() {
                @Override
                public void onConstraintViolation(Set<ConstraintViolation<?>> violations) {
                    super.onConstraintViolation(violations);
                    canBeFired = true;
                }

                @Override
                public void onSuccess(Void response) {
                    removeAllProxiesBound();
                }

                @Override
                public void onFailure(ServerFailure error) {
                    super.onFailure(error);
                    removeAllProxiesBound();
                }
            };
            canBeFired = false;
            logger.info("Encolando transacci\u00f3n '{0}' en '{1}'...", this, queueName);
            rq.fireOrQueue(mainContext);
            logger.info("... transacci\u00f3n '{0}' encolada en '{1}'.", this, queueName);
        }
    }

    @Override
    public final boolean canBeFired() {
        return canBeFired;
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
     * Each start needs a matching pendingOpEnd. For example, two starts and one end leave a
     * deferred fire waiting.
     */
    final public void pendingOpStart() {
        pendingOps++;
    }

    final public void pendingOpEnd() {
        pendingOps--;
        // Fires once the count reaches zero, but only if a fireTransaction call was deferred.
        if (pendingOps <= 0 && pendingFire) {
            pendingFire = false;
            logger.info("Operaciones pendientes terminadas. Lanzamos transacci\u00f3n...");
            fireTransaction();
        }
    }

    @Override
    public String toString() {
        return Format.substitute("[{0}]{1}", transactionName, super.toString());
    }

    /**
     * A proxy maps to a single transaction, the last one that bound it.
     */
    public final void bindProxy(BaseProxy proxy) {
        transactionMap.put(proxy, this);
    }

    private void removeAllProxiesBound() {
        // Entries are removed through the iterator so the map can be changed while it is being
        // walked.
        Set<Map.Entry<BaseProxy, Tx<D>>> es = transactionMap.entrySet();
        for (Iterator<Map.Entry<BaseProxy, Tx<D>>> it = es.iterator(); it.hasNext();) {
            Map.Entry<BaseProxy, Tx<D>> et = it.next();
            if (et.getValue().equals(this)) {
                it.remove();
            }
        }

    }

}
