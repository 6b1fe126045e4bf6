package app.caltetor.stwrd.sync

/**
 * Persistence access to the outbox rows.
 */
interface OutboxStorage {
    /** Wrap [block] in a single transaction so the caller's writes land atomically. */
    fun <T> transaction(block: () -> T): T

    /**
     * Rows in the Pending status.
     */
    fun pendingRows(): List<StoredRow>

    /** Every row. */
    fun allRows(): List<StoredRow>

    /** Fetch a single row, or null. */
    fun rowByRef(clientRef: String): StoredRow?

    /** Land a new outbox row. */
    fun enqueue(
        clientRef: String,
        kind: String,
        payload: ByteArray,
        receiptPath: String?,
        dependsOn: String?,
        origin: String?,
        createdAt: Long,
    )

    /** Acknowledge a successful sync. */
    fun ack(clientRef: String)

    /**
     * Records the rejection's code and message together with the conflicting item's details; any
     * of these may be null.
     */
    fun markFailed(
        clientRef: String,
        code: String?,
        message: String?,
        conflictItemId: String?,
        conflictItemName: String?,
        conflictItemActive: Boolean?,
    )

    fun markBlocked(clientRef: String)

    fun markPending(clientRef: String)

    /** Increment the row's `attempts` counter. */
    fun bumpAttempts(clientRef: String)

    /** Patch the payload bytes and dependency edge of an existing row. */
    fun rewritePayload(clientRef: String, payload: ByteArray, dependsOn: String?)
}
