package app.caltetor.stwrd.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Keeps the device token in [PREFS_NAME], AES/GCM-encrypted with an
 * AndroidKeyStore key, next to the device id, organization id, selected event
 * and PIN-guard state. [LEGACY_PREFS_NAME] is cleared on every construction.
 */
class AndroidSecureStorage(context: Context) : SecureStorage {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    init {
        // Wipe the legacy store; on a fresh install this is a no-op.
        context.applicationContext.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE)
            .edit().clear().commit()
    }

    /**
     * In-memory copy of the device token, so reads skip the keystore + AES/GCM
     * round trip. Loaded once at construction.
     */
    @Volatile
    private var cachedToken: String? = null

    /**
     * This block must stay below the cachedToken declaration. Initializers run in source order, so
     * the `= null` initializer would otherwise overwrite the loaded token. It also runs after the
     * legacy wipe above.
     */
    init {
        cachedToken = readToken()
    }

    override val deviceToken: String? get() = cachedToken
    override val deviceId: String? get() = prefs.getString(KEY_DEVICE_ID, null)
    override val organizationId: String? get() = prefs.getString(KEY_ORG_ID, null)

    override var selectedEventId: String?
        get() = prefs.getString(KEY_SELECTED_EVENT, null)
        set(value) {
            prefs.edit().apply {
                // A null value removes the key, so the getter returns null rather than an older value.
                if (value == null) remove(KEY_SELECTED_EVENT) else putString(KEY_SELECTED_EVENT, value)
            }.apply()
        }

    // PIN-guard counters/timestamps are written synchronously with commit().
    override var pinFailures: Int
        get() = prefs.getInt(KEY_PIN_FAILURES, 0)
        /**
         * commit() blocks until written, so a failure count is on disk before the call returns.
         */
        set(value) { prefs.edit().putInt(KEY_PIN_FAILURES, value).commit() }

    override var pinLastFailureAtMs: Long
        get() = prefs.getLong(KEY_PIN_LAST_FAILURE, 0L)
        set(value) {
            prefs.edit().putLong(KEY_PIN_LAST_FAILURE, value).commit()
        }

    override var pinResetHonouredAtMs: Long
        get() = prefs.getLong(KEY_PIN_RESET_HONOURED, 0L)
        set(value) {
            prefs.edit().putLong(KEY_PIN_RESET_HONOURED, value).commit()
        }

    override fun savePostProvision(deviceToken: String, deviceId: String, organizationId: String) {
        prefs.edit()
            .putString(KEY_TOKEN_CIPHERTEXT, encrypt(deviceToken))
            .putString(KEY_DEVICE_ID, deviceId)
            .putString(KEY_ORG_ID, organizationId)
            .commit()
        // The cache is set after the write, so deviceToken returns the new token without a
        // decrypt.
        cachedToken = deviceToken
    }

    override fun clear() {
        prefs.edit().clear().commit()
        // Resetting the cache keeps deviceToken from returning a token whose ciphertext is gone.
        // The prefs clear also drops the selected event and PIN state.
        cachedToken = null
    }

    /**
     * Read + decrypt the stored device token. Returns null when no ciphertext
     * is stored, and also when the stored ciphertext can't be decrypted, which
     * means the pairing is lost.
     */
    private fun readToken(): String? {
        val stored = prefs.getString(KEY_TOKEN_CIPHERTEXT, null) ?: return null
        return try {
            decrypt(stored)
        } catch (expected: Exception) {
            // Collapse an unreadable token to "not provisioned".
            println("[AndroidSecureStorage] stored token unreadable (${expected::class.simpleName}); pairing lost")
            null
        }
    }

    /** Get the AndroidKeyStore AES/GCM key, generating it on first use. */
    private fun key(): SecretKey {
        // load(null) must run before the AndroidKeyStore can be queried.
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (ks.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        // This is only reached when no entry exists under KEY_ALIAS. The generated key is kept
        // under that alias, so later calls return it.
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        gen.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                // No user-authentication gate on the key.
                .setUserAuthenticationRequired(false)
                .build(),
        )
        return gen.generateKey()
    }

    /** Packs as Base64(ivLength byte + iv + ciphertext). */
    private fun encrypt(plaintext: String): String {
        // No IV is passed, so the cipher makes a fresh one on each call. It is read back from
        // cipher.iv and stored with the ciphertext.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        // Example: a 12-byte IV and a 40-byte token with a 16-byte tag give 1 + 12 + 56 = 69 bytes
        // before Base64.
        val packed = byteArrayOf(iv.size.toByte()) + iv + ciphertext
        return Base64.encodeToString(packed, Base64.NO_WRAP)
    }

    private fun decrypt(stored: String): String {
        val packed = Base64.decode(stored, Base64.NO_WRAP)
        // The leading length byte is how the IV is split from the ciphertext. doFinal checks the
        // GCM tag and throws on a mismatch, which readToken turns into null.
        val ivLen = packed[0].toInt()
        val iv = packed.copyOfRange(1, 1 + ivLen)
        val ciphertext = packed.copyOfRange(1 + ivLen, packed.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // GCM_TAG_BITS must equal the tag length used when encrypting, or every stored token fails
        // to decrypt.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(GCM_TAG_BITS, iv))
        return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
    }

    companion object {
        /** Store for the encrypted token, device id, org, selected event and PIN-guard state. */
        private const val PREFS_NAME = "stwrd-secure"
        /** Legacy store, cleared on construction. */
        private const val LEGACY_PREFS_NAME = "stwrd-client"
        /**
         * These keys name persisted values. Renaming one makes its stored value unreadable.
         */
        private const val KEY_TOKEN_CIPHERTEXT = "device_token_enc"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_ORG_ID = "organization_id"
        private const val KEY_SELECTED_EVENT = "selected_event_id"
        private const val KEY_PIN_FAILURES = "pin_failures"
        private const val KEY_PIN_LAST_FAILURE = "pin_last_failure_at_ms"
        private const val KEY_PIN_RESET_HONOURED = "pin_reset_honoured_at_ms"

        /**
         * Changing the alias leaves the old key unreachable, so an existing token can no longer be
         * decrypted and pairing is lost.
         */
        private const val KEY_ALIAS = "stwrd-device-token"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_TAG_BITS = 128
    }
}
