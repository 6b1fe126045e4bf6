package app.caltetor.stwrd.ui.lock

import app.caltetor.proto.v1.stwrd.BarOperator
import app.caltetor.proto.v1.stwrd.Command
import app.caltetor.proto.v1.stwrd.DeviceLock
import app.caltetor.proto.v1.stwrd.KioskPerson
import app.caltetor.proto.v1.stwrd.PinCheckResponse
import app.caltetor.proto.v1.stwrd.PinCheckResult
import app.caltetor.proto.v1.stwrd.ReportPinFailures
import app.caltetor.stwrd.data.DeviceKeyStore
import app.caltetor.stwrd.data.SecureStorage
import app.caltetor.stwrd.net.SyncResult
import app.caltetor.stwrd.sync.RealtimeClient

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock

/**
 * Arguments are positional, so their order must match BarOperator's constructor.
 */
fun KioskPerson.toOperator() =
    BarOperator(
        user_id,
        name,
        is_external,
        is_admin,
        keyed_hash,
    )

/**
 * The per-device operator lock: who is signed in at the terminal, the idle auto-lock, the PIN
 * failure penalty and the staff roster the server pushes.
 *
 * [tryUnlock] works offline by comparing a keyed PIN hash against the roster cached from the
 * last `lock` push. When the tablet is online it also asks the server ([pinCheck]), and the
 * server's answer wins whenever it settles the attempt.
 *
 * Wrong PINs are counted locally and reported to the server ([reportFailures]). The device lock
 * carries a server-owned reset marker; a marker later than the one already honoured clears the
 * local count.
 */
