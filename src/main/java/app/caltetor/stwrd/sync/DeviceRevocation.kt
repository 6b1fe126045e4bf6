package app.caltetor.stwrd.sync

import app.caltetor.stwrd.net.ClientVersion
import app.caltetor.stwrd.net.SyncResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Detects server-side device revocation and an outdated client.
 *
 * On a connection loss [check] runs a probe, which says whether we're revoked (401 `invalid_token`),
 * outdated (per [ClientVersion]), or neither (a successful answer clears the outdated flag).
 */
class DeviceRevocation(
    /** Connection-loss signal that triggers the probe. */
    private val connectFailures: Flow<Unit>,
    /** Probe request whose result is inspected for revocation or an outdated client. */
    private val probe: suspend () -> SyncResult<*>,
    /** Current device id, read live. Compared before and after the probe so a result for another device is dropped. */
    private val currentDeviceId: () -> String?,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _revoked = MutableStateFlow(false)
    val revoked: StateFlow<Boolean> = _revoked.asStateFlow()

    private val _outdated = MutableStateFlow(false)
    val outdated: StateFlow<Boolean> = _outdated.asStateFlow()

    private var started = false

    /** Begin probing on every connection loss. Only the first call has an effect. */
    fun start() {
        // A second call would otherwise add another collector, probing twice per connection loss.
        if (started) return
        started = true
        scope.launch {
            // collect waits for each check before taking the next signal, so probes from this
            // collector never overlap.
            connectFailures.collect { check() }
        }
    }

    /**
     * Probe now and update the flags. Revoked stays set until [reset]; outdated clears on a successful probe.
     */
    suspend fun check() {
        if (_revoked.value) return // already revoked; don't probe again.
        val epoch = currentDeviceId()
        if (epoch == null) return // no device id: nothing to probe.
        val probeResult = probe()
        if (currentDeviceId() != epoch) return // device changed mid-probe: discard the result.
        when {
            // Revocation is tested first, so a result that also counts as outdated sets only
            // revoked and leaves outdated as it was.
            isRevoked(probeResult) -> _revoked.value = true
            ClientVersion.isOutdated(probeResult) -> _outdated.value = true
            // A successful answer means we aren't outdated; clear a stale warning.
            probeResult is SyncResult.Ok -> _outdated.value = false
        }
    }

    /**
     * Feed a completed request's [SyncResult.ServerError] so an outdated client surfaces without a probe.
     */
    fun noteServerError(error: SyncResult.ServerError) {
        // This only sets the flag; a successful probe or clearOutdated clears it.
        if (ClientVersion.isOutdated(error)) _outdated.value = true
    }

    /** Hide the outdated flag. */
    fun clearOutdated() {
        _outdated.value = false
    }

    /** Clear the revoked flag so probing resumes. */
    fun reset() {
        // The outdated flag is left untouched.
        _revoked.value = false
    }

    companion object {
        // HTTP 401 with this code marks a revoked device.
        const val REVOKED_CODE = "invalid_token"

        /**
         * All three must hold: a 401 with another code is not a revocation and falls through to
         * the outdated check.
         */
        fun isRevoked(result: SyncResult<*>): Boolean =
            result is SyncResult.ServerError &&
                result.httpStatus == 401 &&
                result.code == REVOKED_CODE
    }
}
