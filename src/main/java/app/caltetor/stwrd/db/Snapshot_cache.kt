/*
 * Holds one row of the snapshot_cache table, keyed by event_id, with its generation time.
 */
package app.caltetor.stwrd.db

data class Snapshot_cache(
    val event_id: String,
    val bytes: ByteArray,
    val generated_at: Long,
)
