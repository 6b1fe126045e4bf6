package app.caltetor.stwrd.ui.inventory

import androidx.compose.runtime.MutableState

import app.caltetor.proto.v1.stwrd.FinalizePurchaseRequest
import app.caltetor.stwrd.data.DebouncedDraft

import kotlinx.coroutines.flow.FlowCollector

/**
 * Reicht jeden Entwurf der Einkaufs-Maske an den gedrosselten Speicher
 * weiter. Das Guard-Flag sperrt, bis der gespeicherte Entwurf angewandt ist.
 */
private class DraftSaveCollector(
    private val saver: DebouncedDraft<FinalizePurchaseRequest>,
    private val restoredApplied: MutableState<Boolean>,
) : FlowCollector<FinalizePurchaseRequest> {
    override suspend fun emit(value: FinalizePurchaseRequest) {
        // Drafts emitted before the stored draft is applied are dropped, so they cannot overwrite
        // it in the saver.
        if (!restoredApplied.value) return
        saver.offer(value)
    }
}
