/*
 * Service result callback whose subclasses must implement onSuccess.
 */
package org.torrevio.commons.integration.service;

import org.torrevio.commons.flowcontrol.common.Callback;

public abstract class ServiceCallback<S> implements Callback<S, Throwable> {

  @Override
  public abstract void onSuccess(S result);

  /**
   * Empty by default, so a failure is dropped unless a subclass overrides this.
   */
  @Override
  public void onFailure(Throwable caught) {

  }

}
