package org.torrevio.commons.integration.service;

public interface Service {

  /**
   * Returns the service URL as a String.
   */
  String getUrlService();
}
