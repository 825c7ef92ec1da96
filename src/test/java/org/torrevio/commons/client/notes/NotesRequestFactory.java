/*
 * RequestFactory whose one member returns a note request context.
 */
package org.torrevio.commons.client.notes;

import com.google.web.bindery.requestfactory.shared.RequestFactory;

public interface NotesRequestFactory extends RequestFactory {
	NoteRequest noteRequest();
}
