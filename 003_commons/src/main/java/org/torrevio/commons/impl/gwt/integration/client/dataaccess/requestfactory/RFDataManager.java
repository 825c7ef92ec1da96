package org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory;

import com.google.web.bindery.requestfactory.shared.BaseProxy;
import com.google.web.bindery.requestfactory.shared.RequestFactory;

import java.util.HashMap;
import java.util.Map;

import org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal.RFDaoTools;
import org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal.RequestQueue;
import org.torrevio.commons.integration.dataaccess.dao.DaoTools;
import org.torrevio.commons.integration.dataaccess.dao.DataManager;
import org.torrevio.commons.integration.dataaccess.dao.IsDaoFactory;
import org.torrevio.commons.integration.dataaccess.dao.Tx;

/**
 * Requestfactory implementation for dataAccess.
 */
public abstract class RFDataManager<D extends IsDaoFactory, F extends RequestFactory> implements DataManager<D> {

    /**
     * Named request queues. A name with no entry counts as having no pending requests.
     */
    protected final Map<String, RequestQueue> queueRequests = new HashMap<String, RequestQueue>();

    /**
     * Transacción a la que está ligado cada proxy.
     */
    protected final Map<BaseProxy, Tx<D>> bindedProxiesMap = new HashMap<BaseProxy, Tx<D>>();
    protected F dataFactory;
    private D noTxDaoFactory;

    /**
     * Establece el {@link RequestFactory} usado por los dao.
     * @param dataFactory
     */
    @SuppressWarnings("unchecked")
    public final void initialize( F dataFactory) {
        this.dataFactory = dataFactory;
    }

    public final boolean isInitialized() {
        // This stays false until initialize is given a non-null factory. Initialize does not
        // reject null.
        return dataFactory != null;
    }

    public abstract Tx<D> openTransaction(String txName);

    /**
     * @see DataManager#daoFactory()
     */
    public final D daoFactory() {
        // The non-transactional dao factory is built on the first call and the same instance is
        // returned after that.
        if (noTxDaoFactory == null) {
            noTxDaoFactory = newNonTransactionalDaoFactory();
        }
        return noTxDaoFactory;
    }

    protected abstract D newNonTransactionalDaoFactory();

    public final F getDataFactory() {
        return dataFactory;
    }

    public final boolean hasQueuePendingRequests(final String queueName) {
        RequestQueue rq = queueRequests.get(queueName);
        // A queue name that was never used gives false rather than failing.
        if (rq != null) return rq.hasPendingRequests();
        return false;
    }

    public final <P> Tx<D> getTransactionOwner(P dataObject) {
        // Returns null when the proxy was never bound to a transaction. The lookup uses the
        // proxy's own equals and hashCode.
        return bindedProxiesMap.get(dataObject);
    }

    public DaoTools daoTools() {
        return RFDaoTools.get();
    }
}
