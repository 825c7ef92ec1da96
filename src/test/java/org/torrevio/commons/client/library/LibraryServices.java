/*
 * Service factory of the library app, giving its LibraryService.
 */
package org.torrevio.commons.client.library;

import org.torrevio.commons.integration.service.IsServiceFactory;

public interface LibraryServices extends IsServiceFactory {
	LibraryService libraryService();
}
