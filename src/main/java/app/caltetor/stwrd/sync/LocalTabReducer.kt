/*
 * Rebuilds the tab list of an event bar snapshot by folding pending commands over it, one at a
 * time and in list order. Each command produces a new tab list, so later commands see the effect
 * of earlier ones. For example, an add_item can target a tab opened earlier in the same list under
 * its client_ref. Commands that change lines or the youth flag pass the tab through recomputed, so
 * totals and discounts stay consistent with the lines.
 */
package app.caltetor.stwrd.sync

import app.caltetor.proto.v1.stwrd.Command
import app.caltetor.proto.v1.stwrd.EventBarSnapshot
import app.caltetor.proto.v1.stwrd.MenuItem
import app.caltetor.proto.v1.stwrd.Tab
import app.caltetor.proto.v1.stwrd.TabLine

/**
 * Replays pending commands onto the server snapshot so the tabs show their
 * local changes before the next snapshot arrives. A null snapshot stays null
 * and an empty command list returns the snapshot unchanged.
 */
object LocalTabReducer {

    fun apply(server: EventBarSnapshot?, commands: List<Command>): EventBarSnapshot? {
        if (server == null) return null
        if (commands.isEmpty()) return server

        // Missing bar settings give a zero percent, which makes recomputed produce no discount.
        val youthPercent = server.bar_settings?.youth_discount_percent ?: 0
        // On duplicate event_sale_item_id across menu sections, associateBy keeps the last item
        // seen.
        val menuIndex = server.menu.flatMap { it.items }
            .associateBy { it.event_sale_item_id }
        // On duplicate user_id, the name of the last member in the list wins.
        val memberNames = server.members.associate { it.user_id to it.name }

        var tabs = server.tabs
        for (command in commands) {
            // Only the first non-null field, in this order, is applied; a command carrying several
            // payloads acts as that one kind. A command with none of them is skipped.
            when {
                command.open_tab != null ->
                    tabs = applyOpen(tabs, command, memberNames)
                command.add_item != null ->
                    tabs = applyAdd(tabs, command, menuIndex, youthPercent)
                command.step_line != null ->
                    tabs = applyStep(tabs, command, youthPercent)
                command.void_line != null ->
                    tabs = applyVoid(tabs, command, youthPercent)
                command.add_free_item != null ->
                    tabs = applyAddFree(tabs, command, youthPercent)
                // Closing only changes status and payment_method. Totals are left as they are,
                // since no lines change.
                command.close_tab != null ->
                    tabs = mapTab(tabs, command.close_tab.tab_id) {
                        it.copy(status = "closed", payment_method = command.close_tab.payment_method)
                    }
                // Reopening keeps any payment_method set by an earlier close.
                command.reopen_tab != null ->
                    tabs = setStatus(tabs, command.reopen_tab.tab_id, "open")
                command.toggle_youth != null ->
                    tabs = mapTab(tabs, command.toggle_youth.tab_id) {
                        recomputed(it.copy(youth_discount = command.toggle_youth.on), youthPercent)
                    }
            }
        }
        return server.copy(tabs = tabs)
    }

    /** Leaves the tabs unchanged when a tab with the command's client_ref
     *  id already exists. */
    private fun applyOpen(tabs: List<Tab>, cmd: Command, memberNames: Map<String, String>): List<Tab> {
        val open = cmd.open_tab ?: return tabs
        if (tabs.any { it.id == cmd.client_ref }) return tabs
        // A blank typed name falls back to the member's name for user_id, or to an empty string if
        // the user is not a member.
        val name = open.patron_name.ifBlank { memberNames[open.user_id] ?: "" }
        return tabs + Tab(
            id = cmd.client_ref,
            user_id = open.user_id,
            patron_name = name,
            status = "open",
            total_cents = 0,
            youth_discount = false,
            discount_cents = 0,
            lines = listOf(),
        )
    }

