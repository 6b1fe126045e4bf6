package app.caltetor.stwrd.ui.lock

/**
 * Key derivation for kiosk PINs: PBKDF2 with HMAC-SHA256 and a 32-byte output.
 */
object PinKdf {
    const val MIN_ITERATIONS = 100_000

    const val MAX_ITERATIONS = 5_000_000

    const val MIN_SALT_BYTES = 16
    const val HASH_BYTES = 32

    /** True for a salt of at least [MIN_SALT_BYTES] and an iteration count within bounds. */
    fun usable(salt: ByteArray, iterations: Int): Boolean =
        salt.size >= MIN_SALT_BYTES && iterations in MIN_ITERATIONS..MAX_ITERATIONS

    fun hashHex(pin: String, salt: ByteArray, iterations: Int): String = hashBytes(pin, salt, iterations).toHex()

    /**
     * Derives the PIN hash and passes it through [hmac]; null when [hmac] returns null.
     */
    fun keyedHex(
        pin: String,
        salt: ByteArray,
        iterations: Int,
        hmac: (ByteArray) -> ByteArray?,
    ): String? = hmac(hashBytes(pin, salt, iterations))?.toHex()

    /**
     * The PIN is UTF-8 encoded; changing the encoding, output length or KDF makes every stored
     * hash stop matching.
     */
    fun hashBytes(pin: String, salt: ByteArray, iterations: Int): ByteArray =
        pbkdf2HmacSha256(pin.encodeToByteArray(), salt, iterations, HASH_BYTES)

    /** Compares without stopping at the first difference; only the lengths are not hidden. */
    fun constantTimeEquals(a: String, b: String): Boolean {
        if (a.length != b.length) return false
        var diff = 0
        // OR-accumulates every character difference, so the loop always runs over the whole
        // string, however early a mismatch occurs.
        for (i in a.indices) diff = diff or (a[i].code xor b[i].code)
        return diff == 0
    }

    internal fun ByteArray.toHex(): String {
        val out = StringBuilder(size shl 1)
        for (byte in this) {
            val v = byte.toInt() and 0xFF
            // Lowercase hex, two characters per byte, high nibble first: 0x3F becomes "3f".
            out.append("0123456789abcdef"[v ushr 4]).append("0123456789abcdef"[v and 0x0F])
        }
        return out.toString()
    }
}
