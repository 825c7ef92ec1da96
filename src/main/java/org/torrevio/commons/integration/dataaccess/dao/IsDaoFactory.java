package org.torrevio.commons.integration.dataaccess.dao;

/**
 * Interface to register all DAOs.
 * <ul>
 * <li>It must be extended by application created DaoFactory.</li>
 * <li>Declare all DAOs the application needs.</li>
 * </ul>
 */
public interface IsDaoFactory {

}
