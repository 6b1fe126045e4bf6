package app.caltetor.stwrd.ui.inventory

import androidx.compose.runtime.DisposableEffectResult

import app.caltetor.stwrd.data.DebouncedDraft
import app.caltetor.stwrd.data.StocktakeDraft

/** Disposable flushing the final draft state when the editor leaves composition. */
internal class DraftFlushOnDispose(
    private val saver: DebouncedDraft<StocktakeDraft>,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        saver.flush()
    }
}
