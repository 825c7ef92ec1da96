/*
 * Data-access entry point for a factory type D: opens named Tx<D> transactions, exposes the
 * factory and DaoTools, and reports pending requests per queue.
 */
package org.torrevio.commons.integration.dataaccess.dao;

public interface DataManager<D extends IsDaoFactory> {

  Tx<D> openTransaction(String transactionName);

  D daoFactory();

  boolean hasQueuePendingRequests(String queue);

  <P> Tx<D> getTransactionOwner(P tx);

  public DaoTools daoTools();

}
