package app.caltetor.stwrd.net

import app.caltetor.proto.v1.stwrd.AddMyHouseLine
import app.caltetor.proto.v1.stwrd.Bootstrap
import app.caltetor.proto.v1.stwrd.CommandBatch
import app.caltetor.proto.v1.stwrd.CommandBatchResult
import app.caltetor.proto.v1.stwrd.CommandResult
import app.caltetor.proto.v1.stwrd.DeviceInfo
import app.caltetor.proto.v1.stwrd.ErrorEnvelope
import app.caltetor.proto.v1.stwrd.EventReportList
import app.caltetor.proto.v1.stwrd.FinalizePurchaseRequest
import app.caltetor.proto.v1.stwrd.FinalizePurchaseResponse
import app.caltetor.proto.v1.stwrd.HouseBarCommandBatch
import app.caltetor.proto.v1.stwrd.HouseBarSnapshot
import app.caltetor.proto.v1.stwrd.HouseTabList
import app.caltetor.proto.v1.stwrd.ItemMovementList
import app.caltetor.proto.v1.stwrd.ItemPriceHistory
import app.caltetor.proto.v1.stwrd.MemberAvatarList
import app.caltetor.proto.v1.stwrd.MemberAvatarRequest
import app.caltetor.proto.v1.stwrd.MyDeckel
import app.caltetor.proto.v1.stwrd.OrganizationAccessList
import app.caltetor.proto.v1.stwrd.PinCheckRequest
import app.caltetor.proto.v1.stwrd.PinCheckResponse
import app.caltetor.proto.v1.stwrd.ProvisionRequest
import app.caltetor.proto.v1.stwrd.ProvisionResponse
import app.caltetor.proto.v1.stwrd.PurchaseSessionList
import app.caltetor.proto.v1.stwrd.ReceiptUpload
import app.caltetor.proto.v1.stwrd.ResolveCodeResponse
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import java.net.SocketTimeoutException

/**
 * Client for the Stwrd device-facing protobuf API.
 *
 * Every body is protobuf. Error responses are decoded as [ErrorEnvelope], so [decodeError]
 * produces a [SyncResult.ServerError] carrying the `code` from the envelope. Request failures
 * are mapped through [isSlowAnswer]:
 *  - A `HttpRequestTimeoutException` or `SocketTimeoutException` becomes
 *    [SyncResult.Timeout] — the server did not finish answering in time.
 *  - `ConnectTimeoutException` and every other failure becomes
 *    [SyncResult.NetworkUnavailable].
 *
 * @property httpClient Ktor [HttpClient] every request is sent with.
 * @property baseUrl    Base URL the request paths are appended to.
 * @property tokenProvider Returns the current bearer token, or `null` when the device is not
 *   yet authenticated. Methods that require auth short-circuit with a
 *   [SyncResult.ServerError] (code `not_authenticated`) when the provider returns `null`.
 * @property onUnauthorized Called when a call came back `401`. If it returns `true` the
 *   request is retried exactly once; `false` gives up and surfaces the error. `null`
 *   disables the retry.
 * @property operatorProvider The operator this request acts on behalf of, read at call time
 *   and sent as the `X-Stwrd-Operator` header. Sent only on calls that require auth, and
 *   left unset when it reports null/blank.
 * @property clientVersion When set, sent as the app-version and protocol headers.
 * @property onServerError Called whenever an API call resolves to a [SyncResult.ServerError]
 *   with a non-zero HTTP status, with the operator that call carried.
 */
class StwrdApiClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val tokenProvider: suspend () -> String?,
    /**
     * Path scope for the scoped endpoints. Defaults to [DEVICE_SCOPE]; [forOrganization]
     * narrows it to one organization. The provision POST, the pin-check and the org list
     * never use it.
     */
    private val scope: String = DEVICE_SCOPE,
    private val onUnauthorized: (suspend () -> Boolean)? = null,
    private val operatorProvider: (() -> String?)? = null,
    private val clientVersion: ClientVersion? = null,
    private val onServerError: ((SyncResult.ServerError, String?) -> Unit)? = null,
) {

    companion object {
        /** Path scope for the device-facing endpoints. */
        const val DEVICE_SCOPE: String = "/api/stwrd/v1"

        /** The operator-attribution header. */
        const val OPERATOR_HEADER: String = "X-Stwrd-Operator"

        /** The client wire-protocol version header. */
        const val PROTOCOL_HEADER: String = "X-Stwrd-Protocol"

        /** The client app-version header. */
        const val APP_VERSION_HEADER: String = "X-Stwrd-App-Version"

        /** Path scope for one organization's endpoints. */
        fun orgScope(orgId: String): String =
            "$DEVICE_SCOPE/orgs/${orgId.encodeURLPathPart()}"
    }

    /** The same credential, swapped to an organization's scope. */
    fun forOrganization(orgId: String): StwrdApiClient = StwrdApiClient(
        httpClient, baseUrl, tokenProvider, orgScope(orgId), onUnauthorized,
        operatorProvider, clientVersion, onServerError,
    )

    /** `POST /api/stwrd/v1/provision` — device provisioning, sent without a bearer. */
    suspend fun provision(request: ProvisionRequest): SyncResult<ProvisionResponse> =
        execute(
            path = "$DEVICE_SCOPE/provision",
            method = HttpMethod.POST,
            body = request.encode(),
            requiresAuth = false,
            decode = ProvisionResponse.ADAPTER::decode,
        )

    /** `POST /api/stwrd/v1/devices/pin-check` — PIN check. */
    suspend fun pinCheck(request: PinCheckRequest): SyncResult<PinCheckResponse> =
        execute(
            path = "$DEVICE_SCOPE/devices/pin-check",
            method = HttpMethod.POST,
            body = request.encode(),
            requiresAuth = true,
            decode = PinCheckResponse.ADAPTER::decode,
        )

    /** `GET …/me` — the device's identity. */
    suspend fun me(): SyncResult<DeviceInfo> =
        execute(
            path = "$scope/me",
            method = HttpMethod.GET,
            body = null,
            requiresAuth = true,
            decode = DeviceInfo.ADAPTER::decode,
        )

    /** `POST …/purchases` — finalize a purchase. */
    suspend fun finalizePurchase(
        request: FinalizePurchaseRequest,
    ): SyncResult<FinalizePurchaseResponse> = execute(
        path = "$scope/purchases",
        method = HttpMethod.POST,
        body = request.encode(),
        requiresAuth = true,
        decode = FinalizePurchaseResponse.ADAPTER::decode,
    )

    /** `GET …/event-reports` — the event report list. */
    suspend fun eventReports(): SyncResult<EventReportList> = execute(
        path = "$scope/event-reports",
        method = HttpMethod.GET,
        body = null,
        requiresAuth = true,
        decode = EventReportList.ADAPTER::decode,
    )

    /** `GET …/inventory/resolve?code=` — code → item lookup. */
    suspend fun resolveCode(code: String): SyncResult<ResolveCodeResponse> =
        execute(
            path = "$scope/inventory/resolve?code=${code.encodeURLParameter()}",
            method = HttpMethod.GET,
            body = null,
            requiresAuth = true,
            decode = ResolveCodeResponse.ADAPTER::decode,
        )

    /** `POST …/member-avatars` — resolve user ids to their avatars. */
    suspend fun memberAvatars(
        eventId: String,
        operatorUserId: String,
        userIds: List<String>,
    ): SyncResult<MemberAvatarList> = execute(
        path = "$scope/member-avatars",
        method = HttpMethod.POST,
        body = MemberAvatarRequest(
            user_ids = userIds,
            sticker_event_id = eventId,
            operator_user_id = operatorUserId,
        ).encode(),
        requiresAuth = true,
        decode = MemberAvatarList.ADAPTER::decode,
    )

    /**
     * `GET …/inventory/{itemId}/prices` — an item's price history.
     *
     * Error responses are decoded by [decodeError] into a [SyncResult.ServerError] like any
     * other call's.
     */
    suspend fun priceHistory(itemId: String): SyncResult<ItemPriceHistory> = execute(
        path = "$scope/inventory/${itemId.encodeURLPathPart()}/prices",
        method = HttpMethod.GET,
        body = null,
        requiresAuth = true,
        decode = ItemPriceHistory.ADAPTER::decode,
    )

    /**
     * `GET /api/stwrd/v1/orgs` — every organization this device's credential can act in.
     * Device-scoped, not org-scoped.
     */
    suspend fun organizations(): SyncResult<OrganizationAccessList> = execute(
        path = "$DEVICE_SCOPE/orgs",
        method = HttpMethod.GET,
        body = null,
        requiresAuth = true,
        decode = OrganizationAccessList.ADAPTER::decode,
    )

    /** `GET …/bootstrap` — the device hydration in one round trip. */
    suspend fun bootstrap(): SyncResult<Bootstrap> = execute(
        path = "$scope/bootstrap",
        method = HttpMethod.GET,
        body = null,
        requiresAuth = true,
        decode = Bootstrap.ADAPTER::decode,
    )

    /** `POST …/commands` — apply one batch of commands. */
    suspend fun sendCommands(batch: CommandBatch): SyncResult<CommandBatchResult> = execute(
        path = "$scope/commands",
        method = HttpMethod.POST,
        body = batch.encode(),
        requiresAuth = true,
        decode = CommandBatchResult.ADAPTER::decode,
    )

    /** `GET …/purchases` — recent purchases. */
    suspend fun purchases(): SyncResult<PurchaseSessionList> = execute(
        path = "$scope/purchases",
        method = HttpMethod.GET,
        body = null,
        requiresAuth = true,
        decode = PurchaseSessionList.ADAPTER::decode,
    )

    /** `GET …/inventory/:item_id/movements` — the item's movements. */
    suspend fun movements(itemId: String): SyncResult<ItemMovementList> = execute(
        path = "$scope/inventory/${itemId.encodeURLPathPart()}/movements",
        method = HttpMethod.GET,
        body = null,
        requiresAuth = true,
        decode = ItemMovementList.ADAPTER::decode,
    )

    /**
     * `PUT …/receipts/:receipt_id` — upload one receipt. The body is the encoded
     * [ReceiptUpload]; a successful response carries nothing to decode.
     */
    suspend fun uploadReceipt(upload: ReceiptUpload): SyncResult<Unit> = execute(
        path = "$scope/receipts/${upload.receipt_id.encodeURLPathPart()}",
        method = HttpMethod.PUT,
        body = upload.encode(),
        requiresAuth = true,
    ) {}

    /** `GET …/house-bar` — the house bar snapshot. */
    suspend fun houseBar(): SyncResult<HouseBarSnapshot> = execute(
        path = "$scope/house-bar",
        method = HttpMethod.GET,
        body = null,
        requiresAuth = true,
        decode = HouseBarSnapshot.ADAPTER::decode,
    )

    /** `GET …/house-bar/closed` — closed house tabs. */
    suspend fun houseBarClosed(): SyncResult<HouseTabList> = execute(
        path = "$scope/house-bar/closed",
        method = HttpMethod.GET,
        body = null,
        requiresAuth = true,
        decode = HouseTabList.ADAPTER::decode,
    )

    /** `POST …/house-bar/commands` — apply one batch of house bar commands. */
    suspend fun sendHouseBarCommands(
        batch: HouseBarCommandBatch,
    ): SyncResult<CommandBatchResult> = execute(
        path = "$scope/house-bar/commands",
        method = HttpMethod.POST,
        body = batch.encode(),
        requiresAuth = true,
        decode = CommandBatchResult.ADAPTER::decode,
    )

    /** `GET …/my-deckel` — the caller's own tab. */
    suspend fun myDeckel(): SyncResult<MyDeckel> = execute(
        path = "$scope/my-deckel",
        method = HttpMethod.GET,
        body = null,
        requiresAuth = true,
        decode = MyDeckel.ADAPTER::decode,
    )

    /** `POST …/my-deckel/lines` — add one line to the caller's own tab. */
    suspend fun addMyHouseLine(
        line: AddMyHouseLine,
    ): SyncResult<CommandResult> = execute(
        path = "$scope/my-deckel/lines",
        method = HttpMethod.POST,
        body = line.encode(),
        requiresAuth = true,
        decode = CommandResult.ADAPTER::decode,
    )

    /**
     * Execute [path] once, and retry it once if it returned `401` and [onUnauthorized]
     * reports it managed to recover. The retry's own outcome is final — no loop.
     *
     * The failure that reaches [onServerError] is the *final* attempt's, and only when it
     * carries a non-zero HTTP status, so a call that recovered after a `401` reports nothing.
     */
    private suspend fun <T> execute(
        path: String,
        method: HttpMethod,
        body: ByteArray?,
        requiresAuth: Boolean,
        decode: (ByteArray) -> T,
    ): SyncResult<T> {
        // The first attempt's result is kept only if no retry happens; a retry replaces it
        // completely, including the operator it carried.
        var attempt = attempt(path, method, body, requiresAuth, decode)
        val recover = onUnauthorized
        val result = attempt.result
        // The `&&` chain is ordered so that [onUnauthorized] runs only for a real HTTP `401`. A
        // local `not_authenticated` result has status 0, so it never triggers recovery.
        if (
            result is SyncResult.ServerError &&
            result.httpStatus == 401 &&
            recover != null &&
            recover()
        ) {
            // This second attempt asks [tokenProvider] and [operatorProvider] again, so it carries
            // whatever token the recovery installed. If it also returns `401`, that result is
            // final.
            attempt = attempt(path, method, body, requiresAuth, decode)
        }
        val finalResult = attempt.result
        // Status 0 is the locally made `not_authenticated` result, which never reached the server,
        // so it is not reported. Timeout, NetworkUnavailable and SchemaIncompatible are not
        // ServerError, so they are not reported either.
        if (finalResult is SyncResult.ServerError && finalResult.httpStatus != 0) {
            // The operator passed here comes from the attempt being reported, so after a retry it
            // is the retry's operator, not the first one's.
            onServerError?.invoke(finalResult, attempt.operatorId)
        }
        return finalResult
    }

    /** One attempt, with the operator the request actually carried for attribution. */
    private suspend fun <T> attempt(
        path: String,
        method: HttpMethod,
        body: ByteArray?,
        requiresAuth: Boolean,
        decode: (ByteArray) -> T,
    ): Attempt<T> {
        val url = baseUrl.trimEnd('/') + path
        // The token is read fresh on every attempt and never cached in this client.
        val token = if (requiresAuth) tokenProvider() else null
        // With no token, the call fails before any request is built, so nothing goes on the wire
        // and `operatorId` is null.
        if (requiresAuth && token == null) {
            return Attempt(
                SyncResult.ServerError(
                    httpStatus = 0,
                    code = "not_authenticated",
                    message = "No bearer available; provision the device or sign in first.",
                ),
                operatorId = null,
            )
        }
        // Only a call that requires auth names an operator; the provisioning POST does not.
        val operatorId = if (requiresAuth) operatorProvider?.invoke()?.trim()?.takeIf { it.isNotEmpty() } else null
        // Any exception here, from sending the request or reading the body, becomes Timeout or
        // NetworkUnavailable. Decode failures are caught further in, so they never end up here.
        return try {
            val response = performRequest(url, method, body, token, operatorId, clientVersion)
            // One read, two interpretations: success decodes it with [decode], an error
            // decodes it as an ErrorEnvelope.
            val responseBytes = response.readRawBytes()
            val result = if (response.status.isSuccess()) {
                // A 2xx response whose body fails to decode becomes `decode_failed` and keeps the
                // real status. Because that status is non-zero, [execute] reports it to
                // [onServerError].
                try {
                    SyncResult.Ok(decode(responseBytes))
                } catch (e: Exception) {
                    SyncResult.ServerError(
                        httpStatus = response.status.value,
                        code = "decode_failed",
                        message = "Failed to decode response body: ${e.message}",
                    )
                }
            } else {
                // Every non-2xx response goes here, `401` included. [execute] decides whether to
                // retry based on the resulting `httpStatus`.
                decodeError(response.status, responseBytes)
            }
            Attempt(result, operatorId)
        } catch (e: Exception) {
            // The operator is still attached to network failures, but [execute] reports only
            // ServerError, so this value is not used for them.
            Attempt(
                if (e.isSlowAnswer()) SyncResult.Timeout else SyncResult.NetworkUnavailable,
                operatorId,
            )
        }
    }

    /**
     * This pairs a result with the operator header that was actually sent, so attribution matches
     * the request and not a later reading of [operatorProvider].
     */
    private class Attempt<T>(val result: SyncResult<T>, val operatorId: String?)

    /** The HTTP verbs this client issues. */
    private enum class HttpMethod { GET, POST, PUT }

    /**
     * A null `body` means no body is set; GET never sets one, even if a body is passed.
     */
    private suspend fun performRequest(
        url: String,
        method: HttpMethod,
        body: ByteArray?,
        token: String?,
        operatorId: String?,
        version: ClientVersion?,
    ): HttpResponse = when (method) {
        HttpMethod.GET ->
            httpClient.get {
                url(url)
                // Every verb goes through [identify], so all three carry the same auth, operator,
                // version and content-type headers.
                identify(token, operatorId, version)
            }
        HttpMethod.POST ->
            httpClient.post {
                url(url)
                identify(token, operatorId, version)
                // The encoded protobuf bytes are sent exactly as they are.
                body?.let { setBody(it) }
            }
        HttpMethod.PUT ->
            httpClient.put {
                url(url)
                identify(token, operatorId, version)
                body?.let { setBody(it) }
            }
    }

    private fun HttpRequestBuilder.identify(
        token: String?,
        operatorId: String?,
        version: ClientVersion?,
    ) {
        // Only the provision POST reaches here without a token, so that request carries no
        // Authorization header.
        token?.let { bearerAuth(it) }
        // [attempt] has already trimmed the operator, and a blank value arrives as null, so this
        // header is either absent or non-blank.
        operatorId?.let { header(OPERATOR_HEADER, it) }
        // The app-version and protocol headers are sent together or not at all.
        version?.let {
            header(APP_VERSION_HEADER, it.appVersion)
            // The protocol value is sent as its `toString()` text.
            header(PROTOCOL_HEADER, it.protocol.toString())
        }
        // Every body is protobuf.
        contentType(protobufContentType)
    }

    /**
     * Content-Type is set on every request, including GET requests that have no body.
     */
    private val protobufContentType = ContentType("application", "x-protobuf")

    /**
     * Whether a request failure means the server *answered too late* ([SyncResult.Timeout])
     * rather than that no answer could be had at all ([SyncResult.NetworkUnavailable]).
     *
     * The discrimination is by exception type. `ConnectTimeoutException` is the connect
     * window running out, so it reports `NetworkUnavailable`. `HttpRequestTimeoutException`
     * and `SocketTimeoutException` report `Timeout`.
     */
    private fun Exception.isSlowAnswer(): Boolean =
        when (this) {
            is ConnectTimeoutException -> false
            is HttpRequestTimeoutException -> true
            is SocketTimeoutException -> true
            else -> false
        }

    /**
     * This returns either SchemaIncompatible or ServerError. A body that is not a valid
     * [ErrorEnvelope], or one without a code (an empty body decodes to that), does not throw;
     * it becomes a null envelope.
     */
    private fun <T> decodeError(status: HttpStatusCode, bytes: ByteArray): SyncResult<T> {
        val env = runCatching { ErrorEnvelope.ADAPTER.decode(bytes) }.getOrNull()?.takeIf { it.code.isNotEmpty() }
        // These two codes win over the HTTP status, including `401`. Because the result is not a
        // ServerError, it is neither retried nor reported to [onServerError].
        if (env?.code == "schema_too_old" || env?.code == "schema_too_new") {
            return SyncResult.SchemaIncompatible(minClientBuild = 0, minServerSchema = 0)
        }
        // If no envelope was decoded, the code falls back to `unknown_error` and the message is
        // built from the status. For example, a 503 gives "Server returned 503 Service
        // Unavailable". A missing retry hint becomes 0.
        return SyncResult.ServerError(
            httpStatus = status.value,
            code = env?.code ?: "unknown_error",
            message = env?.message ?: "Server returned ${status.value} ${status.description}",
            retryAfterSeconds = env?.retry_after_seconds ?: 0,
        )
    }
}
