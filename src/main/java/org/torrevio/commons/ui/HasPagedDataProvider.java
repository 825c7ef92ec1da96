package org.torrevio.commons.ui;

import org.torrevio.commons.model.dataprovider.PagedDataProvider;

/**
 * Holds the provider of the pages shown.
 */
public interface HasPagedDataProvider<T> {

	PagedDataProvider<T> getPagedDataProvider();

}
