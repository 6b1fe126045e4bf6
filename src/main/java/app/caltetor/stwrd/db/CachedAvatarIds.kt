/*
 * Carries only the user and avatar id pair, without bytes or timestamp.
 */
package app.caltetor.stwrd.db

data class CachedAvatarIds(
    val user_id: String,
    val avatar_id: String,
)
