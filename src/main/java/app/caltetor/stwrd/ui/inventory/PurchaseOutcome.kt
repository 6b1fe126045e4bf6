package app.caltetor.stwrd.ui.inventory

/**
 * owesMember depends only on invoiceNumber, never on owedCents.
 */
internal data class PurchaseOutcome(
    val method: String,
    val invoiceNumber: String,
    val owedCents: Int,
) {
    /** True when an invoice number is set. */
    val owesMember: Boolean get() = invoiceNumber.isNotBlank()
}
