package app.caltetor.stwrd.ui.inventory

import app.caltetor.stwrd.data.DebouncedDraft
import app.caltetor.stwrd.data.StocktakeDraft

import kotlinx.coroutines.flow.FlowCollector

/** Flow collector that pushes every emitted [StocktakeDraft] into the debounced saver. */
internal class DraftSaveCollector(
    private val saver: DebouncedDraft<StocktakeDraft>,
) : FlowCollector<StocktakeDraft> {
    /**
     * Every emitted draft goes to the saver; this collector neither filters nor skips repeated
     * drafts.
     */
    override suspend fun emit(value: StocktakeDraft) {
        saver.offer(value)
    }
}
