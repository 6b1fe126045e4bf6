/*
 * Adapts the sync layer's outbox contract to generated queries on the inventory_outbox table,
 * renaming camelCase parameters to snake_case columns. Rows enter through enqueue. The ack, mark,
 * bump and rewrite calls then act on a row by its clientRef, and reads return rows as StoredRow
 * through toStored. Callers that need several of these calls to commit together run them inside
 * transaction.
 */
package app.caltetor.stwrd.data

import app.caltetor.stwrd.db.Inventory_outbox
import app.caltetor.stwrd.db.StewardDatabase
import app.caltetor.stwrd.sync.OutboxStorage
import app.caltetor.stwrd.sync.StoredRow

/** [OutboxStorage] over the `inventory_outbox` table. Stateless — every call hits the shared
 *  [StewardDatabase] via generated query functions. */
class KioskOutboxStorage(private val db: StewardDatabase) : OutboxStorage {
    /**
     * A getter, so the query object is fetched from db on each access instead of being captured at
     * construction.
     */
    private val q get() = db.stewardDatabaseQueries

    override fun enqueue(
        clientRef: String, kind: String, payload: ByteArray, receiptPath: String?,
        dependsOn: String?, origin: String?, createdAt: Long,
    ) {
        q.invEnqueue(
            client_ref = clientRef, kind = kind, payload = payload, receipt_path = receiptPath,
            depends_on = dependsOn, origin = origin, created_at = createdAt,
        )
    }

    override fun pendingRows(): List<StoredRow> = q.invPendingRows().executeAsList().map { it.toStored() }

    override fun allRows(): List<StoredRow> = q.invAllRows().executeAsList().map { it.toStored() }

    /**
     * Null when no row has this clientRef; executeAsOneOrNull throws if the query returns more
     * than one row.
     */
    override fun rowByRef(clientRef: String): StoredRow? =
        q.invRowByRef(clientRef).executeAsOneOrNull()?.toStored()

    override fun ack(clientRef: String) { q.invAck(clientRef) }

    override fun markFailed(
        clientRef: String, code: String?, message: String?,
        conflictItemId: String?, conflictItemName: String?, conflictItemActive: Boolean?,
    ) {
        // conflictItemActive is stored as 1 for true and 0 for false, and stays null when absent;
        // toStored reverses this.
        q.invMarkFailed(
            error_code = code, error_message = message,
            conflict_item_id = conflictItemId, conflict_item_name = conflictItemName,
            conflict_item_active = conflictItemActive?.let { if (it) 1L else 0L },
            client_ref = clientRef,
        )
    }

    override fun markBlocked(clientRef: String) { q.invMarkBlocked(clientRef) }

    override fun markPending(clientRef: String) { q.invMarkPending(clientRef) }

    override fun bumpAttempts(clientRef: String) { q.invBumpAttempts(clientRef) }

    override fun rewritePayload(clientRef: String, payload: ByteArray, dependsOn: String?) {
        q.invRewritePayload(payload = payload, depends_on = dependsOn, client_ref = clientRef)
    }

    /**
     * Returns whatever block returns; if block throws, SQLDelight rolls the transaction back and
     * the exception propagates.
     */
    override fun <T> transaction(block: () -> T): T = db.transactionWithResult { block() }

    /**
     * Only a stored 1 maps back to true; any other number reads as false, and null stays null.
     */
    private fun Inventory_outbox.toStored() = StoredRow(
        clientRef = client_ref,
        kind = kind,
        payload = payload,
        receiptPath = receipt_path,
        dependsOn = depends_on,
        status = status,
        errorCode = error_code,
        errorMessage = error_message,
        conflictItemId = conflict_item_id,
        conflictItemName = conflict_item_name,
        conflictItemActive = conflict_item_active?.let { it == 1L },
        origin = origin,
        attempts = attempts,
        createdAt = created_at,
    )
}
