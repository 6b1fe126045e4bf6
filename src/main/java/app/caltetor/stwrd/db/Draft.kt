/*
 * Holds raw bytes tagged by a kind string, with their last update time.
 */
package app.caltetor.stwrd.db

data class Draft(
    val kind: String,
    val bytes: ByteArray,
    val updated_at: Long,
)
