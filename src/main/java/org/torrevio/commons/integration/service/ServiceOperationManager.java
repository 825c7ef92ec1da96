/*
 * Chainable setup for a service call returning T: to sets the callback and performing names an
 * operation with its trigger, each returning a ServiceOperationManager<T>.
 */
package org.torrevio.commons.integration.service;

import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManagerTrigger;

public interface ServiceOperationManager<T> {

  ServiceOperationManager<T> to(ServiceCallback<T> callback);

  <O extends Enum<? extends IsOperation>> ServiceOperationManager<T> performing(
      O operationName, OperationManagerTrigger<O> trigger);

}
