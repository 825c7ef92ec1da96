/*
 * Adds the notes app's calls to the generic entity DAO. Each returns a DaoOperationManager that
 * callers complete with queue and to, and delete answers Void.
 */
package org.torrevio.commons.client.notes;

import java.util.List;

import org.torrevio.commons.integration.dataaccess.dao.DaoOperationManager;
import org.torrevio.commons.integration.dataaccess.dao.EntityDao;

/** The test app's entity DAO; its methods mirror NoteRequest's. */
public interface NoteDao extends EntityDao<NoteProxy, NoteId, NotesDaoFactory> {
	DaoOperationManager<NoteProxy> save(NoteProxy note);

	DaoOperationManager<Void> delete(NoteProxy note);

	DaoOperationManager<List<NoteProxy>> all();

	DaoOperationManager<Long> count();

	DaoOperationManager<NoteProxy> fail(String why);
}
