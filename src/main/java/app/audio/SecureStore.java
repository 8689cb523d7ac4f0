/*
 * Stores string secrets in SharedPreferences, encrypted with AES-GCM under the key from KeyHolder,
 * one entry per service and account pair. getInstance lazily creates one shared store with
 * double-checked locking. put encrypts and writes, get decrypts, and remove deletes, each
 * addressing the entry through buildKey.
 */
package app.audio;

import android.content.Context;
import android.content.SharedPreferences;

import crypto.KeyHolder;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;

import sync.StoreLock;

public final class SecureStore {
   public final PrefsHolder prefs;
   public final KeyHolder keyHolder;
   /**
    * volatile lets the unlocked first read in getInstance see a fully built store.
    */
   public static volatile SecureStore instance;
   public static final StoreLock lock = new StoreLock();


   public SecureStore(PrefsHolder prefs, KeyHolder keyHolder) {
      super();
      this.prefs = prefs;
      this.keyHolder = keyHolder;
   }

   /**
    * Only the first call's Context is used; later calls return the same store whatever they pass.
    */
   public static SecureStore getInstance(Context ctx) {
      SecureStore store = instance;
      if (store == null) {
         synchronized (lock) {
            store = instance;
            if (store == null) {
               store = new SecureStore(new PrefsHolder(ctx), new KeyHolder());
               instance = store;
            }
         }
      }
      return store;
   }

   // The service length prefix keeps keys unambiguous when names contain the separators.
   public static String buildKey(String service, String account) {
      // Example: service mail and account a|b give 4:mail|a|b, while service mail|a and account b
      // give 6:mail|a|b.
      return service.length() + ":" + service + "|" + account;
   }

   // Stored values are Base64 of the 12-byte GCM IV followed by the ciphertext.
   public final String get(String service, String account) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      String key = buildKey(service, account);
      SharedPreferences preferences = this.prefs.preferences;
      String stored = preferences.getString(key, null);
      if (stored == null) {
         return null;
      } else {
         // A tampered value or a different key fails the GCM tag check in doFinal, which throws
         // instead of returning text.
         byte[] data = Base64.getDecoder().decode(stored);
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         // A 128-bit authentication tag.
         cipher.init(Cipher.DECRYPT_MODE, this.keyHolder.key, new GCMParameterSpec(128, Arrays.copyOfRange(data, 0, 12)));
         // Decrypts from offset 12 to the end; the tag sits at the end of the ciphertext.
         byte[] plain = cipher.doFinal(data, 12, data.length - 12);
         Charset charset = Charsets.UTF_8;
         return new String(plain, charset);
      }
   }

   public final void put(String service, String account, String value) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      String key = buildKey(service, account);
      Base64.Encoder encoder = Base64.getEncoder();
      byte[] bytes = value.getBytes(Charsets.UTF_8);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is supplied, so the provider generates a fresh one on each
      // call; it is read back just below.
      cipher.init(Cipher.ENCRYPT_MODE, this.keyHolder.key);
      byte[] iv = cipher.getIV();
      byte[] encrypted = cipher.doFinal(bytes);
      // IV first, then the ciphertext with its tag, matching the layout get reads.
      String encoded = encoder.encodeToString(ArraysKt.plus(iv, encrypted));
      // commit writes synchronously before put returns.
      this.prefs.preferences.edit().putString(key, encoded).commit();
   }

   public final void remove(String service, String account) {
      String key = buildKey(service, account);
      // Removing an absent entry changes nothing.
      this.prefs.preferences.edit().remove(key).commit();
   }
}
