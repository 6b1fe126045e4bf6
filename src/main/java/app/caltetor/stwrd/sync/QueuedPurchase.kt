package app.caltetor.stwrd.sync

/** A purchase queued in the outbox: its ref, its receipt and its total in cents. */
data class QueuedPurchase(val cmdRef: String, val receiptId: String, val totalCents: Long)
