/*
 * Turns the editor's scan handling into a one-argument callback. It holds the store, the coroutine
 * scope, the count map and the caller-owned Compose states for the lookup job, checking flag,
 * deactivated match and unknown-code dialog, and passes them with each scanned code to
 * stocktakeEditorOnScan.
 */
package app.caltetor.stwrd.ui.inventory

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.caltetor.stwrd.sync.InventoryStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Scanner callback that forwards a scanned code to the editor's scan handler. */
@Suppress("LongParameterList")
internal class CountListScanHandler(
    private val store: InventoryStore,
    private val scope: CoroutineScope,
    private val countText: SnapshotStateMap<String, String>,
    private val unknownCode: MutableState<String?>,
    private val lookupJob: MutableState<Job?>,
    private val checkingCode: MutableState<Boolean>,
    private val deactivatedMatch: MutableState<InventoryStore.CodeLookup.Known?>,
    private val showUnknown: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(code: String) {
        // The argument order must follow the parameter order of stocktakeEditorOnScan, because
        // checkingCode and showUnknown are both Boolean states and a swap would still compile.
        stocktakeEditorOnScan(
            store,
            scope,
            countText,
            unknownCode,
            lookupJob,
            checkingCode,
            deactivatedMatch,
            showUnknown,
            code,
        )
    }
}
