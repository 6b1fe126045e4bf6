package app.caltetor.stwrd.data

import app.caltetor.stwrd.db.StewardDatabase
import kotlinx.datetime.Clock

/**
 * Local photo cache keyed by `user_id` → `avatar_id`. A row is fresh iff the
 * cached `avatar_id` equals the wanted one; otherwise the bytes are stale (or
 * absent) and must be re-pulled. Old rows are dropped via [evictFetchedBefore].
 */
class AvatarRepository(private val db: StewardDatabase) {
    private val q get() = db.stewardDatabaseQueries

    /** Cached bytes for [userId] when its row matches [avatarId]; else null. */
    fun cached(userId: String, avatarId: String): ByteArray? {
        // A blank avatarId never counts as cached, matching missing(), which skips blank ids.
        if (avatarId.isEmpty()) return null
        val row = q.selectAvatar(userId).executeAsOneOrNull() ?: return null
        return if (row.avatar_id == avatarId) row.bytes else null
    }

    fun put(userId: String, avatarId: String, bytes: ByteArray) {
        // The fetch time stored here is what evictFetchedBefore compares against.
        q.upsertAvatar(userId, avatarId, bytes, Clock.System.now().toEpochMilliseconds())
    }

    /** `user_id → avatar_id` for every cached avatar. */
    fun cachedIds(): Map<String, String> =
        q.cachedAvatarIds().executeAsList().associate { it.user_id to it.avatar_id }

    /**
     * The `user_id`s in [wanted] that still need a fetch: no cached row or a
     * different `avatar_id`. Entries with a blank `avatar_id` are skipped.
     */
    fun missing(wanted: Map<String, String>): List<String> {
        val cached = cachedIds()
        // Example: wanted {a→x, b→"", c→y} with cached {a→x, c→z} gives [c].
        return wanted
            .filter { (userId, avatarId) -> avatarId.isNotEmpty() && cached[userId] != avatarId }
            .keys
            .toList()
    }

    fun evictFetchedBefore(cutoffMs: Long) {
        // This drops rows fetched before cutoffMs even when they still match the wanted avatar_id.
        q.deleteAvatarsFetchedBefore(cutoffMs)
    }

    fun count(): Long = q.avatarCount().executeAsOne()
}
