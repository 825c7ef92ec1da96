/*
 * Declares the server calls that LibraryService mirrors by name and arguments. Here copy answers a
 * BookProxy, while LibraryService hands its result out as a Book.
 */
package org.torrevio.commons.client.library;

import java.util.List;

import org.torrevio.commons.client.library.proxy.BookProxy;

import com.google.web.bindery.requestfactory.shared.Request;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.ServiceName;

/** The test app's RequestContext, served by static methods of the server's LibraryServer. */
@ServiceName("org.torrevio.commons.server.library.LibraryServer")
public interface LibraryRequest extends RequestContext {
	Request<BookProxy> book(String title);

	Request<List<BookProxy>> books();

	Request<BookProxy> retitle(BookProxy book, String suffix);

	Request<String> fail(String why);

	Request<BookProxy> copy(String title);
}