class LockController(
    private val realtime: RealtimeClient,
    private val storage: SecureStorage,
    /** The device's HMAC key; produces the keyed form of a typed PIN. */
    private val keys: DeviceKeyStore,
    /**
     * Ask the server to weigh a keyed PIN. Returns null when there is no answer, in which case
     * the local path decides. The default never answers.
     */
    private val pinCheck: suspend (keyedHex: String) -> PinCheckResponse? = { null },
    /** Whether a [pinCheck] would have anywhere to go. Read at the moment of the unlock. */
    private val online: () -> Boolean = { realtime.connected.value },
) {
    // The supervisor job keeps a failing child, such as one report, from cancelling the push
    // collector or the idle loop.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _locked = MutableStateFlow(true)
    val locked: StateFlow<Boolean> = _locked.asStateFlow()

    /**
     * Whether the roster has arrived yet. Until it does, an empty roster only means that nothing
     * has been pushed, not that no operators are configured.
     */
    private val _configLoaded = MutableStateFlow(false)
    val configLoaded: StateFlow<Boolean> = _configLoaded.asStateFlow()

    private val _activeOperator = MutableStateFlow<BarOperator?>(null)
    val activeOperator: StateFlow<BarOperator?> = _activeOperator.asStateFlow()

    private val _operators = MutableStateFlow<List<BarOperator>>(emptyList())

    /** The roster; setting it also updates [noStaff]. */
    private var operators: List<BarOperator>
        get() = _operators.value
        set(value) {
            _operators.value = value
            _noStaff.value = value.isEmpty()
        }

    /** True while the roster holds no operators. */
    private val _noStaff = MutableStateFlow(true)
    val noStaff: StateFlow<Boolean> = _noStaff.asStateFlow()

    // Refreshed on every push and on each unlock attempt without a key.
    private val _noDeviceKey = MutableStateFlow(!keys.hasKey)
    val noDeviceKey: StateFlow<Boolean> = _noDeviceKey.asStateFlow()

    /** The bar's operator-PIN salt, from the 'lock' push. */
    private var pinSalt: ByteArray = ByteArray(0)

    /** The KDF cost the roster was hashed at, from the same push as [pinSalt]. */
    private var pinIterations: Int = 0

    /** Idle window before the operator is logged out; 0 = never. Pushed by the server. */
    private var autoLockSeconds: Int = 60
    private var lastInteractionMs: Long = nowMs()
    private val _secondsUntilAutoLock = MutableStateFlow(autoLockSeconds)
    val secondsUntilAutoLock: StateFlow<Int> = _secondsUntilAutoLock.asStateFlow()

    /** The configured auto-lock window in seconds. */
    val autoLockConfiguredSeconds: Int get() = autoLockSeconds

    private val _verifying = MutableStateFlow(false)
    val verifying: StateFlow<Boolean> = _verifying.asStateFlow()

    /** Failed-attempt counter that drives the cooldown; persisted in storage. */
    private val _failedAttempts = MutableStateFlow(storage.pinFailures)
    val failedAttempts: StateFlow<Int> = _failedAttempts.asStateFlow()

    /** Seconds until the next PIN attempt is allowed; 0 = ready. */
    private val _penaltySeconds = MutableStateFlow(0)
    val penaltySeconds: StateFlow<Int> = _penaltySeconds.asStateFlow()

    /** True once enough consecutive failures occurred to block PIN entry; derived from the persisted count. */
    private val _blocked = MutableStateFlow(PinPenalty.blocked(storage.pinFailures))
    val blocked: StateFlow<Boolean> = _blocked.asStateFlow()

    init {
        // Apply every device lock the server pushes.
        scope.launch {
            realtime.deviceLocks.collect { device ->
                applyDeviceLock(device)
            }
        }
        // Idle monitor: auto-lock, live countdown, and the PIN-cooldown tick.
        scope.launch {
            while (true) {
                // One-second tick: the countdown and the penalty move in whole seconds.
                delay(1000)
                maybeAutoLock()
                // Runs after maybeAutoLock, so a tablet that has just locked shows the full window
                // again.
                _secondsUntilAutoLock.value = computeRemaining()
                refreshPenalty()
                maybeReportLockout()
            }
        }
    }

    /** Apply the operator lock from a pushed snapshot. */
    internal fun applyDeviceLock(lock: DeviceLock) {
        val salt = lock.pin_salt.toByteArray()
        // A roster only means something if we can also hash with it, so with an unusable salt
        // or cost the roster is dropped.
        val kdfUsable = PinKdf.usable(salt, lock.pin_kdf_iterations)
        operators = if (kdfUsable) {
            lock.people.filter { it.keyed_hash.length > 0 }.map { it.toOperator() }
        } else {
            emptyList()
        }
        _noDeviceKey.value = !keys.hasKey
        // Salt and cost are cleared together, so tryUnlock's usable check refuses until a good
        // push arrives.
        pinSalt = if (kdfUsable) salt else ByteArray(0)
        pinIterations = if (kdfUsable) lock.pin_kdf_iterations else 0
        autoLockSeconds = lock.auto_lock_seconds
        _configLoaded.value = true
        // The server's lockout flag and reset marker (epoch millis, 0 when absent).
        applyServerState(lock.pin_locked, lock.pin_reset_at?.let { it.epochSecond * 1_000L + it.nano / 1_000_000 } ?: 0L)
        // Runs after the roster is replaced, so an operator dropped by this push is signed out.
        reconcile()
        // Refresh the countdown; while someone is signed in this keeps the remaining time
        // instead of jumping back to the full window.
        _secondsUntilAutoLock.value = computeRemaining()
    }

    /** The id of the operator signed in on this tablet, "" when nobody is. */
    val activeOperatorId: String get() = _activeOperator.value?.user_id.orEmpty()

    /**
     * The operators offered as a witness: everyone on the roster except the active operator,
     * sorted by name.
     */
    fun witnessCandidates(): List<BarOperator> {
        val holder = _activeOperator.value?.user_id
        return operators
            .filter { it.user_id != holder }
            .sortedBy { it.name.lowercase() }
    }

    /** Whether the PIN lock should engage. Always true. */
    val pinRequired: Boolean get() = true

    /** Whether the active operator is external; true when nobody is signed in. */
    val activeOperatorIsExternal: Boolean get() = _activeOperator.value?.is_external ?: true

    /** Reset the idle timer — call on any tap/keystroke so an in-use tablet never locks. */
    fun onInteraction() {
        lastInteractionMs = nowMs()
        // Resets the displayed countdown at once instead of waiting for the next tick.
        _secondsUntilAutoLock.value = autoLockSeconds
    }

    /** Lock immediately (clears the current operator). */
    fun lockNow() {
        if (!pinRequired) return
        _activeOperator.value = null
        _locked.value = true
    }

    /**
     * A refusal from the server concerning an operator. `operator_required` locks the tablet.
     * `held_for_review` and `operator_revoked` drop [operatorId] (or, when blank, the active
     * operator) from the local roster, and lock when that is the active operator or nobody is
     * signed in. Other codes are ignored.
     */
    fun onOperatorRefused(code: String?, operatorId: String?) {
        if (code == null) return
        when (code) {
            "operator_required" -> lockNow()
            "held_for_review", "operator_revoked" -> {
                val holder = _activeOperator.value
                // A null or blank id, e.g. "  ", falls back to the active operator's id.
                val acting = operatorId?.trim().orEmpty().ifEmpty { holder?.user_id.orEmpty() }
                if (acting.isNotEmpty() && operators.any { it.user_id == acting }) {
                    operators = operators.filter { it.user_id != acting }
                }
                // With nobody signed in this still locks; that is harmless since lockNow only
                // clears the operator and sets locked.
                if (holder == null || holder.user_id == acting) lockNow()
            }
        }
    }

    /** Only a 403 from the API is treated as an operator refusal. */
    fun onApiRefusal(error: SyncResult.ServerError, headerOperator: String?) {
        if (error.httpStatus != 403) return
        onOperatorRefused(error.code, headerOperator)
    }

    /**
     * Verify the typed PIN against the pushed roster (and the server, when online) and sign the
     * operator in. Returns the operator, or null when blocked, cooling down or not matched; a
     * miss advances the penalty.
     */
    suspend fun tryUnlock(pin: String): BarOperator? {
        // Also rejects a second attempt while one is still being verified. A rejection here counts
        // no failure.
        if (_blocked.value || _penaltySeconds.value > 0 || _verifying.value) return null
        // The keyed hash needs the device key; without it no PIN can be checked.
        if (!keys.hasKey) {
            _noDeviceKey.value = true
            return null
        }
        // Roster, salt and cost are read once, before any suspension. A push arriving mid-hash
        // then cannot pair one push's salt with another's roster.
        val roster = operators
        val salt = pinSalt
        val iterations = pinIterations
        if (!PinKdf.usable(salt, iterations)) return null
        _verifying.value = true
        // An early return inside this block, such as a null keyed hash, still runs the finally, so
        // the verifying flag is always cleared.
        val outcome = try {
            // PINs are compared uppercased.
            val keyed = withContext(Dispatchers.Default) {
                PinKdf.keyedHex(pin.uppercase(), salt, iterations, keys::hmac)
            } ?: return null
            // Ask the server when online, bounded by a timeout; without an answer that settles
            // the attempt, the local roster decides.
            val answer = if (online()) {
                withTimeoutOrNull(ONLINE_CHECK_TIMEOUT_MS) { pinCheck(keyed) }
            } else null
            // Falls through to the local roster both when the server gave no answer (offline,
            // timeout or null) and when its answer settles nothing.
            answer?.let { onlineOutcome(it) } ?: offlineOutcome(roster, keyed)
        } finally {
            _verifying.value = false
        }
        return when (outcome) {
            Outcome.Refused -> null
            is Outcome.Resolved -> signIn(outcome.operator)
        }
    }

    /**
     * The answer this device can give on its own from [roster], the caller's snapshot of the
     * roster.
     */
    private fun offlineOutcome(roster: List<BarOperator>, keyed: String): Outcome {
        // The match comes from the snapshot taken before the hash and the server call were
        // suspended. It is then looked up again in the current roster, so an operator removed by a
        // push during the attempt is refused rather than signed in.
        val match = roster.firstOrNull { PinKdf.constantTimeEquals(it.pin_kdf_hash, keyed) }
        if (match != null) {
            // The match must still be on the current roster; otherwise the attempt is refused.
            return Outcome.Resolved(operators.firstOrNull { it.user_id == match.user_id } ?: return Outcome.Refused)
        }
        // No roster entry matches: a failed attempt.
        return Outcome.Resolved(null)
    }

    /** The server's answer as an outcome; null when it settles nothing and the local roster decides. */
    private fun onlineOutcome(response: PinCheckResponse): Outcome? = when (response.result) {
        PinCheckResult.PIN_CHECK_RESULT_MATCH -> {
            // A match without a person settles nothing, so the local roster decides.
            val person = response.person ?: return null
            // Prefer the roster's record, falling back to the server's.
            Outcome.Resolved(
                operators.firstOrNull { it.user_id == person.user_id } ?: person.toOperator(),
            )
        }
        // Reaches the shared failure path, so the miss is counted and metered locally.
        PinCheckResult.PIN_CHECK_RESULT_NO_MATCH -> Outcome.Resolved(null)
        PinCheckResult.PIN_CHECK_RESULT_WAIT -> {
            // The server's wait is adopted, but the attempt itself is not counted here.
            adoptServerCount(response.failed_attempts)
            Outcome.Refused
        }
        PinCheckResult.PIN_CHECK_RESULT_BLOCKED -> {
            adoptServerCount(response.failed_attempts)
            _blocked.value = true
            Outcome.Refused
        }
        PinCheckResult.PIN_CHECK_RESULT_NO_DEVICE_KEY -> {
            _noDeviceKey.value = true
            Outcome.Refused
        }
        else -> null
    }

    /** Shared tail of the two paths: sign in, or meter the failure. */
    private fun signIn(op: BarOperator?): BarOperator? {
        if (op != null) {
            // A successful sign-in wipes the penalty, including a block.
            clearFailures()
            _activeOperator.value = op
            _locked.value = false
            // Starts the idle window fresh for the new operator.
            onInteraction()
            return op
        }
        registerFailure()
        return null
    }

    /**
     * Adopt the server's failure count for this device when it is higher than ours, restarting
     * the penalty window from now. A count equal to or below ours changes nothing.
     */
    private fun adoptServerCount(serverFailures: Int) {
        // Only a higher count is taken, and its wait restarts from now rather than from the
        // server's failure time.
        if (serverFailures > storage.pinFailures) {
            storage.pinFailures = serverFailures
            storage.pinLastFailureAtMs = nowMs()
            _failedAttempts.value = serverFailures
            refreshPenalty()
            if (PinPenalty.blocked(serverFailures)) _blocked.value = true
        }
    }

    /** Forget the roster and sign out, clearing the local PIN state. */
    fun forget() {
        operators = emptyList()
        pinSalt = ByteArray(0)
        pinIterations = 0
        _configLoaded.value = false
        _activeOperator.value = null
        _locked.value = true
        serverBlocked = false
        // With the honoured marker at 0, any reset marker in the next push clears the count again.
        storage.pinResetHonouredAtMs = 0L
        clearFailures()
    }

    private fun registerFailure() {
        // The count is persisted before the penalty is refreshed, because refreshPenalty reads the
        // last-failure time from storage.
        val n = storage.pinFailures + 1
        storage.pinFailures = n
        storage.pinLastFailureAtMs = nowMs()
        _failedAttempts.value = n
        refreshPenalty()
        if (PinPenalty.blocked(n)) _blocked.value = true
        // Report the total once a failure carries a wait or a block.
        if (PinPenalty.waitSeconds(n) > 0 || PinPenalty.blocked(n)) {
            // Launched so registerFailure never suspends. Misses that carry no wait or block are
            // not reported.
            scope.launch { reportFailures(n) }
        }
    }

    private fun refreshPenalty() {
        // Remaining wait follows from the count and the time since the last failure. After
        // clearFailures both are 0.
        _penaltySeconds.value = PinPenalty.remainingSeconds(_failedAttempts.value, nowMs() - storage.pinLastFailureAtMs)
    }

    /**
     * Adopt the server's lockout state. A reset marker later than the last honoured one clears
     * the local count; otherwise a server lockout blocks this device.
     */
    private fun applyServerState(pinLocked: Boolean, resetAtMs: Long) {
        // Recorded on every push so that maybeReportLockout stops re-reporting once the server
        // confirms the lock.
        serverBlocked = pinLocked
        val prev = storage.pinResetHonouredAtMs
        // Strictly later only, so a marker repeated in later pushes clears nothing again. A new
        // marker wins over a lockout flag in the same push.
        if (resetAtMs > prev) {
            storage.pinResetHonouredAtMs = resetAtMs
            clearFailures()
        } else if (pinLocked) {
            _blocked.value = true
        }
    }

    /** Clear the persisted failure count and the penalty state. */
    private fun clearFailures() {
        storage.pinFailures = 0
        storage.pinLastFailureAtMs = 0L
        _failedAttempts.value = 0
        _penaltySeconds.value = 0
        _blocked.value = false
    }

    /** Whether the server's last push said this device is PIN-locked. */
    private var serverBlocked: Boolean = false

    /** When failures were last reported to the server. */
    private var lastReportAtMs: Long = 0

    /**
     * Re-report a local block the server has not confirmed, at most once per [REPORT_RETRY_MS].
     */
    private fun maybeReportLockout() {
        // Polled every second from the idle loop, but sends at most one report per 30 s.
        if (!_blocked.value || serverBlocked) return
        if (nowMs() - lastReportAtMs < REPORT_RETRY_MS) return
        scope.launch { reportFailures(_failedAttempts.value) }
    }

    /** Report the failure count, and when the current wait ends, to the server; skipped when not connected. */
    private suspend fun reportFailures(failures: Int) {
        // The report time is stamped only when a send is attempted, so an offline block is retried
        // on the first tick after reconnecting.
        if (!realtime.connected.value) return
        lastReportAtMs = nowMs()
        val remaining = PinPenalty.remainingSeconds(failures, nowMs() - storage.pinLastFailureAtMs)
        // With 30 s remaining, this is now + 30_000. When no wait is running, no end time is sent.
        val waitUntilMs = if (remaining > 0) nowMs() + remaining * 1_000L else null
        val command = Command(
            client_ref = "pinfail-${storage.deviceId ?: "dev"}-${nowMs()}",
            report_pin_failures = ReportPinFailures(
                count = failures,
                wait_until = waitUntilMs?.let { Instant.ofEpochSecond(it / 1_000L, it % 1_000L * 1_000_000L) },
            ),
        )
        realtime.sendCommand(command)
    }

    /** Whether the roster holds no operators. */
    val noStaffConfigured: Boolean get() = operators.isEmpty()

    /**
     * The active operator stays signed in only while still on the roster; with an empty roster
     * or nobody signed in the tablet stays locked. This never signs anyone in.
     */
    private fun reconcile() {
        if (operators.isEmpty()) {
            _activeOperator.value = null
            _locked.value = true
            return
        }
        val held = _activeOperator.value
        val stillPresent = held?.let { h -> operators.firstOrNull { it.user_id == h.user_id } }
        // The held operator has left the roster, so they are signed out.
        if (held != null && stillPresent == null) {
            _activeOperator.value = null
            _locked.value = true
        } else if (held != null) {
            // Refresh in place (the roster may have renamed them).
            _activeOperator.value = stillPresent
        } else {
            // Nobody is signed in; a roster push never unlocks the tablet.
            _locked.value = true
        }
    }

    /** Lock after the idle window. No-op when already locked or auto-lock is off. */
    private fun maybeAutoLock() {
        if (!_locked.value && pinRequired && autoLockSeconds > 0 &&
            AutoLock.shouldLock(nowMs() - lastInteractionMs, autoLockSeconds)
        ) {
            _activeOperator.value = null
            _locked.value = true
        }
    }

    /**
     * Seconds left before auto-lock; the configured window while locked, with auto-lock off, or
     * with nobody signed in.
     */
    private fun computeRemaining(): Int {
        // Returns the full window rather than a countdown.
        if (autoLockSeconds <= 0 || _locked.value || _activeOperator.value == null) return autoLockSeconds
        return AutoLock.remainingSeconds(nowMs() - lastInteractionMs, autoLockSeconds)
    }

    private fun nowMs(): Long = Clock.System.now().toEpochMilliseconds()

    /** The result of one PIN attempt. */
    private sealed class Outcome {
        /** The PIN resolved to an operator — or to nobody, which counts as a failed attempt. */
        data class Resolved(val operator: BarOperator?) : Outcome()

        /** The attempt is refused without counting a failure here. */
        data object Refused : Outcome()
    }

    private companion object {
        /** How long an unlock waits on the server before the local roster answers. */
        const val ONLINE_CHECK_TIMEOUT_MS: Long = 2_500

        /** Minimum interval between repeated lockout reports. */
        const val REPORT_RETRY_MS: Long = 30_000
    }
}
