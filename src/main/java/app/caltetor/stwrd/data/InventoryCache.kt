package app.caltetor.stwrd.data

import app.caltetor.proto.v1.stwrd.InventorySnapshot
import app.caltetor.stwrd.db.StewardDatabase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock

/**
 * Offline cache of the inventory snapshot. Stores the encoded snapshot bytes in the local database
 * so it survives process death, and exposes the current value through [snapshot].
 */
class InventoryCache(private val db: StewardDatabase) {
    private val _snapshot = MutableStateFlow<CachedInventory?>(null)
    val snapshot: StateFlow<CachedInventory?> = _snapshot.asStateFlow()

    private val q get() = db.stewardDatabaseQueries

    /** Re-read the cached snapshot from SQLite (synchronous). Call once on startup to hydrate in-memory. */
    fun load() {
        _snapshot.value = q.selectInventoryCache().executeAsOneOrNull()?.let { row ->
            runCatching { InventorySnapshot.ADAPTER.decode(row.bytes) }.getOrNull()
                ?.let { CachedInventory(it, row.generated_at) }
        }
    }

    /** Persist a freshly-pulled snapshot and update the in-memory flow. */
    fun put(snapshot: InventorySnapshot) {
        val now = Clock.System.now().toEpochMilliseconds()
        q.upsertInventoryCache(snapshot.encode(), now)
        _snapshot.value = CachedInventory(snapshot, now)
    }
}
