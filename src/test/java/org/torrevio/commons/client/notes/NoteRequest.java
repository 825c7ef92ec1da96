/*
 * RequestFactory context whose calls go to the named server note service, found through the named
 * locator. Each method only builds a Request, which is sent when the context is fired.
 */
package org.torrevio.commons.client.notes;

import java.util.List;

import com.google.web.bindery.requestfactory.shared.Request;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.ServiceName;

@ServiceName(value = "org.torrevio.commons.server.notes.NoteService", locator = "org.torrevio.commons.server.notes.NoteServiceLocator")
public interface NoteRequest extends RequestContext {
	Request<NoteProxy> save(NoteProxy note);

	Request<Void> delete(NoteProxy note);

	Request<List<NoteProxy>> all();

	Request<Long> count();

	Request<NoteProxy> fail(String why);
}
