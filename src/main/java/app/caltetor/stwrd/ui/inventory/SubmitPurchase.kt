/*
 * Finalizes a purchase through the store with the bytes of every captured receipt page, then maps
 * the outcome onto the UI state holders.
 */
package app.caltetor.stwrd.ui.inventory

import androidx.compose.runtime.MutableState

import app.caltetor.proto.v1.stwrd.FinalizePurchaseRequest
import app.caltetor.stwrd.data.DebouncedDraft
import app.caltetor.stwrd.data.DraftStore
import app.caltetor.stwrd.sync.FinalizeOutcome
import app.caltetor.stwrd.sync.InventoryStore
import app.caltetor.stwrd.sync.QueuedPurchase

/**
 * Reicht einen Einkauf samt aller Belegseiten ein und wertet das Ergebnis aus.
 */
suspend fun submitPurchase(
    store: InventoryStore,
    request: FinalizePurchaseRequest,
    saver: DebouncedDraft<FinalizePurchaseRequest>,
    strings: InventoryStrings,
    pages: MutableState<List<Pair<Long, ByteArray>>>,
    drafts: DraftStore,
    queued: MutableState<QueuedPurchase?>,
    errorMsg: MutableState<String?>,
    submitting: MutableState<Boolean>,
) {
    // Only the ByteArray half of each page pair is sent, and the Long is dropped.
    when (val outcome = store.finalizePurchase(request, pages.value.map { it.second })) {
        is FinalizeOutcome.Queued -> {
            // On success the draft saver is finished with a step that clears the stored purchase
            // draft, and then the queued purchase is published.
            saver.finish { drafts.clearPurchase() }
            queued.value = outcome.purchase
        }
        // NoReceipt uses a fixed message, while TooLarge takes its text from strings.
        FinalizeOutcome.NoReceipt -> errorMsg.value = "Ohne Beleg kann kein Einkauf abgeschlossen werden."
        is FinalizeOutcome.TooLarge -> errorMsg.value = strings.receiptTooLarge
    }
    // This reset runs for every outcome, including both error cases.
    submitting.value = false
}
