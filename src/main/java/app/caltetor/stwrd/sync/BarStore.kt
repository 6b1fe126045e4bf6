package app.caltetor.stwrd.sync

import app.caltetor.proto.v1.stwrd.AddFreeItem
import app.caltetor.proto.v1.stwrd.AddItem
import app.caltetor.proto.v1.stwrd.CloseTab
import app.caltetor.proto.v1.stwrd.Command
import app.caltetor.proto.v1.stwrd.EventBarSnapshot
import app.caltetor.proto.v1.stwrd.EventSummary
import app.caltetor.proto.v1.stwrd.MoveLine
import app.caltetor.proto.v1.stwrd.OpenTab
import app.caltetor.proto.v1.stwrd.RecordCashCount
import app.caltetor.proto.v1.stwrd.ReopenTab
import app.caltetor.proto.v1.stwrd.SelectEvent
import app.caltetor.proto.v1.stwrd.SetMemberPriced
import app.caltetor.proto.v1.stwrd.SetOpeningFloat
import app.caltetor.proto.v1.stwrd.SetTipApplied
import app.caltetor.proto.v1.stwrd.SettleHouseTab
import app.caltetor.proto.v1.stwrd.StepLine
import app.caltetor.proto.v1.stwrd.ToggleYouth
import app.caltetor.proto.v1.stwrd.VoidLine
import app.caltetor.stwrd.data.OutboxRepository
import app.caltetor.stwrd.data.SecureStorage

import java.time.Instant
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock

/** Bar engine: optimistic local state and a durable outbound queue. Every mutation applies to the
 *  UI courtesy of [LocalTabReducer] against the server snapshot, lands in the [OutboxRepository]
 *  (sequencing per event), and is flushed whenever the realtime link is `connected`. A rejected
 *  command triggers an authoritative `select_event` refresh, which carries the new snapshot back to us. */
class BarStore(private val realtime: RealtimeClient, private val outbox: OutboxRepository, private val storage: SecureStorage, private val operatorId: () -> String = { "" }) {
    private var started = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val drainMutex = Mutex()
    private val refSeq = AtomicLong(0)

    private val _events = MutableStateFlow<List<EventSummary>>(emptyList())
    /** Public events list from [realtime]. */
    val events: StateFlow<List<EventSummary>> = _events.asStateFlow()
    private val _orgName = MutableStateFlow<String?>(null)
    /** Org display name from the event list; null when blank. */
    val orgName: StateFlow<String?> = _orgName.asStateFlow()
    private val _orgLogoBytes = MutableStateFlow<ByteArray?>(null)
    /** Raw logo image bytes from the server; null when empty. */
    val orgLogoBytes: StateFlow<ByteArray?> = _orgLogoBytes.asStateFlow()
    private val _serverSnapshot = MutableStateFlow<EventBarSnapshot?>(null)

    private val _lastRejection = MutableStateFlow<CommandRejection?>(null)
    /** The most recent command the server rejected. Null when there is none. Reset via
     *  [clearRejection]. */
    val lastRejection: StateFlow<CommandRejection?> = _lastRejection.asStateFlow()

    private val _snapshot = MutableStateFlow<EventBarSnapshot?>(null)
    /** Optimistic snapshot: the last server snapshot with pending commands reduced over it. */
    val snapshot: StateFlow<EventBarSnapshot?> = _snapshot.asStateFlow()

    private val _pending = MutableStateFlow(0)
    /** Number of queued (unacked) commands, across all events. */
    val pending: StateFlow<Int> = _pending.asStateFlow()

    private val _selectedEventId = MutableStateFlow<String?>(storage.selectedEventId)
    /** The event currently focused on this device. */
    val selectedEventId: StateFlow<String?> = _selectedEventId.asStateFlow()

    /** True when the realtime link is up. */
    val connected: StateFlow<Boolean> get() = realtime.connected

    fun clearRejection() { _lastRejection.value = null }

