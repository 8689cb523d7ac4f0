/*
 * Carries a preview key pair with its creation time. NotificationSync hashes publicRaw into a key
 * id and uses privatePkcs8 for ECDH. The constructor stores the arrays as passed, without copying.
 */
package app.audio;

import java.util.Arrays;

public final class StoredKeyPair {
    // PKCS#8 DER for the private half, the raw public key for the public half.
    public final byte[] privatePkcs8;
    public final byte[] publicRaw;
    public final long createdAt;

    public StoredKeyPair(byte[] privatePkcs8, byte[] publicRaw, long createdAt) {
        this.privatePkcs8 = privatePkcs8;
        this.publicRaw = publicRaw;
        this.createdAt = createdAt;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof StoredKeyPair)) return false;
        StoredKeyPair o = (StoredKeyPair) other;
        // Arrays.equals compares contents, so two pairs loaded separately from the same stored
        // bytes compare equal, which == on the arrays would not give.
        return Arrays.equals(privatePkcs8, o.privatePkcs8)
            && Arrays.equals(publicRaw, o.publicRaw)
            && createdAt == o.createdAt;
    }

    @Override
    public final int hashCode() {
        // Arrays.hashCode keeps hashing consistent with the content-based equals.
        int result = Arrays.hashCode(privatePkcs8);
        result = 31 * result + Arrays.hashCode(publicRaw);
        return 31 * result + Long.hashCode(createdAt);
    }

    @Override
    public final String toString() {
        return "Stored(privatePkcs8="
            + Arrays.toString(privatePkcs8)
            + ", publicRaw="
            + Arrays.toString(publicRaw)
            + ", createdAt="
            + createdAt
            + ")";
    }
}
