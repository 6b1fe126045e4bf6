/*
 * Carries the bytes and generated_at columns of the single-row inventory_cache table.
 */
package app.caltetor.stwrd.db

data class SelectInventoryCache(
    val bytes: ByteArray,
    val generated_at: Long,
)
