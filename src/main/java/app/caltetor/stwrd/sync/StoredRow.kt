/*
 * Holds one stored sync row as an immutable value, with payload bytes, status, error and conflict
 * fields, attempt count and creation time.
 */
package app.caltetor.stwrd.sync

/**
 * The generated equals and hashCode compare the ByteArray payload by reference, not by its
 * contents.
 */
data class StoredRow(
    val clientRef: String,
    val kind: String,
    val payload: ByteArray,
    val receiptPath: String?,
    val dependsOn: String?,
    val status: String,
    val errorCode: String?,
    val errorMessage: String?,
    val conflictItemId: String?,
    val conflictItemName: String?,
    val conflictItemActive: Boolean?,
    val origin: String?,
    val attempts: Long,
    val createdAt: Long,
)
