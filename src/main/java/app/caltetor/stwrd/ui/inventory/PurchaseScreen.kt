package app.caltetor.stwrd.ui.inventory

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.caltetor.core.scan.ReceiptPdf
import app.caltetor.proto.v1.stwrd.FinalizePurchaseRequest
import app.caltetor.proto.v1.stwrd.InventoryItem
import app.caltetor.proto.v1.stwrd.PurchaseLineInput
import app.caltetor.stwrd.data.DebouncedDraft
import app.caltetor.stwrd.data.DraftStore
import app.caltetor.stwrd.sync.InventoryStore
import app.caltetor.stwrd.sync.QueuedPurchase
import app.caltetor.stwrd.ui.Format
import app.caltetor.stwrd.ui.bar.ConfirmDialog
import app.caltetor.stwrd.ui.bar.PillButton
import app.caltetor.stwrd.ui.bar.PrimaryButton
import app.caltetor.stwrd.ui.bar.StepperButton
import app.caltetor.stwrd.ui.bar.ToggleChip
import app.caltetor.stwrd.ui.bar.centsToInput
import app.caltetor.stwrd.ui.components.StatusPill
import app.caltetor.stwrd.ui.theme.KioskIcons
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardShape

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import org.koin.compose.koinInject

/**
 * Einkauf erfassen: Artikel scannen (unbekannte Codes anlegen), Warenkorb, Belegseiten,
 * Zahlungsart und Käufer, dann abschließen. Der Entwurf samt Belegseiten liegt im
 * [DraftStore] und übersteht einen Neustart.
 */
