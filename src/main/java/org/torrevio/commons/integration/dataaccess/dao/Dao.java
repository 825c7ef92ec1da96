package org.torrevio.commons.integration.dataaccess.dao;

/**
 * DAO that marks an object as a DAO. It must specify if t DaoFactory that will use.
 * 
 */
public interface Dao<D extends IsDaoFactory> {

  /**
   * Gives a transaction typed to this DAO's factory D.
   */
  Tx<D> usingTransaction();

}
