/*
 * Callback given the source, the entity id and which change occurred: persisted, updated or
 * deleted.
 */
package org.torrevio.commons.integration.dataaccess.dao;

public interface SubscriptionChangeHandler<I> {

  static enum ChangeType {
    PERSISTED, UPDATED, DELETED
  }

  void handleSubscription(Object source, I id, ChangeType changeType);

}
