package org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal;

import com.google.gwt.core.client.Scheduler;
import com.google.web.bindery.requestfactory.shared.Request;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.RequestFactory;

import java.util.Map;

import org.torrevio.commons.integration.dataaccess.dao.Dao;
import org.torrevio.commons.integration.dataaccess.dao.IsDaoFactory;
import org.torrevio.commons.integration.dataaccess.dao.Tx;

/**
 * Base of the daos. It holds the request provider, which decides auto-fire and transaction use,
 * and the queue map that is passed to each operation.
 */
public abstract class RFBaseDao<R extends RequestContext, D extends IsDaoFactory, F extends RequestFactory> implements
        Dao<D> {

    protected final Map<String, RequestQueue> queueRequests;

    protected final RequestProvider<F> useProvider;
    protected final Scheduler scheduler;

    /**
     * Subclasses pick which RequestContext the given provider supplies for this dao.
     */
    public abstract R getRequest( RequestProvider<F> from);
    
    public RFBaseDao( RequestProvider<F> useProvider,  Map<String, RequestQueue> queueRequests) {
        this.useProvider = useProvider;
        this.queueRequests = queueRequests;
        // The scheduler is taken once, at construction, and is shared by every operation of this
        // dao.
        scheduler = Scheduler.get();
    }

    public final F getDataFactory() {
        return useProvider.getDataFactory();
    }

    /**
     * <p>
     * Crea el wrapper de la operación. Si el proveedor es auto-fire, el fire
     * se hace mediante scheduleFinally, de modo que antes se pueda configurar
     * la operación (to, with, queue...).
     * </p>
     */
    protected final <T> RFDaoOperationManagerWrapper<T> getRFOperationManagerWrapper(final Request<T> req) {
        final boolean autoFire = useProvider.getAutoFire();
        final RFDaoOperationManagerWrapper<T> rfOp = new RFDaoOperationManagerWrapper<T>(req, queueRequests);
        // With auto-fire off, nothing is scheduled here and the caller must call fire on the
        // wrapper.
        if (autoFire) scheduler.scheduleFinally(new Scheduler.ScheduledCommand() {
            public void execute() {
                rfOp.fire();
            }
        });
        return rfOp;
    }

    public final RequestProvider<F> getUseProvider() {
        return useProvider;
    }

    @SuppressWarnings("unchecked")
    public final Tx<D> usingTransaction() {
        // Returns null when the dao is not working under a transaction provider.
        return (RFTxRequestProvider<D, F>) (useProvider instanceof RFTxRequestProvider ? useProvider : null);
    }
}
