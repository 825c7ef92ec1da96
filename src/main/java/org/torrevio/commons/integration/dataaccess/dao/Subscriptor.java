/*
 * Hands out change binders, either for all entities of T or for one given entity.
 */
package org.torrevio.commons.integration.dataaccess.dao;

public interface Subscriptor<T, I> {

  public SubscriptionChangesBinder<T, I> subscribeChanges();

  public SubscriptionChangesBinder<T, I> subscribeChanges(T entity);

}
