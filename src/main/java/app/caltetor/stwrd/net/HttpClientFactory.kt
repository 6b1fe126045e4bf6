package app.caltetor.stwrd.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.websocket.WebSockets

/** The app's one HTTP client; callers build absolute URLs from [baseUrl] themselves. */
@Suppress("UNUSED_PARAMETER")
fun createHttpClient(baseUrl: String): HttpClient = HttpClient(CIO) {
    install(WebSockets)
    install(HttpTimeout) {
        connectTimeoutMillis = 10_000
        requestTimeoutMillis = 20_000
    }
}
