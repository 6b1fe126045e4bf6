package app.caltetor.stwrd.sync

/**
 * Discards each orphaned outbox row and deletes its receipt file, if it has one.
 */
private suspend fun InventoryStore.sweepOrphanReceipts(orphans: List<OutboxRow>) {
    orphans.forEach { row ->
        outbox.discard(row.clientRef)
        // Rows without a receipt path are discarded with no file deletion.
        row.receiptPath?.let { receipts.delete(it) }
    }
}
