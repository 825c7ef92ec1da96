package org.torrevio.commons.japtsy.server.model.biz;

/**
 * Turns entity ids into the text that JAPTSY sends and back; the app implements it for the servlet.
 */
public interface EntityIdResolver {

	Object getEntityIdFromString(String idAsString);

	/**
	 * @return the id of the stored entity as text, unique among all the entities sent together.
	 */
	String getEntityIdAsString(Object entity);
}
