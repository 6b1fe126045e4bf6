package app.caltetor.stwrd.sync

import app.caltetor.proto.v1.stwrd.Command
import app.caltetor.proto.v1.stwrd.CommandBatch
import app.caltetor.proto.v1.stwrd.CommandResult
import app.caltetor.proto.v1.stwrd.FinalizePurchaseRequest
import app.caltetor.proto.v1.stwrd.FinalizePurchaseResponse
import app.caltetor.proto.v1.stwrd.HouseBarCommand
import app.caltetor.proto.v1.stwrd.ReceiptUpload
import app.caltetor.stwrd.net.StwrdApiClient
import app.caltetor.stwrd.net.SyncResult
import java.net.HttpURLConnection

/**
 * The real transport. Sends commands over the [RealtimeClient] WebSocket when it
 * is connected and falls back to one [CommandBatch] over [StwrdApiClient];
 * purchases and receipts always go over [StwrdApiClient].
 *
 * No ledger mutation happens here.
 */
class KioskTransport(
    private val realtime: RealtimeClient,
    private val api: StwrdApiClient,
    /**
     * Called with the error code and operator user id when the server refuses a
     * command sent over HTTP or a purchase. Never called for network failures.
     */
    private val onCommandRefused: (errorCode: String, userId: String) -> Unit = { _, _ -> },
) : OutboxTransport {

    override suspend fun sendCommands(commands: List<Command>): List<CommandResult>? {
        // An empty batch returns an empty list, not null, and touches no network.
        if (commands.isEmpty()) return emptyList()
        // Fast path: stream the whole batch over the live socket, stopping at
        // the first failure.
        if (realtime.connected.value) {
            val results = mutableListOf<CommandResult>()
            for (c in commands) {
                // Results form a prefix of commands. Commands after a break are neither sent nor
                // reported.
                val r = realtime.sendCommand(c) ?: break // null = remote failure
                results += r
                if (!r.ok) break
            }
            // Falls back only when the first command got no answer. A refusal on the first command
            // still returns here. Socket refusals never reach onCommandRefused.
            if (results.isNotEmpty()) return results
            // Nothing went through the socket; fall back to one CommandBatch POST.
        }
        // One HTTP round trip for the whole batch, then report refusals.
        val resp = api.sendCommands(CommandBatch(commands = commands)).let { (it as? SyncResult.Ok)?.value }
        val results = resp?.results
        // Any non-Ok result or a missing results list gives null, and nothing is reported.
        if (results == null) {
            return null
        }
        reportRefusals(commands, results)
        return results
    }

    /**
     * Fire [onCommandRefused] for each result the server refused, joined to its
     * command by `client_ref`.
     */
    private fun reportRefusals(commands: List<Command>, results: List<CommandResult>) {
        // A duplicated client_ref keeps the last command. An unmatched result reports an empty
        // user id.
        val byRef = commands.associateBy { it.client_ref }
        for (r in results) {
            if (r.ok) continue
            val cmd = byRef[r.client_ref]
            onCommandRefused(r.error_code, cmd?.operator_id.orEmpty())
        }
    }

    override suspend fun sendPurchase(
        request: FinalizePurchaseRequest,
    ): SendOutcome<FinalizePurchaseResponse>? {
        val outcome = classify(api.finalizePurchase(request))
        // Retry and null outcomes do not fire the callback.
        if (outcome is SendOutcome.Refused) onCommandRefused(outcome.code, request.operator_id)
        return outcome
    }

    override suspend fun sendReceipt(upload: ReceiptUpload): SendOutcome<Unit>? =
        classify(api.uploadReceipt(upload))

    // House bar commands are not sent by this transport.
    override suspend fun sendHouseCommands(commands: List<HouseBarCommand>): List<CommandResult>? = null

    companion object {
        /**
         * Translate one backend round trip into a [SendOutcome]. Transient server
         * errors (no response, decode_failed, 409 receipt_missing, 429, 503) give
         * Retry and other non-auth 4xx give Refused. Network failures, auth
         * failures (401/403) and other 5xx give null.
         */
        internal fun <T> classify(r: SyncResult<T>): SendOutcome<T>? = when (r) {
            is SyncResult.Ok -> SendOutcome.Ok(r.value)
            SyncResult.NetworkUnavailable, SyncResult.Timeout,
            is SyncResult.SchemaIncompatible -> null
            is SyncResult.ServerError -> when {
                // Checked first, so auth failures are never retried or refused. Order matters
                // below too: 503 must match before the generic 5xx branch.
                r.httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED
                    || r.httpStatus == HttpURLConnection.HTTP_FORBIDDEN -> null
                r.httpStatus == 0 -> SendOutcome.Retry(r.code)       // no response
                // A success status whose body failed to decode is retried rather than accepted.
                r.httpStatus in 200..299 && r.code == "decode_failed" ->
                    SendOutcome.Retry(r.code)
                r.httpStatus == HttpURLConnection.HTTP_CONFLICT
                    && r.code == "receipt_missing" ->
                    SendOutcome.Retry(r.code)
                r.httpStatus == HttpURLConnection.HTTP_UNAVAILABLE
                    || r.httpStatus == 429 ->
                    SendOutcome.Retry(r.code)                        // transient
                r.httpStatus >= 500 -> null
                else -> SendOutcome.Refused(r.code, r.message)
            }
        }
    }
}
