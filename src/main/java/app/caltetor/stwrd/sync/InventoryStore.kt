package app.caltetor.stwrd.sync

import app.caltetor.core.scan.ReceiptPdf
import app.caltetor.proto.v1.stwrd.CreateInventoryItem
import app.caltetor.proto.v1.stwrd.FinalizePurchaseRequest
import app.caltetor.proto.v1.stwrd.FinalizePurchaseResponse
import app.caltetor.proto.v1.stwrd.FinalizeStocktake
import app.caltetor.proto.v1.stwrd.InventoryItem
import app.caltetor.proto.v1.stwrd.InventorySnapshot
import app.caltetor.proto.v1.stwrd.ItemPriceEntry
import app.caltetor.proto.v1.stwrd.PurchaseSessionList
import app.caltetor.proto.v1.stwrd.ReceiptUpload
import app.caltetor.proto.v1.stwrd.StocktakeCountLine
import app.caltetor.proto.v1.stwrd.Command
import app.caltetor.proto.v1.stwrd.AddItemCode
import app.caltetor.proto.v1.stwrd.DeleteSaleCategory
import app.caltetor.proto.v1.stwrd.DeleteSaleItem
import app.caltetor.proto.v1.stwrd.LinkSaleItemProduct
import app.caltetor.proto.v1.stwrd.RemoveItemCode
import app.caltetor.proto.v1.stwrd.SeedEventMenuFromCatalog
import app.caltetor.proto.v1.stwrd.SetItemActive
import app.caltetor.proto.v1.stwrd.SetItemPrice
import app.caltetor.proto.v1.stwrd.UnlinkSaleItemProduct
import app.caltetor.proto.v1.stwrd.UpsertCatalogSaleItem
import app.caltetor.proto.v1.stwrd.UpsertEventSaleItem
import app.caltetor.proto.v1.stwrd.UpsertSaleCategory
import app.caltetor.stwrd.data.CachedInventory
import app.caltetor.stwrd.data.InventoryCache
import app.caltetor.stwrd.data.ReceiptBlobs
import app.caltetor.stwrd.net.StwrdApiClient
import app.caltetor.stwrd.net.SyncResult
import app.caltetor.stwrd.ui.inventory.NewItemDraft

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Kiosk inventory store: the cached server snapshot, the durable outbox of [Command]s,
 * and the drain that sends queued commands to the server.
 */
