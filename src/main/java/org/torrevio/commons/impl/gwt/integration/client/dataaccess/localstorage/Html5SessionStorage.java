/*
 * Binds the Html5Storage base to the browser's sessionStorage. Every constructor except the one
 * taking a Storage handler fetches it through Storage.getSessionStorageIfSupported, optionally
 * adding a key prefix, a string converter or both. Callers can probe isSupported before
 * constructing.
 */
package org.torrevio.commons.impl.gwt.integration.client.dataaccess.localstorage;

import com.google.gwt.storage.client.Storage;

import org.torrevio.commons.integration.dataaccess.localstorage.IsLocalData;

public class Html5SessionStorage<L extends Enum<? extends IsLocalData>> extends
      Html5Storage<L> {

   public Html5SessionStorage() {
      // Handler is null where sessionStorage is unavailable. Check isSupported() first.
      super(Storage.getSessionStorageIfSupported());
   }

   /**
    * The null-handler caveat of the no-argument constructor applies equally to these prefix and
    * converter variants.
    */
   public Html5SessionStorage(String keyPrefix, LocalDataStringConverter<L> stringConverter) {
      super(Storage.getSessionStorageIfSupported(), keyPrefix, stringConverter);
   }

   public Html5SessionStorage(String keyPrefix) {
      super(Storage.getSessionStorageIfSupported(), keyPrefix);
   }

   public Html5SessionStorage(LocalDataStringConverter<L> stringConverter) {
      super(Storage.getSessionStorageIfSupported(), stringConverter);
   }

   /**
    * Uses the given handler as is instead of fetching sessionStorage.
    */
   public Html5SessionStorage(Storage storageHandler) {
      super(storageHandler);
   }

   public static boolean isSupported() {
      // As in Html5LocalStorage.isSupported, a browser that throws while probed is reported as
      // unsupported.
      try {
         return Storage.isSessionStorageSupported();
      } catch (Throwable e) {
         return false;
      }
   }
}
