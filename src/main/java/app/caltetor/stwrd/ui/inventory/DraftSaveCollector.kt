package app.caltetor.stwrd.ui.inventory

import androidx.compose.runtime.MutableState

import app.caltetor.stwrd.data.DebouncedDraft

import kotlinx.coroutines.flow.FlowCollector

/**
 * Reicht jeden Entwurf einer Maske (Einkauf oder Inventur) an den gedrosselten Speicher
 * weiter. Das Guard-Flag sperrt, bis der gespeicherte Entwurf angewandt ist; ohne Flag
 * (Inventur) geht jeder Entwurf durch.
 */
internal class DraftSaveCollector<T>(
    private val saver: DebouncedDraft<T>,
    private val restoredApplied: MutableState<Boolean>? = null,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Drafts emitted before the stored draft is applied are dropped, so they cannot overwrite
        // it in the saver.
        if (restoredApplied?.value == false) return
        saver.offer(value)
    }
}
