/*
 * Specializes Html5Storage to the browser's localStorage, obtained through
 * Storage.getLocalStorageIfSupported(), which yields null where localStorage is unavailable.
 * isSupported() lets callers check this before constructing an instance.
 */
package org.torrevio.commons.impl.gwt.integration.client.dataaccess.localstorage;

import com.google.gwt.storage.client.Storage;

import org.torrevio.commons.integration.dataaccess.localstorage.IsLocalData;
import org.torrevio.commons.utils.FormatterLogger;

public class Html5LocalStorage<L extends Enum<? extends IsLocalData>> extends Html5Storage<L> {

   private static FormatterLogger logger = FormatterLogger.getLogger(Html5LocalStorage.class);

   public Html5LocalStorage() {
      super(Storage.getLocalStorageIfSupported());
   }

   public Html5LocalStorage(String keyPrefix, LocalDataStringConverter<L> stringConverter) {
      super(Storage.getLocalStorageIfSupported(), keyPrefix, stringConverter);
   }

   public Html5LocalStorage(String keyPrefix) {
      super(Storage.getLocalStorageIfSupported(), keyPrefix);
   }

   public Html5LocalStorage(LocalDataStringConverter<L> stringConverter) {
      super(Storage.getLocalStorageIfSupported(), stringConverter);
   }

   /**
    * Accepts any Storage handle, such as session storage, while keeping the localStorage-named
    * type.
    */
   public Html5LocalStorage(Storage storageHandler) {
      super(storageHandler);
   }

   public static boolean isSupported() {
      // Probing storage can throw in some browsers, so any Throwable is logged as a warning and
      // reported as unsupported.
      try {
         return Storage.isLocalStorageSupported();
      } catch (Throwable e) {
         logger.warn(e, "Could not determine if storage is supported. Browser exception");
         return false;
      }
   }
}
