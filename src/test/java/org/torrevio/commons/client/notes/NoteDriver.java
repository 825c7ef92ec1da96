/*
 * Editor driver type binding NoteProxy to NoteEditor; NoteForm creates it through GWT.create.
 */
package org.torrevio.commons.client.notes;

import com.google.web.bindery.requestfactory.gwt.client.RequestFactoryEditorDriver;

public interface NoteDriver extends RequestFactoryEditorDriver<NoteProxy, NoteEditor> {
}
