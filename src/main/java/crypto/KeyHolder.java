package crypto;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

// Holds the AES-256 GCM key of the secure store, kept in AndroidKeyStore under one alias and made
// there the first time it is missing.
public final class KeyHolder {
    public final SecretKey key;

    public KeyHolder() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey existing = (SecretKey) keyStore.getKey("dissent-secure-store", null);
            if (existing == null) {
                KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                generator.init(
                    new KeyGenParameterSpec.Builder("dissent-secure-store", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build()
                );
                existing = generator.generateKey();
            }
            this.key = existing;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("no secure store key", e);
        }
    }
}
