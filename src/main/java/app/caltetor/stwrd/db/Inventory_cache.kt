/*
 * Holds generated bytes under a numeric id with their generation time.
 */
package app.caltetor.stwrd.db

data class Inventory_cache(
    val id: Long,
    val bytes: ByteArray,
    val generated_at: Long,
)
