/*
 * One outbox entry: its payload, status, attempt count and creation time, plus nullable receipt,
 * dependency, error, conflict and origin details.
 */
package app.caltetor.stwrd.db

/**
 * Since payload is a ByteArray, the generated equals and hashCode compare it by reference, not
 * content.
 */
data class Inventory_outbox(
    val client_ref: String,
    val kind: String,
    val payload: ByteArray,
    val receipt_path: String?,
    val depends_on: String?,
    val status: String,
    val error_code: String?,
    val error_message: String?,
    val conflict_item_id: String?,
    val conflict_item_name: String?,
    val conflict_item_active: Long?,
    val origin: String?,
    val attempts: Long,
    val created_at: Long,
)
