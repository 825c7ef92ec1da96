package org.torrevio.commons.client.notes;

import org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.RFDataManager;
import org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.RFMapping;

/** The test app's data manager, created with GWT.create. */
@RFMapping(entityDaos = @RFMapping.EntityDao(entityDao = NoteDao.class, request = NoteRequest.class, proxy = NoteProxy.class, id = NoteId.class))
public abstract class NotesDataManager extends RFDataManager<NotesDaoFactory, NotesRequestFactory> {
}
