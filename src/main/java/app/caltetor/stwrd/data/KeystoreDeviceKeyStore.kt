/*
 * Keeps one HMAC-SHA256 key under a fixed alias in the Android Keystore: store imports raw key
 * bytes and hmac signs data with them. Every call reopens the keystore and looks the entry up
 * again, so hasKey, hmac and clear always reflect what is currently stored, and hmac returns null
 * when no key exists.
 */
package app.caltetor.stwrd.data

import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import java.security.KeyStore
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Holds the device PIN HMAC key in the Android Keystore.
 */
class KeystoreDeviceKeyStore : DeviceKeyStore {
    override val hasKey: Boolean
        get() = key() != null

    override fun store(raw: ByteArray) {
        // Storing under the same alias replaces any earlier key; the entry is limited to signing,
        // which is the purpose Mac uses.
        keyStore().setEntry(
            KEY_ALIAS,
            KeyStore.SecretKeyEntry(SecretKeySpec(raw, "HmacSHA256")),
            KeyProtection.Builder(KeyProperties.PURPOSE_SIGN).build(),
        )
    }

    override fun hmac(data: ByteArray): ByteArray? {
        val key = key() ?: return null
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(key)
        return mac.doFinal(data)
    }

    override fun clear() {
        keyStore().deleteEntry(KEY_ALIAS)
    }

    private fun key(): SecretKey? {
        val entry = keyStore().getEntry(KEY_ALIAS, null)
        // An entry of another type under this alias is treated the same as a missing key.
        return (entry as? KeyStore.SecretKeyEntry)?.secretKey
    }

    /**
     * The Android Keystore must be loaded with a null parameter before use.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "stwrd-device-pin-key"
    }
}
