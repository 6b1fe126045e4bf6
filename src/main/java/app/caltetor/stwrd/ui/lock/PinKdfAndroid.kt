/*
 * Derives a PBKDF2-HMAC-SHA256 key from raw PIN bytes through the platform SecretKeyFactory, then
 * wipes the password copies.
 */
package app.caltetor.stwrd.ui.lock

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

// PBEKeySpec takes the password as chars; each byte becomes one char.
internal fun pbkdf2HmacSha256(password: ByteArray, salt: ByteArray, iterations: Int, keyLengthBytes: Int): ByteArray {
    val chars = CharArray(password.size) { (password[it].toInt() and 0xFF).toChar() }
    // PBEKeySpec wants the key length in bits, so 32 bytes shifts to 256.
    val spec = PBEKeySpec(chars, salt, iterations, keyLengthBytes shl 3)
    return try {
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    } finally {
        // Runs whether derivation succeeds or throws, so neither char copy outlives the call.
        spec.clearPassword()
        chars.fill(0.toChar())
    }
}
