package org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal;

import com.google.gwt.core.client.Scheduler;
import com.google.web.bindery.requestfactory.shared.BaseProxy;
import com.google.web.bindery.requestfactory.shared.EntityProxy;
import com.google.web.bindery.requestfactory.shared.EntityProxyId;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.RequestFactory;
import com.google.web.bindery.requestfactory.shared.impl.SimpleEntityProxyId;

import java.util.Map;

import org.torrevio.commons.integration.dataaccess.dao.DaoOperationManager;
import org.torrevio.commons.integration.dataaccess.dao.EntityDao;
import org.torrevio.commons.integration.dataaccess.dao.IsDaoFactory;
import org.torrevio.commons.integration.dataaccess.dao.Subscriptor;

//@formatter:off
/**
 * <p>
 * Base de los EntityDao sobre requestfactory. La creación y edición de
 * instancias sólo se permite bajo una transacción
 * ({@link RFTxRequestProvider}), que queda ligada a cada proxy creado o
 * editado.
 * </p>
 */
//@formatter:on
public abstract class RFBaseEntityDao<P extends EntityProxy, R extends RequestContext, I, D extends IsDaoFactory, F extends RequestFactory>
        extends RFBaseDao<R, D, F> implements EntityDao<P, I, D> {

    /**
     * Puede ser null.
     */
    protected Subscriptor<P, I> subscriptor;

    public RFBaseEntityDao( RequestProvider<F> useProvider,  Map<String, RequestQueue> queueRequests) {
        super(useProvider, queueRequests);
    }

    /**
     * @see EntityDao#create(Class)
     */
    public final <O> O create(Class<O> type) {
        return createInternal(type);
    }

    @SuppressWarnings("unchecked")
    protected <O> O createInternal(Class<O> type) {
        // If assertions are disabled, a non-transactional provider fails at the cast below with a
        // ClassCastException instead.
        assert useProvider instanceof RFTxRequestProvider : "Sólo se puede crear una instancia bajo una transacción";
        RFTxRequestProvider<D, F> rfTx = (RFTxRequestProvider<D, F>) useProvider;
        R useThisContext = getRequest(rfTx);
        // This is an unchecked cast, so type must be a proxy interface for RequestContext.create
        // to accept it.
        Class<BaseProxy> classCast = (Class<BaseProxy>) type;
        BaseProxy created = useThisContext.create(classCast);
        // Ties the new proxy to this transaction.
        rfTx.bindProxy(created);
        return (O) created;
    }

    /**
     * <p>
     * Si no se pasa id, o el id es efímero (aún no persistido), la operación
     * entrega null al receptor sin consultar al servidor.
     * </p>
     * @see EntityDao#find(Object)
     */
    @SuppressWarnings("unchecked")
    public final DaoOperationManager<P> find(I id) {
        // A non-null id must be an RFBaseIdImpl, or this cast throws.
        EntityProxyId<P> entityProxyId = id != null ? (EntityProxyId<P>) ((RFBaseIdImpl) id).getEntityProxyId() : null;
        // An ephemeral id belongs to a proxy created on the client and not yet persisted, so the
        // server could not find it.
        boolean validEntityProxyId = entityProxyId != null && !((SimpleEntityProxyId<P>) entityProxyId).isEphemeral();
        // A missing or ephemeral id gets a wrapper with no request. On fire it hands null to its
        // receiver and never contacts the server.
        RFDaoOperationManagerWrapper<P> om = validEntityProxyId ? getRFOperationManagerWrapper(getDataFactory().find(
                entityProxyId)) : RFDaoOperationManagerWrapper.<P> getForSendingNullValues();
        return om;
    }

    /**
     * @see EntityDao#edit(EntityProxy)
     */
    @SuppressWarnings("unchecked")
    public P edit(P proxy) {
        assert useProvider instanceof RFTxRequestProvider : "Sólo se puede editar una instancia bajo una transacción";
        RFTxRequestProvider<D, F> rfTx = (RFTxRequestProvider<D, F>) useProvider;
        R useThisContext = getRequest(rfTx);
        // RequestFactory's edit returns an editable copy. That copy, not the argument, is the one
        // bound here and the one that must be changed.
        P editing = useThisContext.edit(proxy);
        rfTx.bindProxy(editing);
        return editing;
    }

    /**
     * Registra en la transacción, si la hay, el inicio de una operación
     * pendiente.
     */
    @SuppressWarnings("unchecked")
    protected void pendingOpStart() {
        // When the provider is not transactional, this does nothing.
        if (useProvider instanceof RFTxRequestProvider) ((RFTxRequestProvider<D, F>) useProvider).pendingOpStart();
    }

    protected void pendingOpEnd() {
        // The end is reported at the end of the current event loop turn, not immediately.
        scheduler.scheduleFinally(finallyPendingOpEnd);
    }

    /**
     * One command instance is reused by every pendingOpEnd call.
     */
    private Scheduler.ScheduledCommand finallyPendingOpEnd = new Scheduler.ScheduledCommand() {
        @SuppressWarnings("unchecked")
        @Override
        public void execute() {
            if (useProvider instanceof RFTxRequestProvider) ((RFTxRequestProvider<D, F>) useProvider).pendingOpEnd();
        }
    };
}
