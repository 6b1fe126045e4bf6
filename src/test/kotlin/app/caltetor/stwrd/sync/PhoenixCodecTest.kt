/*
 * Fixes the exact byte layout of PhoenixCodec frames in the Phoenix channels V2 binary format and
 * checks that encode and decode round-trip. The header is a kind byte followed by one length byte
 * for each string field; then come the strings and the payload.
 */
package app.caltetor.stwrd.sync

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PhoenixCodecTest {
    private val data = byteArrayOf(9, 8)

    @Test
    fun clientPushHasTheV2LayoutAndReadsBack() {
        val frame = PhoenixCodec.encodePush("1", "12", "t:x", "command", data)
        // Kind 0 is a push. The lengths 1, 2, 3 and 7 belong to "1", "12", "t:x" and "command".
        assertArrayEquals(byteArrayOf(0, 1, 2, 3, 7) + "112t:xcommand".encodeToByteArray() + data, frame)
        val push = PhoenixCodec.decodePush(frame)!!
        assertEquals(listOf("1", "12", "t:x", "command"), listOf(push.joinRef, push.ref, push.topic, push.event))
        assertArrayEquals(data, push.data)
    }

    @Test
    fun serverFramesDecodeToReplyAndPush() {
        val reply = PhoenixCodec.decode(PhoenixCodec.encodeReply("1", "12", "t:x", "ok", data)) as PhoenixCodec.Inbound.Reply
        assertEquals(listOf("12", "ok"), listOf(reply.ref, reply.status))
        assertArrayEquals(data, reply.data)
        val push = PhoenixCodec.decode(PhoenixCodec.encodeServerPush("1", "t:x", "snapshot", data)) as PhoenixCodec.Inbound.Push
        assertEquals("snapshot", push.event)
        assertArrayEquals(data, push.data)
        val broadcast = PhoenixCodec.decode(PhoenixCodec.encodeBroadcast("t:x", "event_list", data)) as PhoenixCodec.Inbound.Push
        assertEquals("event_list", broadcast.event)
        // Kind 2 is a broadcast, which carries only topic and event: 3 for "t:x" and 10 for
        // "event_list".
        assertArrayEquals(byteArrayOf(2, 3, 10) + "t:xevent_list".encodeToByteArray() + data, PhoenixCodec.encodeBroadcast("t:x", "event_list", data))
        // A truncated reply header and an unknown kind byte both decode to null rather than
        // throwing.
        assertNull(PhoenixCodec.decode(byteArrayOf(1, 5, 0)))
        assertNull(PhoenixCodec.decode(byteArrayOf(7)))
    }
}