    fun start() {
        // Repeated calls do nothing after the first.
        if (started) return
        started = true
        realtime.start()
        _selectedEventId.value?.let { restoreCached(it) }
        refreshPending(); recompute()
        // A blank org name becomes null, and an empty logo byte string becomes null.
        scope.launch { realtime.eventLists.collect { el -> _events.value = el.events; _orgName.value = el.org_name.ifBlank { null }; _orgLogoBytes.value = el.org_logo.takeIf { b -> b.size > 0 }?.toByteArray() } }
        scope.launch {
            realtime.snapshots.collect { snap ->
                if (snap.event_id == _selectedEventId.value) {
                    _serverSnapshot.value = snap
                    // Cached before recompute so a restart or reselect can show this snapshot
                    // before the server answers.
                    outbox.cacheSnapshot(snap.event_id, snap.encode())
                    recompute()
                }
            }
        }
        scope.launch { realtime.connected.collect { up -> if (up) onConnected() } }
    }

    /** Focus [eventId]; the server replies with a fresh snapshot. */
    fun selectEvent(eventId: String) {
        storage.selectedEventId = eventId
        _selectedEventId.value = eventId
        // Replaces the server snapshot with this event's cached one, or null, so the previous
        // event's state never shows under the new id.
        restoreCached(eventId)
        recompute()
        // select_event is sent directly and never queued, so it is not repeated after a restart.
        // It waits for a drain in progress, whose rows belong to the event selected before; the
        // event's rows still queued from before are drained after it, as on a reconnect.
        scope.launch { drainMutex.withLock { realtime.sendCommand(Command(client_ref = newRef(), select_event = SelectEvent(event_id = eventId))) }; drain() }
    }

    fun discardQueue() {
        // Acks every queued row across all events, not only the selected one.
        for (c in outbox.pending()) outbox.ack(c.clientRef)
        clearSelection()
        refreshPending()
    }

    fun clearSelection() {
        storage.selectedEventId = null
        _selectedEventId.value = null
        _serverSnapshot.value = null
        _snapshot.value = null
    }

    fun openMemberTab(userId: String) = issue { ref -> Command(client_ref = ref, open_tab = OpenTab(user_id = userId)) }

    fun openGuestTab(patronName: String) = issue { ref -> Command(client_ref = ref, open_tab = OpenTab(patron_name = patronName)) }

    fun setMemberPriced(tabId: String, on: Boolean) = issue { ref -> Command(client_ref = ref, set_member_priced = SetMemberPriced(tab_id = tabId, member_priced = on)) }

    fun setTipApplied(tabId: String, on: Boolean) = issue { ref -> Command(client_ref = ref, set_tip_applied = SetTipApplied(tab_id = tabId, tip_applied = on)) }

    fun voidLine(lineId: String) = issue { ref -> Command(client_ref = ref, void_line = VoidLine(line_id = lineId)) }

    fun addFreeItem(tabId: String, name: String, priceCents: Int) = issue { ref -> Command(client_ref = ref, add_free_item = AddFreeItem(tab_id = tabId, name = name, price_cents = priceCents)) }

    fun moveLine(lineId: String, targetTabId: String) = issue { ref -> Command(client_ref = ref, move_line = MoveLine(line_id = lineId, target_tab_id = targetTabId)) }

    fun setOpeningFloat(cents: Int, witnessId: String) = issue { ref -> Command(client_ref = ref, set_opening_float = SetOpeningFloat(opening_float_cents = cents, witness_user_id = witnessId)) }

    fun recordCashCount(cents: Int, note: String, witnessId: String) = issue { ref -> Command(client_ref = ref, record_cash_count = RecordCashCount(counted_cents = cents, note = note, witness_user_id = witnessId)) }

    fun addItem(tabId: String, eventSaleItemId: String, quantity: Int = 1, inventoryItemId: String = "") = issue { ref ->
        Command(client_ref = ref, add_item = AddItem(tab_id = tabId, event_sale_item_id = eventSaleItemId, quantity = quantity, inventory_item_id = inventoryItemId))
    }

    fun stepLine(lineId: String, delta: Int) = issue { ref -> Command(client_ref = ref, step_line = StepLine(line_id = lineId, delta = delta)) }

    fun closeTab(tabId: String, paidCents: Int, paymentMethod: String, tipRecipient: String = "club") = issue { ref ->
        Command(client_ref = ref, close_tab = CloseTab(tab_id = tabId, paid_cents = paidCents, payment_method = paymentMethod, tip_recipient = tipRecipient))
    }

    fun reopenTab(tabId: String) = issue { ref -> Command(client_ref = ref, reopen_tab = ReopenTab(tab_id = tabId)) }

