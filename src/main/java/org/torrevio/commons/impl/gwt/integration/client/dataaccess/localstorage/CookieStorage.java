/*
 * Persists enum-keyed values in browser cookies through GWT's static Cookies API. Each key becomes
 * the optional prefix followed by the enum constant's name. Each value is turned into a string by
 * the configured LocalDataStringConverter, or by toString() when there is none. Writing null
 * deletes the cookie instead of storing it, and every write uses the instance's current expiry
 * date. Reads pass the raw cookie string, which may be null, back through the converter.
 */
package org.torrevio.commons.impl.gwt.integration.client.dataaccess.localstorage;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.Cookies;

import java.util.Date;

import org.torrevio.commons.integration.dataaccess.localstorage.IsLocalData;
import org.torrevio.commons.integration.dataaccess.localstorage.LocalClientStorage;

public class CookieStorage<L extends Enum<? extends IsLocalData>> implements LocalClientStorage<L>,
      GwtStorageSystem {

   /**
    * Parsed once when the class loads, using the yyyy-MM-dd pattern; instances keep it as their
    * expiry until setCookieExpiryDate replaces it.
    */
   public static Date DEFAULT_COOKIE_EXPIRY_DATE = DateTimeFormat.getFormat("yyyy-MM-dd")
         .parse("2100-01-01");

   private Date cookieExpiryDate = DEFAULT_COOKIE_EXPIRY_DATE;
   private String cookiePrefix;
   private LocalDataStringConverter<L> stringConverter;

   public CookieStorage() {
   }

   public CookieStorage(String cookiePrefix) {
      setCookiePrefix(cookiePrefix);
   }

   public CookieStorage(LocalDataStringConverter<L> stringConverter) {
      setStringConverter(stringConverter);
   }

   public CookieStorage(String cookiePrefix, Date cookieExpiryDate) {
      setCookiePrefix(cookiePrefix);
      setCookieExpiryDate(cookieExpiryDate);
   }

   public CookieStorage(LocalDataStringConverter<L> stringConverter, Date cookieExpiryDate) {
      setStringConverter(stringConverter);
      setCookieExpiryDate(cookieExpiryDate);
   }

   public CookieStorage(String cookiePrefix, LocalDataStringConverter<L> stringConverter) {
      setCookiePrefix(cookiePrefix);
      setStringConverter(stringConverter);
   }

   public CookieStorage(String cookiePrefix, LocalDataStringConverter<L> stringConverter,
         Date cookieExpiryDate) {
      setCookiePrefix(cookiePrefix);
      setStringConverter(stringConverter);
      setCookieExpiryDate(cookieExpiryDate);
   }

   @Override
   public void set(L key, Object value) {
      assert key != null : "Key must not be null";

      // A null prefix counts as empty, so prefix "app." and key THEME give the cookie name
      // "app.THEME", while no prefix gives "THEME".
      String keyString = (cookiePrefix != null ? cookiePrefix : "") + key.name();

      if (value != null) {
         String valueString = getStringConverter() != null ? getStringConverter().toString(key, value)
               : value.toString();

         Cookies.setCookie(keyString, valueString, cookieExpiryDate);
      } else {
         // A null value deletes the cookie, so a later get finds no cookie under this name.
         Cookies.removeCookie(keyString);
      }
   }

   @Override
   public Object get(L key) {
      assert key != null : "Key must not be null";

      String keyString = (cookiePrefix != null ? cookiePrefix : "") + key.name();
      // GWT returns null for an absent cookie, and that null still reaches the converter below.
      String valueString = Cookies.getCookie(keyString);
      if (stringConverter != null) {
         return stringConverter.fromString(key, valueString);
      } else {
         return valueString;
      }
   }

   public String getCookiePrefix() {
      return cookiePrefix;
   }

   public void setCookiePrefix(String cookiePrefix) {
      this.cookiePrefix = cookiePrefix;
   }

   public Date getCookieExpiryDate() {
      return cookieExpiryDate;
   }

   public void setCookieExpiryDate(Date cookieExpiryDate) {
      this.cookieExpiryDate = cookieExpiryDate;
   }

   public LocalDataStringConverter<L> getStringConverter() {
      return stringConverter;
   }

   public void setStringConverter(LocalDataStringConverter<L> stringConverter) {
      this.stringConverter = stringConverter;
   }

   @Override
   public Object getGwtStorageSystem() {
      // Returns the Cookies class object, because GWT's cookie access is made of static methods
      // with no instance to hand out.
      return Cookies.class;
   }
}
