/*
 * Receives the outcome of a DAO call: a V on success, a ServerFailure or Throwable,
 * bean-validation constraint violations, or onEnd with a success flag.
 */
package org.torrevio.commons.integration.dataaccess.dao;

import java.util.Set;

import javax.validation.ConstraintViolation;

public interface DaoReceiver<V> {

  void success(V resultValue);

  void failure(ServerFailure failure);

  void failure(Throwable caught);

  void constraintViolation(Set<ConstraintViolation<?>> results);

  void onEnd(boolean success);

}
