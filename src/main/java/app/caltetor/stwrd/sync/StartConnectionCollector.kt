/*
 * Each true emission records the connection time, then drains the store; false is ignored.
 */
package app.caltetor.stwrd.sync

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.Clock

private class StartConnectionCollector(
    private val store: InventoryStore
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            // Stamped before draining, so the refresh filter drops inventories received earlier.
            store.connectedAtMs = Clock.System.now().toEpochMilliseconds()
            store.drain()
        }
    }
}
