package app.caltetor.stwrd.sync

/** Result of finalizing a purchase. */
sealed interface FinalizeOutcome {

    /** The purchase was queued. */
    data class Queued(val purchase: QueuedPurchase) : FinalizeOutcome

    /** The receipt is too large; [bytes] is its size. */
    data class TooLarge(val bytes: Long) : FinalizeOutcome

    /** There was no receipt to queue. */
    data object NoReceipt : FinalizeOutcome
}