@Composable
fun PurchaseScreen(
    onBack: () -> Unit,
    strings: InventoryStrings = InventoryStrings.german,
    result: SyncStrings = SyncStrings.german,
) {
    var history by remember { mutableStateOf(false) }
    if (history) return PurchaseHistoryScreen(onBack = { history = false })
    val store = koinInject<InventoryStore>()
    val drafts = koinInject<DraftStore>()
    val working by store.working.collectAsState()
    val results by store.purchaseResults.collectAsState()
    val items = working?.snapshot?.items.orEmpty()
    val members = working?.snapshot?.members.orEmpty()
    val pendingIds = working?.pendingItemIds.orEmpty()
    val scope = rememberCoroutineScope()
    val basket = remember { mutableStateListOf<BasketLine>() }
    val highlightId = remember { mutableStateOf<String?>(null) }
    val scan = remember { ScanState() }
    val pages = remember { mutableStateOf(drafts.pages()) }
    val queued = remember { mutableStateOf<QueuedPurchase?>(null) }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    val submitting = remember { mutableStateOf(false) }
    val restoredApplied = remember { mutableStateOf(false) }
    var buyerId by remember { mutableStateOf("") }
    var method by remember { mutableStateOf("") }
    var depositBack by remember { mutableStateOf("") }
    var pickingBuyer by remember { mutableStateOf(false) }
    var confirmDiscard by remember { mutableStateOf(false) }
    var cameraPrompt by remember { mutableStateOf(false) }
    val camera = rememberCameraPermission()
    val saver = remember { DebouncedDraft<FinalizePurchaseRequest>(scope, 500) { drafts.savePurchase(it) } }

    fun request() = FinalizePurchaseRequest(
        lines = basket.map { PurchaseLineInput(it.itemId, it.qtyMilli, Format.parseEurosToCents(it.costText) ?: 0) },
        deposit_paid_cents = basket.sumOf { (it.qtyMilli * it.depositPerUnitCents / 1000).toInt() },
        deposit_returned_cents = Format.parseEurosToCents(depositBack) ?: 0,
        buyer_user_id = buyerId,
        payment_method = method,
    )
    fun reloadPages() { pages.value = drafts.pages() }
    val pick = rememberReceiptPicker { drafts.addPages(listOf(it.bytes)); reloadPages() }
    var recapturing by remember { mutableStateOf(0L) }
    val repick = rememberReceiptPicker { drafts.replacePage(recapturing, listOf(it.bytes)); reloadPages() }

    // The stored draft is applied once the catalogue is in (bounded wait), so its lines get names.
    LaunchedEffect(Unit) {
        val known = withTimeoutOrNull(2_000) { store.snapshot.filterNotNull().first() }?.items ?: items
        val restored = drafts.loadPurchase()
        for (r in restoreBasket(restored, known, strings.unknownItem)) {
            basket += BasketLine(r.itemId, r.itemName, r.unit, r.unitCostCents, r.currentPriceCents, r.depositCents, r.unresolved)
                .apply { qtyMilli = r.qtyMilli }
        }
        if (restored != null) {
            buyerId = restored.buyer_user_id
            method = restored.payment_method
            if (restored.deposit_returned_cents > 0) depositBack = centsToInput(restored.deposit_returned_cents)
        }
        restoredApplied.value = true
    }
    LaunchedEffect(saver) { snapshotFlow { request() }.collect(DraftSaveCollector(saver, restoredApplied)) }
    DisposableEffect(saver) { FlushDraftOnDispose(saver) }

    val total = basket.sumOf { it.qtyMilli * (Format.parseEurosToCents(it.costText) ?: 0) / 1000 }.toInt()
    val pageBytes = pages.value.sumOf { it.second.size.toLong() }
    val unresolved = basket.any { it.unresolved }
    CameraPermissionHost(cameraPrompt && !camera.granted, camera, { cameraPrompt = false }) {
        Column(
            Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            EditorHeader("Einkauf", "${strings.lines(basket.size)} · ${Format.money(total)}") {
                if (cameraScanningSupported()) PillButton("Kamera", { cameraPrompt = true })
                PillButton(strings.history, { history = true })
                PillButton(strings.discardDraft, { confirmDiscard = true }, tint = StewardColors.statusCrit)
                PillButton(strings.back, onBack)
            }
            if (basket.isNotEmpty()) {
                ScanField(remember { BasketScanHandler(store, scope, basket, highlightId, scan.code, scan.job, scan.checking, scan.match, scan.unknown) }, Modifier.fillMaxWidth())
            }
            if (scan.checking.value) Text("Code wird geprüft…", color = StewardColors.textSecondary)
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Box(Modifier.weight(1f)) {
                    if (basket.isEmpty()) {
                        Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                            Text("Artikel scannen oder Code eingeben.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            ScanField(remember { EmptyBasketScanHandler(store, scope, basket, highlightId, scan.code, scan.job, scan.checking, scan.match, scan.unknown) },
                                Modifier.widthIn(max = 420.dp).fillMaxWidth())
                        }
                    } else {
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Keyed per line object: a duplicated line is another item row of the same item.
                            val rows = PurchaseEditorBasketItem(basket, pendingIds, strings, highlightId, basket)
                            items(basket.size, PurchaseEditorItemKey({ System.identityHashCode(it) }, basket),
                                PurchaseEditorItemContentType(PurchaseItemsNullContentType, basket)) { rows(this, it) }
                        }
                    }
                }
                Column(Modifier.width(340.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("BELEG", style = MaterialTheme.typography.labelMedium, color = StewardColors.textMuted)
                    for ((no, _) in pages.value) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("Seite $no", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface)
                            PillButton(strings.pageUp, { drafts.movePageUp(no); reloadPages() })
                            PillButton(strings.pageDown, { drafts.movePageDown(no); reloadPages() })
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            PillButton(strings.recapture, { recapturing = no; repick() })
                            PillButton(strings.remove, { drafts.removePage(no); reloadPages() }, tint = StewardColors.statusCrit)
                        }
                    }
                    PillButton("Beleg hinzufügen", pick, Modifier.fillMaxWidth())
                    Text(if (pageBytes > ReceiptPdf.MAX_BYTES) strings.receiptTooLarge else strings.receiptSize("%.1f MB".format(pageBytes / 1e6)),
                        style = MaterialTheme.typography.bodySmall, color = StewardColors.textSecondary)
                    Text("ZAHLUNG", style = MaterialTheme.typography.labelMedium, color = StewardColors.textMuted)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        ToggleChip(strings.clubCard, method == "", { method = "" })
                        ToggleChip(strings.reimbursement, method == "reimbursement", { method = "reimbursement" })
                    }
                    PillButton(strings.buyer(members.find { it.user_id == buyerId }?.name ?: "–"), { pickingBuyer = !pickingBuyer }, Modifier.fillMaxWidth())
                    if (pickingBuyer) {
                        LazyColumn(Modifier.heightIn(max = 280.dp)) {
                            val rows = BuyerItemContent(members) { id, _ -> buyerId = id; pickingBuyer = false }
                            items(members.size, BuyerItemsKey({ it.user_id }, members), BuyerItemsContentType(BuyerItemsNullContentType, members)) { rows(this, it) }
                        }
                    }
                    OutlinedTextField(depositBack, { depositBack = it }, Modifier.fillMaxWidth(), label = { Text("Leergut zurück (€)") },
                        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    if (unresolved) Text(strings.unresolvedLines, color = StewardColors.statusWarn)
                    errorMsg.value?.let { Text(it, color = StewardColors.statusCrit) }
                    PrimaryButton("Einkauf abschließen", {
                        submitting.value = true
                        errorMsg.value = null
                        scope.launch { submitPurchase(store, request(), saver, strings, pages, drafts, queued, errorMsg, submitting) }
                    }, Modifier.fillMaxWidth(), basket.isNotEmpty() && !unresolved && !submitting.value)
                }
            }
        }
    }

    val code = scan.code.value
    if (scan.unknown.value && code != null) {
        UnknownCodeDialog(
            code, items,
            onCreate = { d ->
                val id = store.createItem(d, guessSymbology(d.code))
                basket += BasketLine(id, d.name, d.unit, d.unitCostCents, depositPerUnitCents = d.depositCents).apply { qtyMilli = d.qtyMilli }
                highlightId.value = id
                scan.unknown.value = false
            },
            onAttach = { item ->
                store.addItemCode(item.id, code, guessSymbology(code))
                addToBasket(basket, highlightId, item)
                scan.unknown.value = false
            },
            onDismiss = { scan.unknown.value = false },
        )
    }
    CodeMatchDialog(store, scan.match)
    if (confirmDiscard) {
        ConfirmDialog(strings.discardPurchaseTitle, strings.discardPurchaseBody, strings.discardDraft,
            onConfirm = { saver.finish { drafts.discardPurchase() }; onBack() }, onDismiss = { confirmDiscard = false })
    }
    queued.value?.let { q ->
        val outcome = results[q.cmdRef]?.let { PurchaseOutcome(it.payment_method, it.member_invoice_number, it.member_owes_cents) }
        val body = when {
            outcome == null -> result.resultQueuedBody
            outcome.owesMember -> listOf(result.resultOwes,
                result.owesLine(members.find { it.user_id == buyerId }?.name ?: result.theMember, Format.money(outcome.owedCents)),
                result.invoice(outcome.invoiceNumber), result.owesHint).joinToString("\n")
            outcome.method == "reimbursement" -> result.resultReimbursement
            else -> result.resultClubCard
        }
        // Done leaves the screen: the saver is finished, a new purchase starts on a fresh editor.
        ConfirmDialog(if (outcome == null) result.resultQueuedTitle else result.resultDoneTitle,
            body + "\n" + result.resultTotal(Format.money(q.totalCents.toInt())), result.done, onBack, onBack)
    }
}

