package app.caltetor.stwrd.data

import app.caltetor.core.scan.ReceiptFiles
import app.caltetor.stwrd.db.StewardDatabase

/** [ReceiptFiles] backed by the `receipt_file` table. A path with no row resolves to null. */
class ReceiptBlobs(private val db: StewardDatabase) : ReceiptFiles {
    private val q get() = db.stewardDatabaseQueries

    fun write(receiptId: String, pdf: ByteArray) = q.insertReceiptFile(receiptId, pdf)

    /**
     * Null for an unknown path; throws if more than one row matches.
     */
    override fun read(path: String): ByteArray? =
        q.selectReceiptFile(path).executeAsOneOrNull()

    override fun delete(path: String) {
        q.deleteReceiptFile(path)
    }
}
