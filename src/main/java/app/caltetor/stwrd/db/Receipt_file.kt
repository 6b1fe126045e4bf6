/*
 * Holds one row of the receipt_file table: a receipt's id and its PDF bytes.
 */
package app.caltetor.stwrd.db

data class Receipt_file(
    val receipt_id: String,
    val pdf: ByteArray,
)
