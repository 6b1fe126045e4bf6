/*
 * Keeps one Phoenix websocket open for the device and routes traffic both ways. start launches a
 * loop that reads the token and device id from storage, opens the socket and joins the topic.
 * While the socket is open, a heartbeat and a writer drain one shared outbound channel, and the
 * read loop dispatches frames. Binary replies complete waiters that sendCommand registered by ref;
 * binary pushes are decoded into protobuf messages and emitted on replaying flows; text "alert"
 * pushes reach the alert store. On every disconnect the loop clears connected state and alerts,
 * fails all waiters with null, and retries after a delay.
 */
package app.caltetor.stwrd.sync

import app.caltetor.proto.v1.stwrd.Command
import app.caltetor.proto.v1.stwrd.CommandResult
import app.caltetor.proto.v1.stwrd.DeviceLock
import app.caltetor.proto.v1.stwrd.EventBarSnapshot
import app.caltetor.proto.v1.stwrd.EventList
import app.caltetor.proto.v1.stwrd.InventorySnapshot
import app.caltetor.stwrd.KioskProtocol
import app.caltetor.stwrd.data.SecureStorage
import app.caltetor.stwrd.net.ClientVersion
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.http.encodeURLQueryComponent
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Realtime channel to the server over a Phoenix websocket. It joins the device topic
 * `stwrd:device:<id>`, keeps the socket alive with a heartbeat, reconnects with a backoff,
 * round-trips commands, and publishes the snapshots, event lists, inventory snapshots,
 * device locks and alerts the server pushes.
 */
class RealtimeClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val storage: SecureStorage,
    /** Where alerts pushed by the server are shown. */
    private val alerts: KioskAlertStore,
    /** Called with the error code and operator user id of a command the server refused. */
    private val onCommandRefused: (code: String, operatorUserId: String) -> Unit = { _, _ -> },
) {
    // Used only to parse text into JsonElement trees, in handleText and envelope; no typed
    // decoding goes through it.
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    // Null while stopped; stop resets it so a later start builds a fresh scope and loop.
    private var scope: CoroutineScope? = null

    // The join and every command push carry this same join ref; heartbeats pass null instead.
    private val joinRef = "1"
    // Shared by joins, heartbeats and commands, so refs stay unique across reconnects of one
    // instance; the first ref handed out is "1".
    private val refCounter = AtomicLong(0)
    // Lives across reconnects, so frames still queued when a socket closes are written by the next
    // socket's writer. With BUFFERED capacity, trySend fails once the buffer is full instead of
    // suspending.
    private val outbound = Channel<Frame>(Channel.BUFFERED)
    // Waiters keyed by message ref; sendCommand and the read loop touch it from different
    // coroutines, so every access holds pendingMutex.
    private val pending = mutableMapOf<String, CompletableDeferred<ByteArray?>>()
    private val pendingMutex = Mutex()

    // True from the moment the join is sent until that socket ends; the join reply is not awaited.
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    // Each push flow replays its latest value to new collectors and buffers 8 more for slow ones;
    // past that, emit suspends the read loop.
    private val _snapshots = MutableSharedFlow<EventBarSnapshot>(replay = 1, extraBufferCapacity = 8)
    val snapshots: SharedFlow<EventBarSnapshot> = _snapshots.asSharedFlow()
    private val _eventLists = MutableSharedFlow<EventList>(replay = 1, extraBufferCapacity = 8)
    val eventLists: SharedFlow<EventList> = _eventLists.asSharedFlow()
    private val _inventorySnapshots =
        MutableSharedFlow<InventorySnapshot>(replay = 1, extraBufferCapacity = 8)
    val inventorySnapshots: SharedFlow<InventorySnapshot> = _inventorySnapshots.asSharedFlow()

    /** Device lock/unlock pushes from the server. */
    private val _deviceLocks = MutableSharedFlow<DeviceLock>(replay = 1, extraBufferCapacity = 8)
    val deviceLocks: SharedFlow<DeviceLock> = _deviceLocks.asSharedFlow()

    /** Emits when a connect attempt ended without the websocket ever opening. */
    private val _connectFailures = MutableSharedFlow<Unit>(
        replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    // tryEmit never fails here: a second failure replaces an uncollected one, and with no replay
    // only current collectors see it.
    val connectFailures: SharedFlow<Unit> = _connectFailures.asSharedFlow()

    /** Open the socket and keep it open until [stop]. Idempotent. */
    fun start() {
        if (scope != null) return
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default).also {
            it.launch { connectLoop() }
        }
    }

    // Cancelling the scope ends the socket block, whose finally cancels the heartbeat and writer.
    fun stop() {
        scope?.cancel()
        scope = null
        // Reset directly so observers see the stopped state without waiting on the cancelled loop.
        _connected.value = false
        alerts.clear()
    }

    /**
     * Round-trip one command to the server as a push on the device topic and await its reply,
     * or null if there is no live socket, the send could not be queued, or no reply arrived
     * within the timeout.
     *
     * A refusal is reported through [onCommandRefused].
     */
    suspend fun sendCommand(command: Command): CommandResult? {
        // Checked before a waiter is registered, so no entry is left behind while offline.
        if (!_connected.value) return null
        val deviceId = storage.deviceId ?: return null

        val ref = nextRef()
        val reply = CompletableDeferred<ByteArray?>()
        // Registered before the push is queued, so a reply that arrives at once still finds its
        // waiter.
        pendingMutex.withLock { pending[ref] = reply }
        val payload = PhoenixCodec.encodePush(joinRef, ref, topic(deviceId), "command", command.encode())

        // Don't suspend for queue space; a failed trySend just returns null.
        if (!outbound.trySend(Frame.Binary(true, payload)).isSuccess) {
            pendingMutex.withLock { pending.remove(ref) }
            return null
        }

        // After 15 s the waiter is dropped; a later reply for this ref then finds no entry and is
        // ignored.
        val data = withTimeoutOrNull(15_000L) { reply.await() }
        // Already gone if completePending or failAllPending ran; removing it again is a no-op.
        pendingMutex.withLock { pending.remove(ref) }
        // A payload that fails to decode is treated like no reply.
        val result = data?.let { runCatching { CommandResult.ADAPTER.decode(it) }.getOrNull() }
        // Only a decoded result with ok false reaches the callback; timeouts and refused replies
        // arrive here as null.
        if (result != null && !result.ok) onCommandRefused(result.error_code, command.operator_id)
        return result
    }

    // -------------------------------------------------------------------------------------------
    // Loop
    // -------------------------------------------------------------------------------------------

    private suspend fun connectLoop() {
        // Counts consecutive failed cycles; reset once a socket opens, so its later close counts
        // as attempt 1.
        var attempt = 0
        while (currentCoroutineContext().isActive) {
            val token = storage.deviceToken
            val deviceId = storage.deviceId
            // Without credentials the loop polls every 3 s, without counting an attempt or
            // signalling a connect failure.
            if (token == null || deviceId == null) {
                delay(3_000)
                continue
            }
            // Set inside the webSocket block, so a handshake that throws leaves it false.
            var established = false
            try {
                httpClient.webSocket(wsUrl(token)) {
                    established = true
                    // Join the device topic before anything else goes out.
                    send(Frame.Text(envelope(joinRef, nextRef(), topic(deviceId), "phx_join", emptyPayload())))
                    // The join goes out through send directly, ahead of the writer and of any
                    // frames still queued from before.
                    _connected.value = true
                    attempt = 0

                    val heartbeat = launch {
                        while (isActive) {
                            delay(30_000)
                            // trySend drops this heartbeat if the buffer is full rather than
                            // blocking the ticker.
                            outbound.trySend(Frame.Text(envelope(null, nextRef(), "phoenix", "heartbeat", emptyPayload())))
                        }
                    }
                    // The only coroutine that writes queued frames to this socket.
                    val writer = launch { for (out in outbound) send(out) }

                    try {
                        for (frame in incoming) when (frame) {
                            is Frame.Binary -> handleBinary(frame.data)
                            is Frame.Text -> handleText(frame.readText())
                            else -> {}
                        }
                    } finally {
                        // The incoming loop ends when the socket closes; both helpers are
                        // cancelled so they cannot outlive it.
                        heartbeat.cancel()
                        writer.cancel()
                    }
                }
            } catch (e: Exception) {
                // Handshake and read failures alike land here and are logged; the loop then
                // retries.
                log("socket error: ${e.message}")
            }
            _connected.value = false
            // The websocket never opened on this attempt.
            if (!established) _connectFailures.tryEmit(Unit)
            // Alerts shown during the dropped session are cleared on every disconnect.
            alerts.clear()
            failAllPending()
            // Attempts 1 and 2 wait 3 s; from attempt 3 on the wait is 15 s.
            attempt++
            delay(if (attempt <= 2) 3_000 else 15_000)
        }
    }

    private fun handleText(text: String) {
        // text frame: ["jr","ref","topic","event",payload]
        val arr = runCatching { json.parseToJsonElement(text).jsonArray }.getOrNull() ?: return
        if (arr.size < 5) return
        // Only alert events are used; every other text frame, including the join and heartbeat
        // replies, is ignored.
        if (arr[3].jsonPrimitive.content != "alert") return

        alertOf(arr[4])?.let { alert ->
            alerts.show(alert)
        }
    }

    // Any shape mismatch yields null; a missing severity becomes "info", and a blank id or title
    // rejects the alert.
    private fun alertOf(payload: JsonElement): KioskAlert? = runCatching {
        val p = payload.jsonObject
        val id = p.str("id"); val title = p.str("title")
        if (id.isBlank() || title.isBlank()) return null
        KioskAlert(id, p.str("kind"), p.str("severity").ifBlank { "info" }, title, p.str("body"))
    }.getOrNull()

    // A missing key gives ""; a non-primitive value throws, which alertOf's runCatching turns into
    // null.
    private fun JsonObject.str(key: String): String = get(key)?.jsonPrimitive?.content ?: ""

    private suspend fun handleBinary(bytes: ByteArray) {
        // A reply whose status is not "ok" completes its waiter with null. Unknown push events and
        // undecodable payloads are dropped, as is a frame the codec returns null for.
        when (val inbound = PhoenixCodec.decode(bytes)) {
            is PhoenixCodec.Inbound.Reply ->
                completePending(inbound.ref, if (inbound.status == "ok") inbound.data else null)
            is PhoenixCodec.Inbound.Push -> when (inbound.event) {
                "snapshot" -> runCatching { EventBarSnapshot.ADAPTER.decode(inbound.data) }
                    .getOrNull()?.let { _snapshots.emit(it) }
                "event_list" -> runCatching { EventList.ADAPTER.decode(inbound.data) }
                    .getOrNull()?.let { _eventLists.emit(it) }
                "inventory_snapshot" -> runCatching { InventorySnapshot.ADAPTER.decode(inbound.data) }
                    .getOrNull()?.let { _inventorySnapshots.emit(it) }
                "device_lock" -> runCatching { DeviceLock.ADAPTER.decode(inbound.data) }
                    .getOrNull()?.let { _deviceLocks.emit(it) }
            }
            null -> {}
        }
    }

    private suspend fun completePending(ref: String, data: ByteArray?) {
        // Removing under the lock and completing outside it; an unknown ref, such as one that
        // timed out, does nothing.
        pendingMutex.withLock { pending.remove(ref) }?.complete(data)
    }

    /** Wake every waiter on the dead socket with no reply, rather than stranding it to time out. */
    private suspend fun failAllPending() {
        // Copy and clear under the lock, then complete outside it, so waiters resume without
        // holding the mutex.
        val waiting = pendingMutex.withLock { pending.values.toList().also { pending.clear() } }
        waiting.forEach { it.complete(null) }
    }

    // -------------------------------------------------------------------------------------------
    // Wire helpers
    // -------------------------------------------------------------------------------------------

    private fun envelope(joinRef: String?, ref: String, topic: String, event: String, payloadJson: String): String =
        buildJsonArray {
            // A null join ref becomes JSON null, as heartbeats send.
            add(JsonPrimitive(joinRef))
            add(JsonPrimitive(ref))
            add(JsonPrimitive(topic))
            add(JsonPrimitive(event))
            // The payload comes prebuilt as a string; parse it back to an element.
            add(json.parseToJsonElement(payloadJson))
        }.toString()

    private fun emptyPayload(): String = "{}"

    private fun topic(deviceId: String) = "stwrd:device:$deviceId"
    // Atomic increment, so concurrent senders never share a ref.
    private fun nextRef(): String = refCounter.incrementAndGet().toString()

    private fun wsUrl(deviceToken: String): String {
        val wsBase = baseUrl.trimEnd('/').replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
        return socketUrl(wsBase, deviceToken, KioskProtocol.client)
    }

    private fun log(message: String) {
        println("[RealtimeClient] $message")
    }

    // Token and app version are query-encoded; the protocol value is inserted as it is.
    companion object {
        /** Builds the device websocket URL carrying the token and the client's version and protocol. */
        fun socketUrl(origin: String, token: String, client: ClientVersion): String =
            "$origin/device/websocket?vsn=2.0.0&token=${token.encodeURLQueryComponent()}" +
                "&app_version=${client.appVersion.encodeURLQueryComponent()}&protocol=${client.protocol}"
    }
}