    private fun applyAdd(
        tabs: List<Tab>,
        cmd: Command,
        menuIndex: Map<String, MenuItem>,
        youthPercent: Int,
    ): List<Tab> {
        val add = cmd.add_item ?: return tabs
        val item = menuIndex[add.event_sale_item_id] ?: return tabs
        // Zero or negative quantities, and items missing from the menu, are dropped silently.
        if (add.quantity <= 0) return tabs
        return mapTab(tabs, add.tab_id) { tab ->
            val existingIndex = tab.lines.indexOfFirst {
                // Lines merge only when both the item and its youth_discountable flag match. For
                // example, adding 2 to an existing line of 3 gives one line of 5, keeping that
                // line's id and unit price.
                it.event_sale_item_id == add.event_sale_item_id &&
                    it.youth_discountable == item.youth_discountable
            }
            val lines = if (existingIndex >= 0) {
                tab.lines.mapIndexed { i, line ->
                    if (i == existingIndex) line.copy(quantity = line.quantity + add.quantity) else line
                }
            } else {
                // A new line takes the command's client_ref as its id, so later step or void
                // commands can address it before the server assigns one.
                tab.lines + TabLine(
                    id = cmd.client_ref,
                    event_sale_item_id = add.event_sale_item_id,
                    name = item.name,
                    unit_price_cents = item.price_cents,
                    quantity = add.quantity,
                    youth_discountable = item.youth_discountable,
                )
            }
            recomputed(tab.copy(lines = lines), youthPercent)
        }
    }

    private fun applyStep(tabs: List<Tab>, cmd: Command, youthPercent: Int): List<Tab> {
        val step = cmd.step_line ?: return tabs
        // The line is looked up by id across every tab, with no tab id involved. Tabs without that
        // line are returned as they are and are not recomputed.
        return tabs.map { tab ->
            if (tab.lines.none { it.id == step.line_id }) return@map tab
            val lines = tab.lines.mapNotNull { line ->
                if (line.id != step.line_id) return@mapNotNull line
                val q = line.quantity + step.delta
                // Quantity 2 with delta -3 gives -1, so the line is removed rather than kept at
                // zero or below.
                if (q <= 0) null else line.copy(quantity = q)
            }
            recomputed(tab.copy(lines = lines), youthPercent)
        }
    }

    private fun applyVoid(tabs: List<Tab>, cmd: Command, youthPercent: Int): List<Tab> {
        val void = cmd.void_line ?: return tabs
        return tabs.map { tab ->
            if (tab.lines.none { it.id == void.line_id }) return@map tab
            recomputed(tab.copy(lines = tab.lines.filterNot { it.id == void.line_id }), youthPercent)
        }
    }

    /** Appends a free-text line with no menu item (blank event_sale_item_id),
     *  quantity 1 and the typed name and price. */
    private fun applyAddFree(tabs: List<Tab>, cmd: Command, youthPercent: Int): List<Tab> {
        val free = cmd.add_free_item ?: return tabs
        // A blank name or a negative price is ignored, but a price of zero is accepted.
        if (free.name.isBlank() || free.price_cents < 0) return tabs
        return mapTab(tabs, free.tab_id) { tab ->
            val line = TabLine(
                id = cmd.client_ref,
                event_sale_item_id = "",
                name = free.name,
                unit_price_cents = free.price_cents,
                quantity = 1,
                youth_discountable = false,
            )
            recomputed(tab.copy(lines = tab.lines + line), youthPercent)
        }
    }

    private fun setStatus(tabs: List<Tab>, tabId: String, status: String): List<Tab> =
        mapTab(tabs, tabId) { it.copy(status = status) }

    /**
     * An id that matches no tab leaves the list unchanged. The transform runs on every tab with
     * that id.
     */
    private fun mapTab(tabs: List<Tab>, id: String, transform: (Tab) -> Tab): List<Tab> =
        tabs.map { tab -> if (tab.id == id) transform(tab) else tab }

    /** total_cents is the sum of lines; the youth discount is the given
     *  percentage of the youth-discountable subtotal when the tab's youth
     *  flag is on, otherwise zero. */
    private fun recomputed(tab: Tab, youthPercent: Int): Tab {
        // Line products are summed as Long and then narrowed to Int. For example, 2×250 plus 1×300
        // gives 800.
        val total = tab.lines.sumOf { it.unit_price_cents.toLong() * it.quantity }.toInt()
        val eligible = tab.lines
            .filter { it.youth_discountable }
            .sumOf { it.unit_price_cents.toLong() * it.quantity }.toInt()
        // Integer division truncates. For example, 15 percent of an eligible 333 gives 4995/100,
        // which is 49 cents.
        val discount = if (tab.youth_discount && youthPercent > 0) (eligible * youthPercent) / 100 else 0
        return tab.copy(total_cents = total, discount_cents = discount)
    }
}
