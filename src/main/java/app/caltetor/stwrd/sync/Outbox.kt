package app.caltetor.stwrd.sync

import app.caltetor.core.scan.ReceiptFiles
import app.caltetor.proto.v1.stwrd.Command
import app.caltetor.proto.v1.stwrd.FinalizePurchaseRequest
import app.caltetor.proto.v1.stwrd.FinalizePurchaseResponse
import app.caltetor.proto.v1.stwrd.InventoryItem
import app.caltetor.proto.v1.stwrd.ReceiptUpload
import app.caltetor.proto.v1.stwrd.SetItemActive
import app.caltetor.stwrd.sync.OutboxRow.Kind
import app.caltetor.stwrd.sync.OutboxRow.Status
import app.caltetor.stwrd.ui.inventory.transitiveDependents
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okio.ByteString.Companion.toByteString

/**
 * The durable inventory queue over [OutboxStorage]. Rows are sent in the order they were queued;
 * a row waits until every row it depends on has been sent, and a refused row blocks the rows
 * that depend on it until it is retried, resolved or discarded.
 */
class Outbox(private val storage: OutboxStorage) {
    private val _rows = MutableStateFlow<List<OutboxRow>>(emptyList())
    val rows: StateFlow<List<OutboxRow>> = _rows.asStateFlow()
    private val _pending = MutableStateFlow(0)
    val pending: StateFlow<Int> = _pending.asStateFlow()
    private val _failed = MutableStateFlow(0)
    val failed: StateFlow<Int> = _failed.asStateFlow()
    private val _purchaseResults = MutableStateFlow<Map<String, FinalizePurchaseResponse>>(emptyMap())
    /** Server answers to sent purchases, by their cmd ref. */
    val purchaseResults: StateFlow<Map<String, FinalizePurchaseResponse>> = _purchaseResults.asStateFlow()
    private val seq = AtomicLong(0)

    init { refresh() }

    fun enqueue(command: Command, dependsOn: List<String> = emptyList(), origin: String? = null) =
        add(command.client_ref, Kind.Command, command.encode(), null, dependsOn, origin)

    /** Queue a receipt upload; its bytes are read from [ReceiptFiles] by its receipt id when sent. */
    fun enqueueReceipt(upload: ReceiptUpload, receiptId: String, origin: String?, dependsOn: List<String> = emptyList()) =
        add(receiptRef(receiptId), Kind.Receipt, upload.encode(), upload.receipt_id, dependsOn, origin)

    fun enqueuePurchase(request: FinalizePurchaseRequest, dependsOn: List<String> = emptyList()) =
        add(request.cmd_ref, Kind.Purchase, request.encode(), null, dependsOn, "purchase")

    fun receiptRef(receiptId: String): String = "receipt-$receiptId"

    fun newRef(prefix: String): String = "$prefix-${System.currentTimeMillis()}-${seq.incrementAndGet()}"

    /** Pending rows that create an item, as (ref, command). */
    fun pendingCreates(): List<Pair<String, Command>> = _rows.value
        .filter { it.status == Status.Pending }
        .mapNotNull { row -> row.command?.takeIf { it.create_inventory_item != null }?.let { row.clientRef to it } }

    /** Fail a create that clashes with [item] before it is sent, and block what depends on it. */
    fun markConflict(ref: String, code: String, item: InventoryItem, active: Boolean) = write {
        storage.markFailed(ref, code, null, item.id, item.name, active)
        block(ref)
    }

    /**
     * Send the pending rows in order. A row whose dependency is still queued is held back; one whose
     * dependency failed is blocked. No answer at all stops the round.
     */
    suspend fun flush(transport: OutboxTransport, receipts: ReceiptFiles) {
        for (row in rows.value.filter { it.status == Status.Pending }) {
            val deps = row.dependsOn.mapNotNull { storage.rowByRef(it) }
            if (deps.any { it.status != "pending" }) { write { storage.markBlocked(row.clientRef) }; continue }
            if (deps.isNotEmpty()) continue
            val outcome: SendOutcome<*> = when (row.kind) {
                Kind.Command -> transport.sendCommands(listOf(row.command ?: continue))?.firstOrNull()
                    ?.let { if (it.ok) SendOutcome.Ok(Unit) else SendOutcome.Refused(it.error_code, it.error_message) }
                Kind.Receipt -> when (val pdf = row.receiptPath?.let(receipts::read)) {
                    null -> SendOutcome.Refused("receipt_missing", "")
                    else -> transport.sendReceipt(row.receipt!!.copy(pdf = pdf.toByteString()))
                }
                Kind.Purchase -> transport.sendPurchase(row.purchase ?: continue)
                else -> continue
            } ?: break
            when (outcome) {
                is SendOutcome.Ok -> write {
                    storage.ack(row.clientRef)
                    if (row.kind == Kind.Receipt) receipts.delete(row.receiptPath!!)
                    (outcome.value as? FinalizePurchaseResponse)?.let { _purchaseResults.value += row.clientRef to it }
                }
                is SendOutcome.Retry -> write { storage.bumpAttempts(row.clientRef) }
                is SendOutcome.Refused -> write {
                    storage.markFailed(row.clientRef, outcome.code, outcome.message, null, null, null)
                    block(row.clientRef)
                }
            }
        }
    }

