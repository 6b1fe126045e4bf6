package app.caltetor.stwrd.sync

import java.nio.ByteBuffer

/**
 * Phoenix channels v2 binary frames: a kind byte, one length byte per string, the UTF-8
 * strings, then the raw payload. Kind 0 is a push (client → server with a ref, server → client
 * without), 1 a reply, 2 a broadcast.
 */
object PhoenixCodec {
    private const val PUSH: Byte = 0
    private const val REPLY: Byte = 1
    private const val BROADCAST: Byte = 2

    /** What the client reads from the server. */
    sealed interface Inbound {
        class Reply(val ref: String, val status: String, val data: ByteArray) : Inbound
        class Push(val event: String, val data: ByteArray) : Inbound
    }

    /** A client push as the server reads it. */
    class ClientPush(val joinRef: String, val ref: String, val topic: String, val event: String, val data: ByteArray)

    fun encodePush(joinRef: String, ref: String, topic: String, event: String, payload: ByteArray): ByteArray =
        frame(PUSH, listOf(joinRef, ref, topic, event), payload)

    fun encodeReply(joinRef: String, ref: String, topic: String, status: String, payload: ByteArray): ByteArray =
        frame(REPLY, listOf(joinRef, ref, topic, status), payload)

    /** A server push to one client (no ref). */
    fun encodeServerPush(joinRef: String, topic: String, event: String, payload: ByteArray): ByteArray =
        frame(PUSH, listOf(joinRef, topic, event), payload)

    fun encodeBroadcast(topic: String, event: String, payload: ByteArray): ByteArray =
        frame(BROADCAST, listOf(topic, event), payload)

    /** A server frame as the client reads it; null for an unknown kind or a short frame. */
    fun decode(bytes: ByteArray): Inbound? = runCatching {
        when (bytes[0]) {
            REPLY -> read(bytes, 4).let { (s, data) -> Inbound.Reply(s[1], s[3], data) }
            PUSH -> read(bytes, 3).let { (s, data) -> Inbound.Push(s[2], data) }
            BROADCAST -> read(bytes, 2).let { (s, data) -> Inbound.Push(s[1], data) }
            else -> null
        }
    }.getOrNull()

    /** A client push as the server reads it; null for any other frame. */
    fun decodePush(bytes: ByteArray): ClientPush? = runCatching {
        if (bytes[0] != PUSH) return null
        read(bytes, 4).let { (s, data) -> ClientPush(s[0], s[1], s[2], s[3], data) }
    }.getOrNull()

    private fun frame(kind: Byte, parts: List<String>, payload: ByteArray): ByteArray {
        val encoded = parts.map { it.encodeToByteArray() }
        require(encoded.all { it.size <= 255 }) { "frame field longer than 255 bytes" }
        val buf = ByteBuffer.allocate(1 + parts.size + encoded.sumOf { it.size } + payload.size)
        buf.put(kind)
        encoded.forEach { buf.put(it.size.toByte()) }
        encoded.forEach { buf.put(it) }
        return buf.put(payload).array()
    }

    private fun read(bytes: ByteArray, count: Int): Pair<List<String>, ByteArray> {
        var at = 1 + count
        val strings = (1..count).map { i ->
            val len = bytes[i].toInt() and 0xFF
            require(at + len <= bytes.size)
            bytes.decodeToString(at, at + len).also { at += len }
        }
        return strings to bytes.copyOfRange(at, bytes.size)
    }
}
