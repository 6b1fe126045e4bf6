package app.caltetor.stwrd.data

import app.cash.sqldelight.db.QueryResult
import app.caltetor.proto.v1.stwrd.FinalizePurchaseRequest
import app.caltetor.stwrd.db.StewardDatabase
import kotlinx.datetime.Clock

/**
 * Persisted in-progress drafts that survive an app restart. One row per draft kind
 * (`"purchase"` / `"stocktake"`); receipt pages are stored individually so a large photo set never
 * lives in one row, and the stocktake draft is kept as a compact text encoding of its counts.
 */
class DraftStore(private val db: StewardDatabase) {
    private val q get() = db.stewardDatabaseQueries

    // --- purchase draft ------------------------------------------------------

    /** The in-progress purchase, or null if none is saved or it can't be decoded. */
    fun loadPurchase(): FinalizePurchaseRequest? =
        q.selectDraft(KIND_PURCHASE).executeAsOneOrNull()?.let { bytes ->
            runCatching { FinalizePurchaseRequest.ADAPTER.decode(bytes) }.getOrNull()
        }

    fun savePurchase(request: FinalizePurchaseRequest): QueryResult<Long> =
        q.upsertDraft(KIND_PURCHASE, request.encode(), now())

    fun clearPurchase() {
        db.transaction {
            q.deleteDraft(KIND_PURCHASE)
            q.deleteReceiptPages()
        }
    }

    /** Throw away the in-progress purchase AND its staged receipt pages. */
    fun discardPurchase() = clearPurchase()

    // --- receipt pages in progress ---------------------------------------

    /** All staged receipt page images for the in-progress purchase, in order, as (page_no, jpeg). */
    fun pages(): List<Pair<Long, ByteArray>> =
        q.selectReceiptPages().executeAsList().map { it.page_no to it.jpeg }

    /** Append the given page images after the current ones. */
    fun addPages(jpegs: List<ByteArray>) = db.transaction {
        var next = (q.selectReceiptPages().executeAsList().maxOfOrNull { it.page_no } ?: 0L) + 1L
        for (jpeg in jpegs) {
            q.insertReceiptPage(next, jpeg)
            next++
        }
    }

    /** Delete one receipt page and renumber the remaining ones. */
    fun removePage(pageNo: Long) =
        rewritePages(pages().filterNot { it.first == pageNo }.map { (_, jpeg) -> jpeg })

    /** Reorder — swap [pageNo] with its neighbour and renumber. */
    fun movePageUp(pageNo: Long) {
        val all = pages().toMutableList()
        val i = all.indexOfFirst { it.first == pageNo }
        if (i <= 0) return
        val moved = all.removeAt(i); all.add(i - 1, moved)
        rewritePages(all.map { it.second })
    }

    fun movePageDown(pageNo: Long) {
        val all = pages().toMutableList()
        val i = all.indexOfFirst { it.first == pageNo }
        if (i < 0 || i >= all.lastIndex) return
        val moved = all.removeAt(i); all.add(i + 1, moved)
        rewritePages(all.map { it.second })
    }

    /** Swap one page for one or more replacement images. */
    fun replacePage(pageNo: Long, jpegs: List<ByteArray>) {
        if (jpegs.isEmpty()) return
        val all = pages()
        val index = all.indexOfFirst { it.first == pageNo }
        if (index < 0) return
        val next =
            all.take(index).map { it.second } +
                jpegs +
                all.drop(index + 1).map { it.second }
        rewritePages(next)
    }

    /** Wipe and re-stage [jpegs] as pages 1..N — the single rewrite primitive for delete/reorder/replace. */
    private fun rewritePages(jpegs: List<ByteArray>) = db.transaction {
        q.deleteReceiptPages()
        jpegs.forEachIndexed { i, jpeg -> q.insertReceiptPage((i + 1).toLong(), jpeg) }
    }

    // --- stocktake draft -----------------------------------------------------

    /** The in-progress stocktake draft, or null if none saved. */
    fun loadStocktake(): StocktakeDraft? =
        q.selectDraft(KIND_STOCKTAKE).executeAsOneOrNull()?.let { bytes ->
            decodeStocktake(bytes.decodeToString())
        }

    /**
     * Snapshot the in-progress count. An empty draft clears the stored row rather than persisting
     * a meaningless blob.
     */
    fun saveStocktake(draft: StocktakeDraft) {
        if (draft.isEmpty) q.deleteDraft(KIND_STOCKTAKE)
        else q.upsertDraft(KIND_STOCKTAKE, encodeStocktake(draft).encodeToByteArray(), now())
    }

    /** Drop the persisted stocktake draft. */
    fun clearStocktake() = q.deleteDraft(KIND_STOCKTAKE)

    private fun now(): Long = Clock.System.now().toEpochMilliseconds()

    companion object {
        /** Draft kind keys. */
        const val KIND_PURCHASE = "purchase"

        const val KIND_STOCKTAKE = "stocktake"

        fun encodeStocktake(draft: StocktakeDraft): String = buildString {
            // Escape backslashes (first) then newlines so a note can't forge a second draft row.
            append(draft.note.replace("\\", "\\\\").replace("\n", "\\n"))
            append('\n')
            append(draft.title.replace('\t', ' ').replace('\n', ' '))
            append('\t')
            append(draft.countedOn.trim())
            for ((itemId, counts) in draft.entries) {
                if (counts.first.isBlank() && counts.second.isBlank()) continue
                append('\n')
                append(itemId)
                append('\t')
                append(counts.first)
                append('\t')
                append(counts.second)
            }
        }

        /** Inverse of [encodeStocktake]: a malformed row is skipped, never a crash. */
        fun decodeStocktake(text: String): StocktakeDraft {
            val lines = text.split('\n')
            val note = unescapeNote(lines.firstOrNull().orEmpty())
            val meta = (lines.getOrNull(1) ?: "").split('\t')
            val entries =
                lines.drop(2)
                    .mapNotNull { line ->
                        val parts = line.split('\t')
                        if (parts.size == 3 && parts[0].isNotEmpty()) parts[0] to (parts[1] to parts[2])
                        else null
                    }.toMap()
            return StocktakeDraft(note, entries, meta.getOrNull(0).orEmpty(), meta.getOrNull(1).orEmpty())
        }

        internal fun unescapeNote(encoded: String): String =
            buildString(encoded.length) {
                var i = 0
                while (i < encoded.length) {
                    val c = encoded[i]
                    if (c == '\\' && i + 1 < encoded.length) {
                        when (encoded[i + 1]) {
                            '\\' -> { append('\\'); i += 2; continue }
                            'n' -> { append('\n'); i += 2; continue }
                        }
                    }
                    append(c)
                    i++
                }
            }
    }
}
