/*
 * Base DataManager over a GWT RequestFactory that subclasses extend with transaction and DAO
 * creation. initialize() must supply the factory before getDataFactory() or anything built on it
 * is used; isInitialized() only checks that the factory is non-null. The non-transactional DAO
 * factory is built lazily on the first daoFactory() call and reused afterwards.
 */
package org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory;

import com.google.web.bindery.requestfactory.shared.BaseProxy;
import com.google.web.bindery.requestfactory.shared.RequestFactory;

import java.util.HashMap;
import java.util.Map;

import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.RequestQueue;
import org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal.RFDaoTools;
import org.torrevio.commons.integration.dataaccess.dao.DaoTools;
import org.torrevio.commons.integration.dataaccess.dao.DataManager;
import org.torrevio.commons.integration.dataaccess.dao.IsDaoFactory;
import org.torrevio.commons.integration.dataaccess.dao.Tx;

/**
 * 
 * @param <D>
 *           Fachada de los dao que podemos conseguir a partir de esta factoria
 * @param <F>
 *           Request factory external interface
 */
public abstract class RFDataManager<D extends IsDaoFactory, F extends RequestFactory> implements
      DataManager<D> {

   /**
    * Named request queues. This class only reads the map, and an unknown name counts as having
    * nothing pending.
    */
   protected final Map<String, RequestQueue> queueRequests = new HashMap<String, RequestQueue>();
   /**
    * Links each proxy to the transaction that bound it; getTransactionOwner returns null for a
    * proxy with no entry.
    */
   protected final Map<BaseProxy, Tx<D>> bindedProxiesMap = new HashMap<BaseProxy, Tx<D>>();

   protected F dataFactory;
   private D noTxDaoFactory;

   public final void initialize(F dataFactory) {
      this.dataFactory = dataFactory;
   }

   public final boolean isInitialized() {
      return dataFactory != null;
   }

   @Override
   public abstract Tx<D> openTransaction(String name);

   @Override
   public final D daoFactory() {
      // Created on the first call and cached, so every caller shares one instance.
      if (noTxDaoFactory == null) {
         noTxDaoFactory = newNonTransactionalDaoFactory();
      }

      return noTxDaoFactory;
   }

   protected abstract D newNonTransactionalDaoFactory();

   public final F getDataFactory() {
      return dataFactory;
   }

   public final boolean hasQueuePendingRequests(String queueName) {
      RequestQueue rq = queueRequests.get(queueName);
      if (rq != null) {
         return rq.hasPendingRequests();
      } else {
         return false;
      }
   }

   @Override
   public final <P> Tx<D> getTransactionOwner(P dataObject) {
      return bindedProxiesMap.get(dataObject);
   }

   @Override
   public DaoTools daoTools() {
      return RFDaoTools.get();
   }
}
