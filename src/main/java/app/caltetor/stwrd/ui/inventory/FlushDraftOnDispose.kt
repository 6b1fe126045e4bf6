package app.caltetor.stwrd.ui.inventory

import androidx.compose.runtime.DisposableEffectResult

import app.caltetor.stwrd.data.DebouncedDraft

/**
 * Sichert einen offenen Entwurf sofort, sobald die Maske verlassen wird.
 */
class FlushDraftOnDispose<T>(
    private val saver: DebouncedDraft<T>,
) : DisposableEffectResult {
    override fun dispose() {
        // Writes a pending draft at once instead of waiting for the debounce.
        saver.flush()
    }
}
