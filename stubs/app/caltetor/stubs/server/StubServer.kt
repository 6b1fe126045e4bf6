// A stand-in for the club server that the app talks to, for tests and local starts: the device HTTP
// API and the Phoenix device socket on Ktor, over the state in ClubState. Start it on its own with main().
package app.caltetor.stubs.server

import app.caltetor.proto.v1.stwrd.*
import app.caltetor.stwrd.sync.PhoenixCodec
import com.squareup.wire.Message
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.*
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.*
import okio.ByteString
import okio.ByteString.Companion.toByteString

class StubServer(val state: ClubState = ClubState.load()) {
    private class Conn(val device: Device, val session: DefaultWebSocketServerSession) {
        var joinRef = ""
        val topic = "stwrd:device:${device.id}"
        val sent = HashMap<String, ByteString>()
    }

    /** Every read and change of [state], and every frame sent, happens under this lock. */
    private val gate = Mutex()
    private val conns = mutableListOf<Conn>()
    private val alerts = mutableListOf<JsonObject>()
    private var server: EmbeddedServer<*, *>? = null
    var baseUrl = ""
        private set

    /** While true, the server no longer serves this client: HTTP answers 426 and the socket refuses. */
    @Volatile var outdated = false
        set(value) { field = value; if (value) locked { conns.toList().forEach { it.session.close(CloseReason(CloseReason.Codes.NORMAL, "outdated")) } } }

    /** Starts on [port] (setting `stub.port`; 0 = any free port), prints the address, setup codes and PINs; returns the base URL. */
    fun start(port: Int = System.getProperty("stub.port")?.toIntOrNull() ?: 0): String {
        val s = embeddedServer(CIO, port = port, host = System.getProperty("stub.host") ?: "127.0.0.1") { module() }.start(wait = false)
        server = s
        baseUrl = "http://127.0.0.1:${runBlocking { s.engine.resolvedConnectors().first().port }}"
        println("Stand-in club server \"${state.orgName}\" at $baseUrl")
        println("Setup codes: ${state.setupCodes.joinToString()}")
        state.staff.forEach { println("PIN ${it.pin}  ${it.name}${if (it.admin) " (admin)" else ""}${if (it.external) " (external)" else ""}") }
        return baseUrl
    }

    fun stop() {
        server?.stop(100, 1_000)
        server = null
    }

    /** Shows an alert on every device now and after each later join. */
    fun pushAlert(id: String, title: String, body: String = "", severity: String = "warning", kind: String = "notice") = locked {
        val alert = buildJsonObject { put("id", id); put("kind", kind); put("severity", severity); put("title", title); put("body", body) }
        alerts += alert
        conns.forEach { sendAlert(it, alert) }
    }

