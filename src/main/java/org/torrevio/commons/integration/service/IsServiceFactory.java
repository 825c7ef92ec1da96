package org.torrevio.commons.integration.service;

/**
 * A factory that gives access to any type of disposable Services that won't be stored
 * 
 * 
 */
public interface IsServiceFactory {

}
