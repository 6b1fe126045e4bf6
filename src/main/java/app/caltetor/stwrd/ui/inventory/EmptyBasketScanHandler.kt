/*
 * Routes each scanned code to onScan, together with the store, coroutine scope, basket list and
 * scan state holders given at construction. Its fields and call match BasketScanHandler exactly,
 * so the two differ only by type.
 */
package app.caltetor.stwrd.ui.inventory

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import app.caltetor.stwrd.sync.InventoryStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Leitet gescannte Codes an [onScan] weiter.
 */
internal class EmptyBasketScanHandler(
    private val store: InventoryStore,
    private val scope: CoroutineScope,
    private val basket: SnapshotStateList<BasketLine>,
    private val highlightId: MutableState<String?>,
    private val unknownCode: MutableState<String?>,
    private val lookupJob: MutableState<Job?>,
    private val checkingCode: MutableState<Boolean>,
    private val deactivatedMatch: MutableState<InventoryStore.CodeLookup.Known?>,
    private val showUnknown: MutableState<Boolean>,
) : (String) -> Unit {
    /**
     * Same forwarding as BasketScanHandler: each scanned code goes with the shared state to onScan.
     */
    override fun invoke(code: String) {
        // All state is captured by reference, so one handler instance keeps writing to the same
        // basket and holders across every scan.
        onScan(store, scope, basket, highlightId, unknownCode, lookupJob, checkingCode, deactivatedMatch, showUnknown, code)
    }
}
