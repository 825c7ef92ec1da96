/*
 * Narrows the adapter to collection data, serving the given collection unchanged on each fetch.
 */
package org.torrevio.commons.model.dataprovider;

import java.util.Collection;

public class CollectionDataProvider<T extends Collection<?>> extends DataProviderAdapter<T> {

    public CollectionDataProvider(T data){
        super(data);
    }
}
