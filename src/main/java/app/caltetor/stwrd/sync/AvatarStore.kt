/*
 * Keeps a published map from user id to avatar JPEG bytes, filled from a local repository and
 * topped up from the API only for avatars it lacks. start evicts stored avatars fetched more than
 * fourteen days ago. Each sync runs on a background scope under one mutex, so overlapping calls
 * finish one at a time and never interleave their writes to the flow. A sync first publishes the
 * cached subset of the wanted avatars, then adds any freshly downloaded images to it.
 */
package app.caltetor.stwrd.sync

import app.caltetor.stwrd.data.AvatarRepository
import app.caltetor.stwrd.net.StwrdApiClient
import app.caltetor.stwrd.net.SyncResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock

class AvatarStore(
    private val repo: AvatarRepository,
    private val api: StwrdApiClient,
    private val operatorId: () -> String,
    private val operatorIsExternal: () -> Boolean,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val fetchMutex = Mutex()

    private val _avatars = MutableStateFlow<Map<String, ByteArray>>(emptyMap())
    val avatars: StateFlow<Map<String, ByteArray>> = _avatars.asStateFlow()

    /**
     * User ids the server answered with an empty image or avatar id; they are not asked for again,
     * and nothing shown ever removes them.
     */
    private val known = mutableSetOf<String>()

    fun start() {
        // The cutoff is 14 × 86_400_000 = 1_209_600_000 ms before now.
        scope.launch { repo.evictFetchedBefore(Clock.System.now().toEpochMilliseconds() - MAX_AGE_DAYS * DAY_MS) }
    }

    fun sync(eventId: String, wanted: Map<String, String>) {
        scope.launch {
            fetchMutex.withLock {
                // External operators see no avatars, and nothing is read or fetched for them.
                if (operatorIsExternal()) {
                    _avatars.value = emptyMap()
                    return@withLock
                }
                val cached = wanted.mapNotNull { (uid, aid) ->
                    repo.cached(uid, aid)?.let { uid to it }
                }.toMap()
                _avatars.value = cached
                if (wanted.isEmpty()) return@withLock
                // The map passed in is keyed by user id with the avatar id as value.
                val missing = repo.missing(wanted).filterNot { it in known }
                if (missing.isEmpty()) return@withLock
                val result = api.memberAvatars(eventId, operatorId(), missing)
                if (result is SyncResult.Ok) {
                    val fresh = mutableMapOf<String, ByteArray>()
                    for (avatar in result.value.avatars) {
                        val jpeg = avatar.jpeg.toByteArray()
                        if (jpeg.isEmpty() || avatar.avatar_id.isEmpty()) {
                            known += avatar.user_id
                        } else {
                            repo.put(avatar.user_id, avatar.avatar_id, jpeg)
                            fresh[avatar.user_id] = jpeg
                        }
                    }
                    if (fresh.isNotEmpty()) {
                        _avatars.value = _avatars.value + fresh
                    }
                }
            }
        }
    }

    private companion object {
        const val MAX_AGE_DAYS = 14L
        const val DAY_MS = 86_400_000L
    }
}
