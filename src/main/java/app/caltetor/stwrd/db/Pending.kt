/*
 * Holds the Outbox fields except created_at: client reference, event id and command bytes.
 */
package app.caltetor.stwrd.db

data class Pending(
    val client_ref: String,
    val event_id: String,
    val command: ByteArray,
)
