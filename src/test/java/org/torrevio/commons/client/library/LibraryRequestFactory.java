/*
 * RequestFactory of the library app; libraryRequest gives a new LibraryRequest context.
 */
package org.torrevio.commons.client.library;

import com.google.web.bindery.requestfactory.shared.RequestFactory;

public interface LibraryRequestFactory extends RequestFactory {
	LibraryRequest libraryRequest();
}
