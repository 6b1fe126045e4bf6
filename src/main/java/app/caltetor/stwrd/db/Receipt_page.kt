/*
 * Holds one row of the receipt_page table, keyed by page number, with JPEG bytes.
 */
package app.caltetor.stwrd.db

data class Receipt_page(
    val page_no: Long,
    val jpeg: ByteArray,
)
