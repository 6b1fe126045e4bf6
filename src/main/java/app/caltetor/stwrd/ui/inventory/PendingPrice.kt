package app.caltetor.stwrd.ui.inventory

/** An announced future price and the time it takes effect. */
internal data class PendingPrice(
    val cents: Int,
    val validFromEpochMs: Long,
)
