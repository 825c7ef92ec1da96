package org.torrevio.commons.integration.dataaccess.dao;

/**
 * A transaction that gives access to the DAO factory used for business logic
 * 
 * @param <D>
 *            The DAO factory type
 */
public interface Tx<D extends IsDaoFactory> {

  D daoFactory();

  /** Fires the operations that are on Tx */
  void fireTransaction();

  /**
   * Takes a queue name, the same kind checked by DataManager.hasQueuePendingRequests.
   */
  void fireOrQueueTransaction(String queue);

  /** Checks there are operations in Tx */
  boolean canBeFired();

}
