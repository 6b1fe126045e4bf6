package app.caltetor.stwrd.sync

import app.caltetor.proto.v1.stwrd.CreateInventoryItem
import app.caltetor.proto.v1.stwrd.InventoryItem
import app.caltetor.proto.v1.stwrd.InventorySnapshot

/**
 * Checks a queued create against the items already known before it is sent: a code that an
 * item carries gives `duplicate_code`, a name an item has gives `duplicate_name`
 * (unless the create allows a duplicate name). A forced create is never flagged.
 */
object Preflight {
    /** What a code lookup found: the item and whether it is active. */
    data class Resolved(val item: InventoryItem, val active: Boolean)

    /** Case, outer and repeated whitespace do not tell two names apart. */
    fun normaliseName(name: String): String = name.trim().lowercase().replace(Regex("\\s+"), " ")

    /**
     * [snapshot] is the server's; items in [pendingIds] are queued creates, never a clash.
     * [resolve] asks the server for a code the snapshot lacks (it also knows inactive items).
     */
    suspend fun check(
        create: CreateInventoryItem,
        snapshot: InventorySnapshot,
        pendingIds: Set<String>,
        resolve: suspend (String) -> Resolved?,
    ): Duplicate? {
        if (create.force_create) return null
        val known = snapshot.items.filter { it.id !in pendingIds }
        val code = create.code.trim()
        if (code.isNotEmpty()) {
            known.firstOrNull { item -> item.codes.any { it.code == code } }
                ?.let { return Duplicate("duplicate_code", it, true) }
            resolve(code)?.takeIf { it.item.id !in pendingIds }
                ?.let { return Duplicate("duplicate_code", it.item, it.active) }
        }
        if (create.allow_duplicate_name) return null
        val name = normaliseName(create.name)
        return known.firstOrNull { normaliseName(it.name) == name }?.let { Duplicate("duplicate_name", it, true) }
    }
}
