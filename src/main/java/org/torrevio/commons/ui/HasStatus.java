/*
 * Holds a status whose values come from the enum type T.
 */
package org.torrevio.commons.ui;

public interface HasStatus<T extends Enum<T>> {

  void setStatus(T status);

  T getStatus();

}