    fun settleHouseTab(houseTabId: String, amountCents: Int, method: String, donateSurplus: Boolean = false) = issue { ref ->
        Command(client_ref = ref, settle_house_tab = SettleHouseTab(house_tab_id = houseTabId, amount_cents = amountCents, payment_method = method, donate_surplus = donateSurplus))
    }

    fun toggleYouth(tabId: String, on: Boolean) = issue { ref -> Command(client_ref = ref, toggle_youth = ToggleYouth(tab_id = tabId, on = on)) }

    // --- internals ---

    private suspend fun onConnected() {
        // The event is re-selected before draining so a fresh snapshot follows the reconnect.
        _selectedEventId.value?.let { eventId -> realtime.sendCommand(Command(client_ref = newRef(), select_event = SelectEvent(event_id = eventId))) }
        drain()
    }

    private fun issue(build: (String) -> Command) {
        // With no event selected, the mutation is dropped without being queued.
        val eventId = _selectedEventId.value ?: return
        val ref = newRef()
        val nowMs = Clock.System.now().toEpochMilliseconds()
        // Splits epoch millis into seconds and nanos; nowMs = 12_345 gives 12 s and 345_000_000
        // ns.
        val cmd = build(ref).copy(operator_id = operatorId(), created_at = Instant.ofEpochSecond(nowMs / 1000, nowMs % 1000 * 1_000_000))
        outbox.enqueue(ref, eventId, cmd.encode())
        refreshPending(); recompute()
        // Enqueue happens first, so the command survives even if this drain cannot send it.
        scope.launch { drain() }
    }

    private suspend fun drain() {
        // Checked before taking the lock to skip waiting while offline. It is checked again per
        // row because the link can drop mid-loop.
        if (!realtime.connected.value) return
        drainMutex.withLock {
            // Only the selected event's rows are sent. Rows for other events stay queued until
            // that event is selected again.
            val eventId = _selectedEventId.value ?: return@withLock
            var rejected = false
            for (row in outbox.pending(eventId)) {
                if (!realtime.connected.value) break
                val cmd = runCatching { Command.ADAPTER.decode(row.command) }.getOrNull()
                // A row that no longer decodes is acked and dropped, so it cannot block every
                // later row for this event.
                if (cmd == null) { outbox.ack(row.clientRef); refreshPending(); continue }

                val result = realtime.sendCommand(cmd)
                // A null result means no reply arrived. The loop stops with this row still queued,
                // so it is retried first on the next drain and order is kept.
                if (result == null) { break }

                if (!result.ok) {
                    _lastRejection.value = CommandRejection(cmd, result.error_code, result.error_message)
                    rejected = true
                }

                // Rejected commands are acked too, so they are never resent. The server's view is
                // restored by the refresh below. Recomputed at once: a snapshot that came before this
                // ack already holds the command.
                outbox.ack(row.clientRef)
                refreshPending(); recompute()
            }
            // After a rejection, re-select the event to fetch an authoritative snapshot.
            if (rejected) {
                // Only one refresh is sent, however many rows were rejected in this pass.
                realtime.sendCommand(Command(client_ref = newRef(), select_event = SelectEvent(event_id = eventId)))
            }
        }
    }

    private fun restoreCached(eventId: String) {
        _serverSnapshot.value = outbox.cachedSnapshot(eventId)?.let { runCatching { EventBarSnapshot.ADAPTER.decode(it) }.getOrNull() }
    }

    // Called from the UI, the snapshot collector and drain: one at a time, so the last run reads the latest state.
    @Synchronized
    private fun recompute() {
        val server = _serverSnapshot.value
        val eventId = _selectedEventId.value
        // Rows that fail to decode are skipped here. drain acks them later.
        val pending = if (eventId == null) emptyList() else outbox.pending(eventId).mapNotNull { row -> runCatching { Command.ADAPTER.decode(row.command) }.getOrNull() }
        _snapshot.value = LocalTabReducer.apply(server, pending)
    }

    // Counts rows across all events, while recompute and drain use only the selected event's rows.
    private fun refreshPending() { _pending.value = outbox.count().toInt() }

    // Format is device-millis-seq. The counter keeps two refs made in the same millisecond in this
    // process distinct, and "dev" stands in when no device id is stored.
    private fun newRef(): String = "${storage.deviceId ?: "dev"}-${Clock.System.now().toEpochMilliseconds()}-${nextSeq()}"

    private fun nextSeq(): Long = refSeq.incrementAndGet()
}
