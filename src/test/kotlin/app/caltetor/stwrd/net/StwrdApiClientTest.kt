/*
 * Starts a real Ktor CIO server on a free port and points StwrdApiClient at it. Each case scripts
 * the response by swapping the reply lambda, and the server records every request's Authorization
 * header in seen. The tests map HTTP statuses, protobuf error envelopes, undecodable bodies,
 * timeouts and refused connections to SyncResult values, and count which failures reach
 * onServerError. They also check the single retry after a 401 when a recovery hook is given. The
 * token is read from a mutable field on each call, so a test can change it between calls.
 */
package app.caltetor.stwrd.net

import app.caltetor.proto.v1.stwrd.DeviceInfo
import app.caltetor.proto.v1.stwrd.ErrorEnvelope
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO as ClientCIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Robolectric, though no Android is used: a plain JVM test whose coroutines probe android.os.Build breaks
// the Robolectric tests that run after it in the same JVM.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StwrdApiClientTest {
    /** The Authorization header of every request the server saw. */
    private val seen = mutableListOf<String?>()
    /**
     * The route reads this field when each request arrives, so a reassignment takes effect on the
     * next request.
     */
    private var reply: suspend (ApplicationCall) -> Unit = {}
    /**
     * Port 0 lets the OS choose a free port; base reads the bound port back from the resolved
     * connector.
     */
    private val server = embeddedServer(CIO, port = 0) {
        routing { get("{...}") { seen += call.request.headers["Authorization"]; reply(call) } }
    }.start()
    private val base = "http://127.0.0.1:" + runBlocking { server.engine.resolvedConnectors().first().port }
    private var token: String? = "t1"
    private val reported = mutableListOf<SyncResult.ServerError>()

    /**
     * The URL defaults to the test server. recover is passed as onUnauthorized, and every error
     * given to onServerError is collected in reported.
     */
    private fun client(http: HttpClient = createHttpClient(base), url: String = base, recover: (suspend () -> Boolean)? = null) =
        StwrdApiClient(http, url, { token }, onUnauthorized = recover, onServerError = { e, _ -> reported += e })

    private suspend fun ApplicationCall.send(status: Int, body: ByteArray = ByteArray(0)) =
        respondBytes(body, ContentType("application", "x-protobuf"), HttpStatusCode.fromValue(status))

    private fun answer(status: Int, body: ByteArray = ByteArray(0)) { reply = { it.send(status, body) } }

    private fun me(c: StwrdApiClient = client()) = runBlocking { c.me() }

    @After fun stop() = server.stop(0, 0)

    @Test fun statusesAndEnvelopesBecomeSyncResults() {
        answer(200, DeviceInfo(id = "d1").encode())
        assertEquals(SyncResult.Ok(DeviceInfo(id = "d1")), me())
        answer(429, ErrorEnvelope(code = "slow_down", message = "wait", retry_after_seconds = 7).encode())
        assertEquals(SyncResult.ServerError(429, "slow_down", "wait", 7), me())
        answer(503)
        // With an empty body the code falls back to unknown_error, and the message quotes the
        // status line.
        assertEquals(SyncResult.ServerError(503, "unknown_error", "Server returned 503 Service Unavailable"), me())
        answer(200, byteArrayOf(-1, -1, -1))
        // Three 0xFF bytes are not a valid protobuf message, so even a 200 yields decode_failed.
        assertEquals("decode_failed", (me() as SyncResult.ServerError).code)
        answer(400, ErrorEnvelope(code = "schema_too_old").encode())
        assertEquals(SyncResult.SchemaIncompatible(0, 0), me())
        // Only a 426 means this client is too old.
        answer(426, ErrorEnvelope(code = "upgrade").encode())
        assertTrue(ClientVersion.isOutdated(me()))
        assertFalse(ClientVersion.isOutdated(SyncResult.ServerError(401, "client_outdated", "")))
        // Five calls above failed (429, 503, decode failure, 400 and 426), yet four are expected
        // in reported, so one of those outcomes does not go to onServerError.
        assertEquals(4, reported.size)
        // No token: refused locally, nothing sent, nothing reported.
        token = null
        val sent = seen.size
        assertEquals("not_authenticated", (me() as SyncResult.ServerError).code)
        assertEquals(sent, seen.size)
        assertEquals(4, reported.size)
        token = "t1"
        reply = { delay(2_000) }
        // A separate client whose request timeout is 200 ms, against a server that waits 2 s
        // before answering, so the call has to end as Timeout.
        val impatient = HttpClient(ClientCIO) { install(HttpTimeout) { requestTimeoutMillis = 200 } }
        assertEquals(SyncResult.Timeout, me(client(impatient)))
        // Nothing normally listens on loopback port 1, so the connection fails before any HTTP
        // exchange.
        assertEquals(SyncResult.NetworkUnavailable, me(client(url = "http://127.0.0.1:1")))
    }

    @Test fun unauthorizedIsRetriedOnceAfterRecovery() {
        var recoveries = 0
        val recover: suspend () -> Boolean = { recoveries++; token = "t2"; true }
        // Only Bearer t2 is accepted. The first request, with t1, gets 401; recover switches the
        // token to t2, and the client's one retry succeeds.
        reply = { it.send(if (it.request.headers["Authorization"] == "Bearer t2") 200 else 401) }
        assertEquals(SyncResult.Ok(DeviceInfo()), me(client(recover = recover)))
        assertEquals(listOf("Bearer t1", "Bearer t2"), seen)
        assertTrue(reported.isEmpty())
        // A second 401 is final: no loop, and only that one is reported.
        answer(401, ErrorEnvelope(code = "invalid_token").encode())
        assertEquals(401, (me(client(recover = recover)) as SyncResult.ServerError).httpStatus)
        // Trace: two headers from the first call, then t2 gets 401, recover runs again, and the
        // retry with t2 gets 401 once more. That makes four requests and two recoveries.
        assertEquals(4, seen.size)
        assertEquals(2, recoveries)
        assertEquals(1, reported.size)
    }
}
