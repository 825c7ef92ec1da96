/*
 * Chainable setup for a DAO request with a result of type T: to, with, queue and performing each
 * return a DaoOperationManager<T>, so all four can be set in one expression.
 */
package org.torrevio.commons.integration.dataaccess.dao;

import org.torrevio.commons.flowcontrol.common.Receiver;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManagerTrigger;
import org.torrevio.commons.integration.common.RequestManager;

/**
 * Dao manager API
 * 
 */
public interface DaoOperationManager<T> extends RequestManager<T> {

  DaoOperationManager<T> to(Receiver<T> receiver);

  DaoOperationManager<T> with(String... names);

  DaoOperationManager<T> queue(String queue);

  <O extends Enum<? extends IsOperation>> DaoOperationManager<T> performing(O operationName,
      OperationManagerTrigger<O> trigger);

}
