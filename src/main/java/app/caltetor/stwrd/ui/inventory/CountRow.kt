package app.caltetor.stwrd.ui.inventory

/** One counted item: the expected vs the counted quantity. */
internal class CountRow(
    val name: String,
    val unit: String,
    val expectedMilli: Long,
    val countedMilli: Long,
)
