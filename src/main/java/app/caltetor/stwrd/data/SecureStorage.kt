package app.caltetor.stwrd.data

/** Storage for the device credential, persisted identity and PIN state. */
interface SecureStorage {
    /** True once the device credential and org identity are all stored. */
    val isProvisioned: Boolean get() = deviceToken != null && deviceId != null && organizationId != null

    /**
     * `isProvisioned` needs all three non-null, so a store missing any one of them reads as not
     * provisioned.
     */
    val deviceToken: String?
    val deviceId: String?
    val organizationId: String?

    /** Stores the credential + org identity from onboarding. */
    fun savePostProvision(deviceToken: String, deviceId: String, organizationId: String)

    /** The operator's currently selected event, or null. */
    var selectedEventId: String?

    /** Count of wrong-PIN attempts. */
    var pinFailures: Int

    /** Epoch millis of the last failed attempt. */
    var pinLastFailureAtMs: Long

    /** Epoch millis a locked device's reset was last honoured. */
    var pinResetHonouredAtMs: Long

    /** Wipes all stored values. */
    fun clear()
}
