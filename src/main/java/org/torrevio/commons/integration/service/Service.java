package org.torrevio.commons.integration.service;

public interface Service {

  /**
   * Returns the service URL as a String.
   */
  String getUrlService();

  /**
   * Returns a new manager of the objects this service uses.
   */
  ServiceObjectManager newObjectManager();
}
