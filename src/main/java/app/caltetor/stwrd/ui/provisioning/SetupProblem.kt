package app.caltetor.stwrd.ui.provisioning

/**
 * The ways a provisioning attempt can fail, as the operator needs to hear them.
 *
 * The wording for each lives in [SetupErrorStrings].
 */
enum class SetupProblem {
    /** Submitted without a code. */
    EmptyCode,

    // The server could not be reached, did not answer, or does not fit this app version.
    Offline, Timeout, Incompatible,

    /** This app version is no longer supported. */
    Outdated,

    /** Not a well-formed code. */
    CodeMalformed,

    /** The server does not know this code. */
    CodeUnknown,

    /** Already used or expired, so this code will never work again. */
    CodeSpent,

    /** The club is not approved yet; the code stays valid. */
    ClubNotApproved,

    /** The bar is not switched on for this club. */
    BarInactive,

    /** The server could not read the request the app sent. */
    AppRequest,

    /** The server refused to add this device. */
    DeviceRejected,

    /** Too many setup attempts from this network. */
    TooManyAttempts,

    // Server-side failures the operator cannot act on beyond retrying or creating a new code.
    ServerFailed, Rejected, Incomplete,

    /** The device cannot store the device key securely. */
    NoSecureKey,
}