/** The scan lookup's shared state, as [onScan] and [stocktakeEditorOnScan] take it. */
internal class ScanState {
    val code = mutableStateOf<String?>(null)
    val job = mutableStateOf<Job?>(null)
    val checking = mutableStateOf(false)
    val match = mutableStateOf<InventoryStore.CodeLookup.Known?>(null)
    val unknown = mutableStateOf(false)
}

/**
 * A scanned code: a known item goes into the basket (one more piece on its line);
 * an unknown code is asked of the server, see [lookUpUnknown].
 */
internal fun onScan(
    store: InventoryStore,
    scope: CoroutineScope,
    basket: SnapshotStateList<BasketLine>,
    highlightId: MutableState<String?>,
    unknownCode: MutableState<String?>,
    lookupJob: MutableState<Job?>,
    checkingCode: MutableState<Boolean>,
    deactivatedMatch: MutableState<InventoryStore.CodeLookup.Known?>,
    showUnknown: MutableState<Boolean>,
    code: String,
) {
    val item = store.resolve(code)
    if (item != null) addToBasket(basket, highlightId, item)
    else lookUpUnknown(store, scope, code, unknownCode, lookupJob, checkingCode, deactivatedMatch, showUnknown)
}

private fun addToBasket(basket: SnapshotStateList<BasketLine>, highlightId: MutableState<String?>, item: InventoryItem) {
    val line = basket.firstOrNull { it.itemId == item.id }
        ?: BasketLine(item.id, item.name, item.unit, item.price_cents, depositPerUnitCents = item.deposit_cents).also { basket += it }
    IncrementBasketQty(line)()
    highlightId.value = item.id
}

