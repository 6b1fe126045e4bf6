/*
 * Pairs a client reference and event id with command bytes and creation time.
 */
package app.caltetor.stwrd.db

data class Outbox(
    val client_ref: String,
    val event_id: String,
    val command: ByteArray,
    val created_at: Long,
)
