/*
 * Stores enum-keyed values in a GWT Storage area such as localStorage or sessionStorage. Keys are
 * built from the optional prefix plus the enum constant's name. Values are stringified by the
 * optional LocalDataStringConverter or by toString(), and storing null removes the item. The
 * Storage handle is fixed at construction, while the prefix and converter can be swapped later
 * through their setters, which affects only subsequent reads and writes.
 */
package org.torrevio.commons.impl.gwt.integration.client.dataaccess.localstorage;

import com.google.gwt.storage.client.Storage;

import org.torrevio.commons.integration.dataaccess.localstorage.IsLocalData;
import org.torrevio.commons.integration.dataaccess.localstorage.LocalClientStorage;

public class Html5Storage<L extends Enum<? extends IsLocalData>> implements LocalClientStorage<L>,
      GwtStorageSystem {

   /**
    * Every set and get dereferences this handle, so it must be non-null by the first such call.
    */
   private final Storage storageHandler;
   private LocalDataStringConverter<L> stringConverter;
   private String keyPrefix;

   public Html5Storage(Storage storageHandler) {
      this.storageHandler = storageHandler;
   }

   public Html5Storage(Storage storageHandler, String keyPrefix) {
      this(storageHandler);
      setKeyPrefix(keyPrefix);
   }

   public Html5Storage(Storage storageHandler, LocalDataStringConverter<L> stringConverter) {
      this(storageHandler);
      setStringConverter(stringConverter);
   }

   public Html5Storage(Storage storageHandler, String keyPrefix,
         LocalDataStringConverter<L> stringConverter) {
      this(storageHandler);
      setKeyPrefix(keyPrefix);
      setStringConverter(stringConverter);
   }

   @Override
   public void set(L key, Object value) {
      assert key != null : "Key must not be null";

      // Same naming as in get: prefix "ui." and key LANG map to the item "ui.LANG".
      String keyString = getKeyPrefix() != null ? getKeyPrefix() + key.name() : key.name();

      if (value != null) {
         String valueString = getStringConverter() != null ? getStringConverter().toString(key, value)
               : value.toString();

         storageHandler.setItem(keyString, valueString);
      } else {
         // Null means delete, so a get afterwards receives null from getItem.
         storageHandler.removeItem(keyString);
      }
   }

   public Storage getStorageHandler() {
      return storageHandler;
   }

   @Override
   public Object get(L key) {
      assert key != null : "Key must not be null";

      String keyString = (keyPrefix != null ? keyPrefix : "") + key.name();
      // getItem yields null for a missing key, and the converter receives that null as well.
      String valueString = storageHandler.getItem(keyString);
      if (stringConverter != null) {
         return stringConverter.fromString(key, valueString);
      } else {
         return valueString;
      }
   }

   public LocalDataStringConverter<L> getStringConverter() {
      return stringConverter;
   }

   public void setStringConverter(LocalDataStringConverter<L> stringConverter) {
      this.stringConverter = stringConverter;
   }

   public String getKeyPrefix() {
      return keyPrefix;
   }

   public void setKeyPrefix(String keyPrefix) {
      this.keyPrefix = keyPrefix;
   }

   @Override
   public Object getGwtStorageSystem() {
      return storageHandler;
   }
}