/**
 * A code this device does not know: the server is asked (the last lookup wins). A match opens
 * [CodeMatchDialog], none the create/attach dialog.
 */
internal fun lookUpUnknown(
    store: InventoryStore,
    scope: CoroutineScope,
    code: String,
    unknownCode: MutableState<String?>,
    lookupJob: MutableState<Job?>,
    checkingCode: MutableState<Boolean>,
    deactivatedMatch: MutableState<InventoryStore.CodeLookup.Known?>,
    showUnknown: MutableState<Boolean>,
) {
    unknownCode.value = code
    lookupJob.value?.cancel()
    checkingCode.value = true
    lookupJob.value = scope.launch {
        when (val r = store.lookupCodeOnServer(code)) {
            is InventoryStore.CodeLookup.Known -> deactivatedMatch.value = r
            InventoryStore.CodeLookup.Unknown -> showUnknown.value = true
        }
        checkingCode.value = false
    }
}

/** The server knows the code: not yet on this device, or deactivated (then it can be reactivated). */
@Composable
internal fun CodeMatchDialog(
    store: InventoryStore,
    match: MutableState<InventoryStore.CodeLookup.Known?>,
    strings: ScanDialogStrings = ScanDialogStrings.german,
) {
    val m = match.value ?: return
    val name = Format.itemLabel(m.item.name, m.item.brand)
    ConfirmDialog(
        if (m.active) strings.knownTitle else strings.deactivatedTitle,
        if (m.active) strings.knownBody(name) else strings.deactivatedBody(name),
        if (m.active) strings.close else strings.reactivate,
        onConfirm = { if (!m.active) store.setItemActive(m.item.id, true); match.value = null },
        onDismiss = { match.value = null },
    )
}

/** One basket line: collapsed name, quantity and sum; tapped open, its cost and actions. */
@Composable
internal fun BasketLineView(
    line: BasketLine,
    highlighted: Boolean,
    pending: Boolean,
    strings: InventoryStrings,
    onRemove: () -> Unit,
    onToggle: () -> Unit,
    onDuplicate: () -> Unit,
    onPlus: () -> Unit,
    onMinus: () -> Unit,
) {
    val cost = Format.parseEurosToCents(line.costText) ?: 0
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onToggle),
        shape = StewardShape.container,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, if (highlighted) StewardColors.brand else MaterialTheme.colorScheme.outline),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(line.name, style = MaterialTheme.typography.titleMedium,
                        color = if (line.unresolved) StewardColors.statusWarn else MaterialTheme.colorScheme.onSurface)
                    Text("${Format.money(cost)} je ${line.unit.ifEmpty { "Stück" }}" +
                        if (line.depositPerUnitCents > 0) " + ${Format.money(line.depositPerUnitCents)} Pfand" else "",
                        style = MaterialTheme.typography.bodySmall, color = StewardColors.textSecondary)
                }
                if (pending) StatusPill(strings.pendingChip, StewardColors.statusWarn)
                StepperButton(KioskIcons.minus, "Weniger", onMinus)
                Text(Format.qty(line.qtyMilli), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
                StepperButton(KioskIcons.plus, "Mehr", onPlus)
                Text(Format.money((line.qtyMilli * cost / 1000).toInt()), Modifier.widthIn(min = 90.dp),
                    style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
            }
            if (line.expanded) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(line.costText, { line.costText = it }, Modifier.weight(1f), label = { Text("Preis (€)") },
                        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    PillButton("Teilen", onDuplicate)
                    PillButton(strings.remove, onRemove, tint = StewardColors.statusCrit)
                }
            }
        }
    }
}
