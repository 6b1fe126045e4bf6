/*
 * Keeps a durable queue of serialized commands, each tagged with a clientRef and an event id, plus
 * a cached snapshot blob per event id. enqueue and cacheSnapshot stamp their rows with the current
 * system time in epoch millis. pending reads the queue back, ack acts on one clientRef, and count
 * reports the pending total.
 */
package app.caltetor.stwrd.data

import app.caltetor.stwrd.db.StewardDatabase
import kotlinx.datetime.Clock

/**
 * Durable offline outbox + on-device event cache, backed by the shared SQLDelight steward
 * schema.
 */
class OutboxRepository(private val db: StewardDatabase) {
    private val q get() = db.stewardDatabaseQueries

    data class OutboxCommand(val clientRef: String, val eventId: String, val command: ByteArray)

    fun enqueue(clientRef: String, eventId: String, command: ByteArray) {
        val now = Clock.System.now().toEpochMilliseconds()
        q.enqueue(client_ref = clientRef, event_id = eventId, command = command, created_at = now)
    }

    /**
     * All pending rows are loaded, then filtered in memory. A null eventId returns them
     * unfiltered; pending("e1") over rows for e1 and e2 keeps only the e1 rows.
     */
    fun pending(eventId: String? = null): List<OutboxCommand> =
        q.pending().executeAsList()
            .map { OutboxCommand(it.client_ref, it.event_id, it.command) }
            .let { rows -> if (eventId == null) rows else rows.filter { it.eventId == eventId } }

    fun ack(clientRef: String) = q.ack(clientRef)

    fun count(): Long = q.pendingCount().executeAsOne()

    fun cacheSnapshot(eventId: String, bytes: ByteArray) {
        val now = Clock.System.now().toEpochMilliseconds()
        q.upsertSnapshot(event_id = eventId, bytes = bytes, generated_at = now)
    }

    /**
     * Null when nothing has been cached for eventId.
     */
    fun cachedSnapshot(eventId: String): ByteArray? =
        q.selectSnapshot(eventId).executeAsOneOrNull()
}