class InventoryStore(
    private val realtime: RealtimeClient,
    private val api: StwrdApiClient,
    internal val cache: InventoryCache,
    val outbox: Outbox,
    internal val receipts: ReceiptBlobs,
    private val deviceId: () -> String? = { null },
    private val operatorId: () -> String = { "" },
    /** Code lookup used by [preflight]; null = ask the server. */
    private val resolveCode: (suspend (String) -> Preflight.Resolved?)? = null,
    /** Bound for the pre-drain freshness wait in [refreshSnapshot]: a live snapshot that
     *  doesn't arrive in time lets the drain proceed on the existing snapshot. */
    private val freshSnapshotTimeoutMs: Long = 2_000,
    /** Called with (error code, operator id) when the server refuses a command. */
    private val onCommandRefused: (code: String, operatorId: String) -> Unit = { _, _ -> },
) {
    // SupervisorJob keeps one failing collector or drain from cancelling the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Enqueuers run on this serial lane, not the caller's (possibly UI) thread. */
    private val enqueueScope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    /** The transport the outbox flushes through. */
    private val transport = KioskTransport(realtime, api, onCommandRefused)

    /** Coalescing drain: at most ONE drain runs; requests made meanwhile trigger another round. */
    private val drainMutex = Mutex()
    private val drainRequested = AtomicBoolean(false)

    private var started = false

    /** When the live link last came up; cached snapshots received before this are stale. */
    internal var connectedAtMs: Long = 0

    val working = combine(cache.snapshot, outbox.rows) { cached, rows -> workingReducer(cached, rows) }
        .stateIn(scope, SharingStarted.Eagerly, null)

    /** Convenience: just the overlaid snapshot. */
    val snapshot: StateFlow<InventorySnapshot?> = working
        .map { it?.snapshot }
        .stateIn(scope, SharingStarted.Eagerly, null)

    /** The raw CACHED snapshot (no pending-create overlay) plus when it was received. */
    val serverSnapshot: StateFlow<CachedInventory?> get() = cache.snapshot

    val connected: StateFlow<Boolean> get() = realtime.connected
    val pending: StateFlow<Int> get() = outbox.pending
    val failed: StateFlow<Int> get() = outbox.failed

    /** Server results for finalize_purchase commands. */
    val purchaseResults: StateFlow<Map<String, FinalizePurchaseResponse>> get() = outbox.purchaseResults

    /** Discard every queued change without sending anything to the server. */
    suspend fun discardQueue() {
        // Only rows present at this moment are discarded; ones appended meanwhile stay queued.
        outbox.rows.value.forEach { outbox.discard(it.clientRef) }
    }

    // --- cached purchase history ---

    private val _purchaseHistory = MutableStateFlow<PurchaseSessionList?>(null)
    val purchaseHistory: StateFlow<PurchaseSessionList?> = _purchaseHistory.asStateFlow()

    fun start() {
        // A second call is a no-op.
        if (started) return
        started = true
        cache.load()
        // Drop receipt rows that no queued command depends on any more.
        sweepOrphanReceipts()
        // Every live snapshot replaces the cached one.
        scope.launch { realtime.inventorySnapshots.collect { cache.put(it) } }
        scope.launch {
            realtime.connected.collect { up ->
                if (up) {
                    // Recorded before drain() so refreshSnapshot judges snapshots against this
                    // connection.
                    connectedAtMs = Clock.System.now().toEpochMilliseconds()
                    drain()
                }
            }
        }
        // Safety net: periodic drain while anything is pending.
        scope.launch {
            while (true) {
                // Retries every 30 s, but only while the pending count is above zero.
                delay(30_000)
                if (outbox.pending.value > 0) drain()
            }
        }
    }

    // --- sync ---

    /**
     * Drain the outbox: refresh the snapshot when needed, preflight queued creates, then
     * flush. Concurrent calls coalesce: only the call that wins the mutex drains, and a
     * request made during a round triggers another round.
     */
    suspend fun drain() {
        // Coalesce: mark requested, and only the call that wins the mutex drains.
        drainRequested.set(true)
        // The outer loop covers a request set just after the inner getAndSet returned false but
        // before unlock, when this caller's tryLock would otherwise lose to nobody; it retries the
        // lock instead of leaving that request unserved.
        while (drainMutex.tryLock()) {
            try {
                // The flag is cleared before each round, so any drain() made during refresh,
                // preflight or flush sets it again and causes one more full round.
                while (drainRequested.getAndSet(false)) {
                    refreshSnapshot()
                    preflight()
                    outbox.flush(transport, receipts)
                }
            } finally {
                drainMutex.unlock()
            }
            // A producer may have won the race against the final getAndSet above.
            if (!drainRequested.get()) break
        }
    }

    /**
     * Discard receipt rows that no other outbox row depends on.
     */
    internal fun sweepOrphanReceipts() {
        val rows = outbox.rows.value
        val referenced = rows.flatMap { it.dependsOn }.toSet()
        // A receipt row is orphaned when no row lists it in dependsOn.
        val orphans = rows.filter { it.kind == OutboxRow.Kind.Receipt && it.clientRef !in referenced }
        if (orphans.isEmpty()) return
        // Discards run in the background; start() does not wait for them.
        scope.launch { orphans.forEach { outbox.discard(it.clientRef) } }
    }

    // --- writes: build a Command, append to the outbox, drain ---

    fun item(id: String): InventoryItem? = snapshot.value?.items?.find { it.id == id }

    /** Offline lookup by barcode/QR code over the same snapshot the UI reads (server items
     *  with pending creates overlaid). null = unknown. */
    fun resolve(code: String): InventoryItem? {
        val k = code.trim()
        if (k.isEmpty()) return null
        return snapshot.value?.items?.find { item -> item.codes.any { it.code == k } }
    }

    /**
     * The cmd_ref of the queued create for [itemId], or null when no create for it is queued.
     */
    fun pendingCreateRef(itemId: String): String? =
        outbox.rows.value.firstOrNull { row ->
            val create = row.command?.create_inventory_item
            // A create with an empty id is identified by its cmd_ref, matching the rule in
            // preflight.
            create != null && create.id.ifEmpty { row.clientRef } == itemId
        }?.clientRef

    // Several lines for the same item yield one dependency.
    private fun pendingCreateRefs(itemIds: Iterable<String>): List<String> =
        itemIds.mapNotNull { pendingCreateRef(it) }.distinct()

    /**
     * Add a new item — appended durably so it works offline, and shows in [working]
     * immediately. Returns the item id generated here.
     */
    fun createItem(draft: NewItemDraft, symbology: String): String {
        val id = newUuid()
        val ref = newRef("create")
        val create = CreateInventoryItem(
            name = draft.name,
            unit = draft.unit,
            low_stock_threshold_milli = draft.lowStockThresholdMilli,
            code = draft.code,
            symbology = symbology,
            container_kind = draft.containerKind,
            pack_size_milli = draft.packSizeMilli,
            deposit_cents = draft.depositCents,
            id = id,
            allow_duplicate_name = draft.allowDuplicateName,
            brand = draft.brand,
        )
        // The append happens later on the enqueue lane, so the returned id may briefly not appear
        // in [working].
        enqueue(Command(client_ref = ref, create_inventory_item = create), origin = "item")
        return id
    }

    /**
     * Advisory server check: does the server's catalog know [code] (with its activity)?
     * Any failure counts as unknown.
     */
    suspend fun lookupCodeOnServer(code: String): CodeLookup {
        val k = code.trim()
        if (k.isEmpty()) return CodeLookup.Unknown
        val r = api.resolveCode(k)
        if (r is SyncResult.Ok) {
            val res = r.value
            // Known only when the server reports found and returns an item; anything else is
            // Unknown.
            res.item?.takeIf { res.found }?.let { return CodeLookup.Known(it, res.active) }
        }
        return CodeLookup.Unknown
    }

    sealed interface CodeLookup {
        data object Unknown : CodeLookup
        data class Known(val item: InventoryItem, val active: Boolean) : CodeLookup
    }

    // --- operator enrichment commands (catalog changes are queued; event changes go out directly) ---

    /** Upsert a catalog category. */
    fun upsertSaleCategory(name: String, youthDiscountable: Boolean, id: String = "") =
        enqueue(Command(client_ref = newRef("cat"), upsert_sale_category = UpsertSaleCategory(name, youthDiscountable, id)), origin = "catalog")

    fun deleteSaleCategory(id: String) =
        enqueue(Command(client_ref = newRef("cat"), delete_sale_category = DeleteSaleCategory(id)), origin = "catalog")

    fun linkSaleItemProduct(
        saleItemId: String,
        inventoryItemId: String,
        catalog: Boolean,
        label: String = "",
        unitsPerSaleMilli: Long = 0,
        id: String = "",
    ) {
        val cmd = Command(
            client_ref = newRef("link"),
            link_sale_item_product = LinkSaleItemProduct(id, saleItemId, inventoryItemId, label, unitsPerSaleMilli, catalog),
        )
        if (catalog) {
            // The linked inventory item may still be a queued create; chain onto it.
            enqueue(cmd, dependsOn = { listOfNotNull(pendingCreateRef(inventoryItemId)) }, origin = "catalog")
        } else {
            // Event-level changes skip the outbox, so they are neither retried nor ordered after
            // queued commands.
            sendDirect(cmd)
        }
    }

    fun unlinkSaleItemProduct(id: String, catalog: Boolean) {
        val cmd = Command(client_ref = newRef("unlink"), unlink_sale_item_product = UnlinkSaleItemProduct(id, catalog))
        if (catalog) enqueue(cmd, origin = "catalog") else sendDirect(cmd)
    }

    fun upsertCatalogSaleItem(id: String, name: String, priceCents: Int, categoryId: String, active: Boolean = true, guestPriceCents: Int = 0) =
        enqueue(Command(client_ref = newRef("sale"), upsert_catalog_sale_item = UpsertCatalogSaleItem(id, name, priceCents, categoryId, active, guestPriceCents)), origin = "catalog")

    fun upsertEventSaleItem(id: String, name: String, priceCents: Int, category: String, active: Boolean = true) =
        sendDirect(Command(client_ref = newRef("evsale"), upsert_event_sale_item = UpsertEventSaleItem(id, name, priceCents, category, active)))

    fun deleteSaleItem(id: String, catalog: Boolean) {
        val cmd = Command(client_ref = newRef("sale"), delete_sale_item = DeleteSaleItem(id, catalog))
        if (catalog) enqueue(cmd, origin = "catalog") else sendDirect(cmd)
    }

    fun seedEventMenuFromCatalog() =
        sendDirect(Command(client_ref = newRef("seed"), seed_event_menu_from_catalog = SeedEventMenuFromCatalog()))

    // --- operator item commands ---

    fun setItemPrice(itemId: String, priceCents: Int, validFromEpochMs: Long = 0, replaceFuture: Boolean = false) =
        enqueueFor(itemId, "price") { Command(client_ref = it, set_item_price = SetItemPrice(itemId, priceCents, validFromEpochMs, replaceFuture)) }

    // Any failure yields an empty list.
    suspend fun priceHistory(itemId: String): List<ItemPriceEntry> =
        (api.priceHistory(itemId) as? SyncResult.Ok)?.value?.entries.orEmpty()

    fun setItemActive(itemId: String, active: Boolean) =
        enqueueFor(itemId, "active") { Command(client_ref = it, set_item_active = SetItemActive(itemId, active)) }

    fun addItemCode(itemId: String, code: String, symbology: String) =
        enqueueFor(itemId, "code") { Command(client_ref = it, add_item_code = AddItemCode(itemId, code, symbology)) }

    fun removeItemCode(itemId: String, code: String) =
        enqueueFor(itemId, "uncode") { Command(client_ref = it, remove_item_code = RemoveItemCode(itemId, code)) }

    /** Queue a stocktake submission, chained onto any queued creates of its items. */
    fun finalizeStocktake(lines: List<StocktakeCountLine>, note: String, title: String = "", countedOn: String = "") =
        enqueue(
            Command(client_ref = newRef("count"), finalize_stocktake = FinalizeStocktake(note, lines, title, countedOn)),
            dependsOn = { pendingCreateRefs(lines.map { it.inventory_item_id }) }, origin = "stocktake",
        )

    // --- purchases ---

    /**
     * Refresh [purchaseHistory] over REST. Returns whether a list is now in hand.
     */
    suspend fun refreshPurchaseHistory(): Boolean {
        val r = api.purchases()
        if (r is SyncResult.Ok) {
            // On failure the previously held list is kept.
            _purchaseHistory.value = r.value
            return true
        }
        return false
    }

    /**
     * Queue a purchase: the receipt PDF is written and queued first, then finalize_purchase
     * is queued depending on the receipt row and on any queued creates of its items.
     */
    suspend fun finalizePurchase(request: FinalizePurchaseRequest, pages: List<ByteArray>): FinalizeOutcome {
        // Nothing is written or queued when there are no lines or no pages.
        if (request.lines.isEmpty() || pages.isEmpty()) return FinalizeOutcome.NoReceipt
        val blobSize = ReceiptPdf.estimateSize(pages)
        // Checked on the estimate, before anything is written or queued.
        if (blobSize > ReceiptPdf.MAX_BYTES) return FinalizeOutcome.TooLarge(blobSize)
        val buyRef = newRef("buy")
        // Read on the enqueue lane, after any create queued just before (as enqueue's dependsOn is).
        val lineParentRefs = enqueueScope.async { pendingCreateRefs(request.lines.map { it.inventory_item_id }) }.await()
        val receiptId = newUuid()
        // Receipt row first, then finalize_purchase depending on it.
        receipts.write(receiptId, ReceiptPdf.build(pages))
        outbox.enqueueReceipt(
            ReceiptUpload(
                receipt_id = receiptId,
                page_count = pages.size,
            ),
            receiptId = receiptId,
            origin = "purchase",
            dependsOn = lineParentRefs,
        )
        val zone = TimeZone.currentSystemDefault()
        // An empty receipt_date becomes today's date in the device time zone, as YYYY-MM-DD.
        val saleDate = request.receipt_date.ifEmpty { Clock.System.now().toLocalDateTime(zone).date.toString() }
        val stamped = request.copy(
            cmd_ref = buyRef,
            receipt_id = receiptId,
            receipt_date = saleDate,
            operator_id = operatorId(),
        )
        // finalize_purchase waits for both the receipt upload and any queued creates of its items.
        outbox.enqueuePurchase(stamped, dependsOn = listOf(outbox.receiptRef(receiptId)) + lineParentRefs)
        // Drain runs in the background; the caller gets Queued without waiting for the send.
        scope.launch { drain() }
        // Per line: qty_milli is thousandths, e.g. 2500 × 120 cents / 1000 = 300 cents.
        val total = request.lines.sumOf { line -> line.qty_milli * line.unit_cost_cents / 1000 }
        return FinalizeOutcome.Queued(
            QueuedPurchase(
                cmdRef = buyRef,
                receiptId = receiptId,
                totalCents = total + request.deposit_paid_cents - request.deposit_returned_cents,
            ),
        )
    }

    // --- internals ---

    private fun enqueueFor(itemId: String, prefix: String, build: (String) -> Command) =
        enqueue(build(newRef(prefix)), dependsOn = { listOfNotNull(pendingCreateRef(itemId)) }, origin = "item")

    /** The general enqueue: stamp operator_id, append (non-blocking), drain. Origin names
     *  the command family. */
    private fun enqueue(command: Command, dependsOn: () -> List<String> = { emptyList() }, origin: String? = null) {
        // operator_id is read at call time, not when the lane gets to the append.
        val stamped = command.copy(operator_id = operatorId())
        // Append on the serial enqueue lane so callers (incl. the UI thread) never block.
        enqueueScope.launch {
            // dependsOn is evaluated here, on the serial lane, so a create enqueued just before
            // (for example by createItem) is already in outbox.rows; evaluating it on the caller's
            // thread could miss that row.
            outbox.enqueue(stamped, dependsOn(), origin)
            // Drain is launched on the general scope so a long flush never holds up the
            // one-at-a-time enqueue lane.
            scope.launch { drain() }
        }
    }

    /**
     * Fire-and-forget over the live channel, bypassing the outbox.
     */
    private fun sendDirect(command: Command) {
        val stamped = command.copy(operator_id = operatorId())
        // Sent in the background; the caller gets no result.
        scope.launch { realtime.sendCommand(stamped) }
    }

    /**
     * Make sure the cached snapshot is current before queued creates are checked: when
     * connected, wait (bounded) for a snapshot received since the link came up; when
     * offline, fetch one over REST.
     */
    private suspend fun refreshSnapshot() {
        // Only needed while item creates are queued.
        if (outbox.pendingCreates().isEmpty()) return
        if (realtime.connected.value) {
            // A snapshot received since the link came up is already current.
            val freshSinceConnect = (cache.snapshot.value?.receivedAtEpochMs ?: 0) >= connectedAtMs
            if (freshSinceConnect) return
            // Best-effort: on timeout the drain proceeds on the existing snapshot.
            withTimeoutOrNull(freshSnapshotTimeoutMs) {
                cache.snapshot.filter { (it?.receivedAtEpochMs ?: 0) >= connectedAtMs }.first()
            }
        } else {
            (api.bootstrap() as? SyncResult.Ok)?.value?.inventory?.let { cache.put(it) }
        }
    }

    /**
     * Flag queued item creates that clash with items already known, before they are sent;
     * conflicts are marked on their outbox rows.
     */
    private suspend fun preflight() {
        // Without any cached snapshot no conflicts are marked this round; flush still runs.
        val snapshot = cache.snapshot.value?.value ?: return   // no baseline to decide against
        val copiedCreates = outbox.pendingCreates()
        if (copiedCreates.isEmpty()) return
        // Same id rule as pendingCreateRef: an empty id falls back to the row's ref.
        val pendingIds = copiedCreates.mapTo(HashSet()) { (ref, c) -> c.create_inventory_item!!.id.ifEmpty { ref } }
        val resolve: suspend (String) -> Preflight.Resolved? = resolveCode ?: { code ->
            (api.resolveCode(code) as? SyncResult.Ok)?.value?.let { res ->
                res.item?.takeIf { res.found }?.let { Preflight.Resolved(it, res.active) }
            }
        }
        for ((ref, command) in copiedCreates) {
            Preflight.check(command.create_inventory_item!!, snapshot, pendingIds, resolve)?.let { hit ->
                outbox.markConflict(ref, hit.code, hit.item, hit.active)
            }
        }
    }

    private fun newRef(prefix: String): String = outbox.newRef("${deviceId()?.take(8) ?: "dev"}-$prefix")

    /** RFC-4122-shaped random v4 UUID. */
    private fun newUuid(): String {
        val b = Random.nextBytes(16)
        // Sets the version nibble to 4, e.g. byte 0xAB becomes 0x4B.
        b[6] = ((b[6].toInt() and 0x0F) or 0x40).toByte()
        // Sets the variant's top two bits to 10, e.g. byte 0xFF becomes 0xBF.
        b[8] = ((b[8].toInt() and 0x3F) or 0x80).toByte()
        // Masking with 0xFF turns negative bytes into 0..255 before hex formatting; padding keeps
        // 0x0A as "0a", so the string is always 32 chars.
        val hex = b.joinToString("") { ((it.toInt() and 0xFF).toString(16)).padStart(2, '0') }
        // Groups the 32 hex chars as 8-4-4-4-12.
        return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
    }
}
