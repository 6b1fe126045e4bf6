package app.caltetor.stwrd.ui.provisioning

import app.caltetor.stwrd.net.ClientVersion
import app.caltetor.stwrd.net.SyncResult

/**
 * Maps the server's provisioning error to a setup problem. An unknown code falls
 * back to the HTTP status.
 */
fun provisionProblem(error: SyncResult.ServerError): SetupProblem {
    // Order matters: an outdated client wins first, then any 429 regardless of code, and only then
    // is the code read.
    if (ClientVersion.isOutdated(error)) return SetupProblem.Outdated
    if (error.httpStatus == 429) return SetupProblem.TooManyAttempts
    // Expired and consumed tokens both count as spent; an unrecognised code falls through to the
    // status check.
    return when (error.code) {
        "unknown_setup_token" -> SetupProblem.CodeUnknown
        "consumed_setup_token", "expired_setup_token" -> SetupProblem.CodeSpent
        "malformed_setup_code" -> SetupProblem.CodeMalformed
        "missing_setup_token" -> SetupProblem.EmptyCode
        "device_rejected" -> SetupProblem.DeviceRejected
        "organization_not_approved" -> SetupProblem.ClubNotApproved
        "module_inactive" -> SetupProblem.BarInactive
        "unspecified_kind", "malformed_request" -> SetupProblem.AppRequest
        // A 5xx is a server failure; anything else is a plain rejection.
        else -> if (error.httpStatus in 500..599) SetupProblem.ServerFailed else SetupProblem.Rejected
    }
}