    /** Drop [ref] and every row that depends on it. */
    fun discard(ref: String) = write {
        (transitiveDependents(load(), ref).map { it.clientRef } + ref).forEach(storage::ack)
    }

    /** Put a failed row back in the queue, with the rows it blocked. */
    fun retry(ref: String) = write {
        storage.markPending(ref)
        unblock(ref)
    }

    /**
     * Resolve a clashing create by using the existing item: the dependents are pointed at
     * [existingId]. An inactive existing item is made active again in the create's place.
     */
    fun useExisting(ref: String, existingId: String, active: Boolean) {
        val row = rows.value.firstOrNull { it.clientRef == ref } ?: return
        val command = row.command ?: return
        val from = command.create_inventory_item?.id?.ifEmpty { ref } ?: return
        val dependents = transitiveDependents(rows.value, ref)
        write {
            if (active) storage.ack(ref) else {
                val reactivate = Command(client_ref = ref, operator_id = command.operator_id, set_item_active = SetItemActive(existingId, true))
                storage.rewritePayload(ref, reactivate.encode(), row.dependsOn.joined())
                storage.markPending(ref)
            }
            for (d in dependents) {
                val payload = d.command?.let { CommandRewrite.replaceItemId(it, from, existingId).encode() }
                    ?: d.purchase?.let { CommandRewrite.replaceItemId(it, from, existingId).encode() }
                    ?: d.payload
                storage.rewritePayload(d.clientRef, payload, (if (active) d.dependsOn - ref else d.dependsOn).joined())
                if (d.status == Status.Blocked) storage.markPending(d.clientRef)
            }
        }
    }

    /** Queue [command] in place of [ref]'s payload and send it again. */
    fun replace(ref: String, command: Command) {
        val row = rows.value.firstOrNull { it.clientRef == ref } ?: return
        write {
            storage.rewritePayload(ref, command.encode(), row.dependsOn.joined())
            storage.markPending(ref)
            unblock(ref)
        }
    }

    private fun add(ref: String, kind: Kind, payload: ByteArray, receiptPath: String?, dependsOn: List<String>, origin: String?) =
        write { storage.enqueue(ref, kind.name.lowercase(), payload, receiptPath, dependsOn.joined(), origin, System.currentTimeMillis()) }

    private fun block(ref: String) = transitiveDependents(load(), ref)
        .filter { it.status == Status.Pending }.forEach { storage.markBlocked(it.clientRef) }

    private fun unblock(ref: String) = transitiveDependents(load(), ref)
        .filter { it.status == Status.Blocked }.forEach { storage.markPending(it.clientRef) }

    private fun write(change: () -> Unit) {
        storage.transaction(change)
        refresh()
    }

    @Synchronized
    private fun refresh() {
        val all = load()
        _rows.value = all
        _pending.value = all.count { it.status == Status.Pending }
        _failed.value = all.count { it.status == Status.Failed }
    }

    private fun load(): List<OutboxRow> = storage.allRows().map { it.toRow() }

    private fun List<String>.joined(): String? = takeIf { it.isNotEmpty() }?.joinToString(",")

    private fun StoredRow.toRow() = OutboxRow(
        clientRef, Kind.entries.first { it.name.equals(kind, true) }, payload, receiptPath,
        dependsOn?.split(',').orEmpty(), Status.entries.first { it.name.equals(status, true) },
        errorCode, errorMessage, conflictItemId, conflictItemName, conflictItemActive, origin, attempts, createdAt,
    )
}
