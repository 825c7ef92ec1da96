/*
 * Helper contract taking two objects of one type and answering with a boolean.
 */
package org.torrevio.commons.integration.dataaccess.dao;

public interface DaoTools {

  public <O> boolean equalEachOther(O oldEntity, O entity);

}
