/*
 * Creates P-256 key pairs and stores them as Base64 in SecureStore under "dissent-preview", in
 * three fields: private, public and created. It can read the pair back, turn a 65-byte
 * uncompressed public point back into an ECPublicKey, and export the public half with its
 * timestamp for JS.
 */
package app.audio

import android.content.Context
import android.util.Log
import app.tauri.plugin.JSObject
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64

/**
 * Creation, storage and decoding of preview key pairs.
 */
internal object PreviewKeys {
    @JvmField
    val HKDF_INFO = "dissent-preview-v1".toByteArray(Charsets.UTF_8)

    /**
     * Generate + store a fresh preview keypair, overwriting any stored one.
     */
    @JvmStatic
    fun generatePreviewKey(ctx: Context): StoredKeyPair {
        val createdAt = System.currentTimeMillis()
        val keyGen = KeyPairGenerator.getInstance("EC")
        keyGen.initialize(ECGenParameterSpec("secp256r1"))
        val keyPair = keyGen.generateKeyPair()

        // This is the private key's standard encoded form, not the raw scalar.
        val privateRaw = keyPair.private.encoded
        val pubKey = keyPair.public as ECPublicKey
        // The point is 1 + 32 + 32 = 65 bytes in uncompressed form, which is the layout that
        // `decodePublicKey` checks for.
        val publicRaw =
            byteArrayOf(0x04) +
                pubKey.w.affineX.toFixedBytes(32) +
                pubKey.w.affineY.toFixedBytes(32)

        val keys = StoredKeyPair(privateRaw, publicRaw, createdAt)

        // Persist the key pair in the secure store
        val prefs = SecureStore.getInstance(ctx)
        val privB64 = Base64.getEncoder().encodeToString(privateRaw)
        prefs.put("dissent-preview", "private", privB64)
        val pubB64 = Base64.getEncoder().encodeToString(publicRaw)
        prefs.put("dissent-preview", "public", pubB64)
        // `loadPreviewKey` needs all three of these fields and returns null if any one is missing.
        prefs.put("dissent-preview", "created", createdAt.toString())

        return keys
    }

    /** Load the stored preview keypair (returns null if none is set or it can't be read). */
    @JvmStatic
    fun loadPreviewKey(ctx: Context): StoredKeyPair? =
        try {
            val prefs = SecureStore.getInstance(ctx)
            val privB64 = prefs.get("dissent-preview", "private") ?: return null
            val pubB64 = prefs.get("dissent-preview", "public") ?: return null
            val createdStr = prefs.get("dissent-preview", "created") ?: return null
            // A timestamp that is not a number also gives null.
            val createdAt = createdStr.toLongOrNull() ?: return null

            val privateRaw = Base64.getDecoder().decode(privB64)
            val publicRaw = Base64.getDecoder().decode(pubB64)
            StoredKeyPair(privateRaw, publicRaw, createdAt)
        } catch (e: Exception) {
            Log.w("Dissent", "preview key unreadable", e)
            null
        }

    private fun BigInteger.toFixedBytes(size: Int): ByteArray {
        val bytes = this.toByteArray()
        return when {
            bytes.size == size -> bytes
            // `toByteArray` can add a sign byte, for example 33 bytes with a leading 0, so only
            // the last 32 bytes are kept. A shorter value, such as 31 bytes, is left-padded with
            // zeros.
            bytes.size > size -> bytes.copyOfRange(bytes.size - size, bytes.size)
            else -> ByteArray(size - bytes.size) + bytes
        }
    }

    @JvmStatic
    fun decodePublicKey(publicRaw: ByteArray): ECPublicKey {
        require(publicRaw.size == 65 && publicRaw[0] == 0x04.toByte()) {
            "not an uncompressed P-256 point"
        }
        // Signum 1 makes a leading byte with its high bit set read as a positive coordinate.
        val x = BigInteger(1, publicRaw.copyOfRange(1, 33))
        val y = BigInteger(1, publicRaw.copyOfRange(33, 65))
        val kf = KeyFactory.getInstance("EC")
        return kf.generatePublic(
            ECPublicKeySpec(ECPoint(x, y), curveParams),
        ) as ECPublicKey
    }

    /**
     * The P-256 parameters are taken once, from a throwaway generated key, and reused by every
     * decode.
     */
    private val curveParams: ECParameterSpec by lazy {
        val gen =
            KeyPairGenerator.getInstance("EC").also {
                it.initialize(ECGenParameterSpec("secp256r1"))
            }
        (gen.generateKeyPair().public as ECPublicKey).params
    }

    @JvmStatic
    fun StoredKeyPair?.toJsObject(): JSObject? {
        if (this == null) return null
        return JSObject()
            .put("public_key", Base64.getEncoder().encodeToString(publicRaw))
            .put("created_at", createdAt)
    }
}
