/*
 * Gives access to a service factory of type S.
 */
package org.torrevio.commons.integration.service;

public interface ServiceManager<S extends IsServiceFactory> {

  S serviceFactory();

}
