package app.caltetor.stwrd.sync

import app.caltetor.proto.v1.stwrd.Command

/**
 * Pairs a rejected command with its code and message; isHouseSettle flags commands that carry
 * settle_house_tab.
 */
data class CommandRejection(
    val command: Command,
    val code: String,
    val message: String,
) {
    /** Identifies a house settle. */
    val isHouseSettle: Boolean get() = command.settle_house_tab != null
}
