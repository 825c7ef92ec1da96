package org.torrevio.commons.integration.dataaccess.dao;

import java.util.List;

import org.torrevio.commons.flowcontrol.common.BindRegistration;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManagerTrigger;

/**
 * Interface defines the way to register oprations and configurations before we subscribe to some
 * subscription change
 * 
 * 
 * @param <T>
 *            The entities T
 * @param <I>
 *            The type of the IdentifiableEntity
 */
public interface SubscriptionChangesBinder<T, I> {

  /**
   * Handles entities being persisted, updated or deleted perfoming acts in the handler
   * 
   * @return BindRegistration in case we want to unbind whenever it's possible to unbind in
   *         Callback class
   */
  public BindRegistration bindChanges(SubscriptionChangeHandler<I> handler);

  /**
   * Same as bindChanges, but it unbinds itself whenever the changes are processed the first time
   * 
   * @return BindRegistration in case we want to unbind prematurely
   */
  public BindRegistration bindChangesOnce(SubscriptionChangeHandler<I> handler);

  /**
   * Entities are added, updated or deleted as they are created/modified/deleted by other clients
   */
  public BindRegistration updateList(List<T> list, String... mandatoryOrBlackList);

  /**
   * Entities are added, updated or deleted as they are created/modified/deleted by other clients.
   * This listener is only fired once
   */
  public BindRegistration updateListOnce(List<T> list, String... mandatoryOrBlackList);

  /**
   * Variant of updateList that also takes an operation name and its OperationManagerTrigger, in
   * the same form as DaoOperationManager.performing. mandatoryOrBlackList has the same role as in
   * the plain overload.
   */
  public <O extends Enum<? extends IsOperation>> BindRegistration updateList(
      O operationTriggerName, OperationManagerTrigger<O> trigger, List<T> list,
      String... mandatoryOrBlackList);

  /**
   * Fire-once counterpart of the operation-aware updateList, mirroring updateListOnce. The
   * returned registration allows unbinding before the first change arrives.
   */
  public <O extends Enum<? extends IsOperation>> BindRegistration updateListOnce(
      O operationTriggerName, OperationManagerTrigger<O> trigger, List<T> list,
      String... mandatoryOrBlackList);
}
