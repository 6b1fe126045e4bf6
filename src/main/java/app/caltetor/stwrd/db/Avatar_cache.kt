/*
 * Pairs a user id and avatar id with raw bytes and a fetch timestamp.
 */
package app.caltetor.stwrd.db

data class Avatar_cache(
    val user_id: String,
    val avatar_id: String,
    val bytes: ByteArray,
    val fetched_at: Long,
)
