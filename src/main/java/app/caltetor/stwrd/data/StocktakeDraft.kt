package app.caltetor.stwrd.data

/** A stock count: a map of item id → raw (onHand, parLevel) text, with an optional name and
 *  counted-on date. */
class StocktakeDraft(
    val note: String,
    val entries: Map<String, Pair<String, String>>,
    /** Name for the count. */
    val title: String = "",
    /** Date the count is dated as. */
    val countedOn: String = "",
) {
    /**
     * `countedOn` is ignored, so a draft holding only a date is empty; whitespace-only text counts
     * as blank.
     */
    val isEmpty: Boolean
        get() = note.isBlank() && title.isBlank() && entries.values.all { it.first.isBlank() && it.second.isBlank() }
}