    /** Revokes a device: its socket closes, and its token gets 401 invalid_token from then on. */
    fun revoke(deviceId: String) = locked {
        state.devices.first { it.id == deviceId }.revoked = true
        conns.filter { it.device.id == deviceId }.forEach { it.session.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "revoked")) }
    }

    private fun <T> locked(block: suspend () -> T): T = runBlocking { gate.withLock { block() } }

    private fun Application.module() {
        install(WebSockets)
        routing {
            post("$SCOPE/provision") {
                val req = ProvisionRequest.ADAPTER.decode(call.receive<ByteArray>())
                gate.withLock {
                    if (outdated) return@post fail(426, "app_outdated")
                    val device = try { state.provision(req.setup_token, req.device_kind) } catch (r: Refusal) {
                        return@post fail(when (r.code) { "unknown_setup_token" -> 404; "consumed_setup_token" -> 410; else -> 400 }, r.code)
                    }
                    respond(ProvisionResponse(device.token, DeviceInfo(device.id, state.orgId), device.key.toByteString()))
                }
            }
            route(SCOPE) {
                get("/me") { authed { d, _ -> DeviceInfo(d.id, state.orgId) } }
                post("/devices/pin-check") { authed { d, b -> state.pinCheck(d, PinCheckRequest.ADAPTER.decode(b).pin) } }
                post("/commands") { authed { d, b -> CommandBatchResult(CommandBatch.ADAPTER.decode(b).commands.map { state.execute(d, it) }) } }
                put("/receipts/{id}") { authed { _, b -> state.receipts[call.parameters["id"]!!] = ReceiptUpload.ADAPTER.decode(b).pdf.toByteArray(); null } }
                post("/purchases") { authed { _, b -> state.purchase(FinalizePurchaseRequest.ADAPTER.decode(b)) } }
                get("/purchases") { authed { _, _ -> PurchaseSessionList(state.purchases.values.reversed().map { it.session }) } }
                get("/inventory/resolve") { authed { _, _ -> state.resolve(call.request.queryParameters["code"].orEmpty().trim()) } }
                get("/inventory/{id}/prices") { authed { _, _ -> state.priceHistory(call.parameters["id"]!!) } }
                post("/member-avatars") { authed { _, b -> state.avatars(MemberAvatarRequest.ADAPTER.decode(b).user_ids) } }
                get("/event-reports") { authed { _, _ -> state.reports() } }
                get("/bootstrap") { authed { _, _ -> Bootstrap(state.inventory()) } }
            }
            // A revoked or unknown token, or an outdated client, finds no socket route: the upgrade fails.
            createChild(object : RouteSelector() {
                override suspend fun evaluate(context: RoutingResolveContext, segmentIndex: Int) =
                    if (!outdated && state.deviceByToken(context.call.request.queryParameters["token"]) != null) RouteSelectorEvaluation.Transparent
                    else RouteSelectorEvaluation.Failed
            }).webSocket("/device/websocket") { session() }
        }
    }

    // --- HTTP ---------------------------------------------------------------------------------

    private suspend fun RoutingContext.respond(msg: Message<*, *>?) =
        call.respondBytes(msg?.encode() ?: ByteArray(0), PROTOBUF)

    private suspend fun RoutingContext.fail(status: Int, code: String) =
        call.respondBytes(ErrorEnvelope(code, code.replace('_', ' ')).encode(), PROTOBUF, HttpStatusCode.fromValue(status))

    /** Answers for the bearer's device with what [block] returns (null: an empty body), then pushes what changed. */
    private suspend fun RoutingContext.authed(block: (Device, ByteArray) -> Message<*, *>?) {
        val body = call.receive<ByteArray>()
        gate.withLock {
            if (outdated) return fail(426, "app_outdated")
            val device = state.deviceByToken(call.request.headers["Authorization"]?.removePrefix("Bearer ")) ?: return fail(401, "invalid_token")
            val msg = try { block(device, body) } catch (r: Refusal) {
                return fail(when (r.code) { "receipt_missing" -> 409; "item_not_found" -> 404; else -> 422 }, r.code)
            }
            respond(msg)
            syncAll()
        }
    }

    // --- socket -------------------------------------------------------------------------------

    private suspend fun DefaultWebSocketServerSession.session() {
        val device = gate.withLock { state.deviceByToken(call.request.queryParameters["token"]) } ?: return close()
        val conn = Conn(device, this)
        try {
            for (frame in incoming) gate.withLock {
                when (frame) {
                    is Frame.Text -> onText(conn, frame.readText())
                    is Frame.Binary -> onBinary(conn, frame.readBytes())
                    else -> {}
                }
            }
        } finally {
            gate.withLock { conns -= conn }
        }
    }

    private suspend fun onText(conn: Conn, text: String) {
        val msg = runCatching { Json.parseToJsonElement(text).jsonArray }.getOrNull()?.takeIf { it.size >= 5 } ?: return
        val (joinRef, ref, topic, event) = msg.take(4).map { (it as? JsonPrimitive)?.contentOrNull }
        fun reply(status: String) = Frame.Text(buildJsonArray {
            add(joinRef); add(ref); add(topic); add("phx_reply")
            add(buildJsonObject { put("status", status); put("response", JsonObject(emptyMap())) })
        }.toString())
        when (event) {
            "heartbeat" -> conn.session.send(reply("ok"))
            "phx_leave" -> { conns -= conn; conn.session.send(reply("ok")) }
            "phx_join" -> {
                if (topic != conn.topic) return conn.session.send(reply("error"))
                conn.session.send(reply("ok"))
                conn.joinRef = joinRef ?: ""
                conn.sent.clear()
                if (conn !in conns) conns += conn
                syncAll()
                alerts.forEach { sendAlert(conn, it) }
            }
        }
    }

    private suspend fun onBinary(conn: Conn, b: ByteArray) {
        val push = PhoenixCodec.decodePush(b)?.takeIf { it.event == "command" } ?: return
        fun reply(status: String, payload: ByteArray) = Frame.Binary(true, PhoenixCodec.encodeReply(push.joinRef, push.ref, push.topic, status, payload))
        val command = runCatching { Command.ADAPTER.decode(push.data) }.getOrNull()
        if (command == null || push.topic != conn.topic) return conn.session.send(reply("error", ByteArray(0)))
        conn.session.send(reply("ok", state.execute(conn.device, command).encode()))
        syncAll(if (command.select_event != null) conn else null)
    }

    /** Pushes to every joined device what changed for it since its last push ([forced] gets its snapshot regardless). */
    private suspend fun syncAll(forced: Conn? = null) {
        val events = state.eventList().encode()
        val inventory = state.inventory().encode()
        for (c in conns.toList()) {
            push(c, "device_lock", state.deviceLock(c.device).encode())
            push(c, "event_list", events)
            c.device.eventId?.let { state.events[it] }?.let { push(c, "snapshot", state.snapshot(it).encode(), c === forced) }
            push(c, "inventory_snapshot", inventory)
        }
    }

    private suspend fun push(c: Conn, event: String, bytes: ByteArray, force: Boolean = false) {
        val b = bytes.toByteString()
        if (!force && c.sent[event] == b) return
        c.sent[event] = b
        runCatching { c.session.send(Frame.Binary(true, PhoenixCodec.encodeServerPush(c.joinRef, c.topic, event, bytes))) }
    }

    private suspend fun sendAlert(c: Conn, alert: JsonObject) {
        runCatching { c.session.send(Frame.Text(buildJsonArray { add(c.joinRef); add(null as String?); add(c.topic); add("alert"); add(alert) }.toString())) }
    }

    companion object {
        const val SCOPE = "/api/stwrd/v1"
        private val PROTOBUF = ContentType("application", "x-protobuf")
    }
}

/** Starts the stand-in on its own: `-Dstub.port=8080` picks the port (default: any free one). */
fun main() {
    StubServer().start()
    Thread.currentThread().join()
}
