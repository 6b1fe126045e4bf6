package app.caltetor.stwrd.sync

import kotlinx.coroutines.CoroutineScope

// Launched after an enqueue so the outbox gets drained.
private fun InventoryStore.enqueueDrainAction(): suspend CoroutineScope.() -> Unit = {
    drain()
}
