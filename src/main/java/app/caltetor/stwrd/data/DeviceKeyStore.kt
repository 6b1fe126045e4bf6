package app.caltetor.stwrd.data

/** Holds the device key and computes MACs with it. */
interface DeviceKeyStore {
    /** True once a key has been stored. */
    val hasKey: Boolean

    /** Compute the MAC of [data] with the stored key; null when no key is stored. */
    fun hmac(data: ByteArray): ByteArray?

    /** Store the raw key bytes. */
    fun store(raw: ByteArray)

    /** Forget the stored key. */
    fun clear()
}
