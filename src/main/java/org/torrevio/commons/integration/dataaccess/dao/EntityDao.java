package org.torrevio.commons.integration.dataaccess.dao;

/**
 * 
 * DAO for an T object type
 * 
 * 
 * @param <I>
 *            Id type of that entity
 */
public interface EntityDao<T, I, D extends IsDaoFactory> extends Dao<D> {

  /**
   * Takes Object rather than T, so any object can be passed to read its id of type I.
   */
  public I getId(Object object);

  public DaoOperationManager<T> find(I id);

  public T create();

  public T edit(T newEntity);

  public <O> O create(Class<O> clazz);

  Subscriptor<T, I> subscriptor();

}
