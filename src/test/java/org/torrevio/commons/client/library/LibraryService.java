/*
 * Mirrors LibraryRequest method for method. Each method returns a RequestManager that callers
 * complete with with, queue and to, and copy comes back as a Book.
 */
package org.torrevio.commons.client.library;

import java.util.List;

import org.torrevio.commons.client.library.proxy.BookProxy;
import org.torrevio.commons.integration.common.RequestManager;
import org.torrevio.commons.integration.service.Service;

/** The test app's service over RequestFactory. */
public interface LibraryService extends Service {
	RequestManager<BookProxy> book(String title);

	RequestManager<List<BookProxy>> books();

	RequestManager<BookProxy> retitle(BookProxy book, String suffix);

	RequestManager<String> fail(String why);

	RequestManager<Book> copy(String title);
}
