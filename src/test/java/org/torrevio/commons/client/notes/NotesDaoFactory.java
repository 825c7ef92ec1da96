/*
 * Factory of data access objects whose one member returns the note DAO.
 */
package org.torrevio.commons.client.notes;

import org.torrevio.commons.integration.dataaccess.dao.IsDaoFactory;

public interface NotesDaoFactory extends IsDaoFactory {
	NoteDao noteDao();
}
