/*
 * Carries the avatar_id and bytes columns of an avatar_cache row, without its user_id key.
 */
package app.caltetor.stwrd.db

data class SelectAvatar(
    val avatar_id: String,
    val bytes: ByteArray,
)
