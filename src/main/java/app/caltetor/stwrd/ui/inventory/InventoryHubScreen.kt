/*
 * Shows the stock list from InventoryStore and lets the user remove an item's codes. The screen
 * reads the store's working state and connection flag as Compose state, so each new snapshot
 * recomposes it. It builds a lookup from item id to the names of the sale articles that use the
 * item, then draws one ItemCard per item. Tapping a card stores that item's id in screen state,
 * which opens ItemCodesSheet over the list. In the sheet, removing a code takes two steps: the
 * remove button records the code, and only the confirm dialog calls InventoryStore.removeItemCode.
 */
package app.caltetor.stwrd.ui.inventory

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.caltetor.proto.v1.stwrd.InventoryItem
import app.caltetor.stwrd.sync.InventoryStore
import app.caltetor.stwrd.ui.Format
import app.caltetor.stwrd.ui.PlatformBackHandler
import app.caltetor.stwrd.ui.dismissOnEscape
import app.caltetor.stwrd.ui.bar.ConfirmDialog
import app.caltetor.stwrd.ui.bar.PillButton
import app.caltetor.stwrd.ui.components.StatusPill
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardShape

import org.koin.compose.koinInject

/**
 * Inventory overview: every stock item with its current quantity and the sale articles
 * it is used by. “Veranstaltung” calls [onExit]; tapping an item opens its code sheet.
 */
@Composable
fun InventoryHubScreen(
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
    /** Display texts (German default). */
    strings: InventoryStrings = InventoryStrings.german,
) {
    // The store comes from Koin, so the same instance is passed on to ItemCodesSheet rather than
    // injected again.
    val store: InventoryStore = koinInject()
    val working by store.working.collectAsState()
    val snapshot = working?.snapshot
    // Ids of items that have unconfirmed local changes; with no working state yet, no card shows
    // the pending chip.
    val pendingIds = working?.pendingItemIds ?: emptySet()
    val connected by store.connected.collectAsState()
    // Selected item id → open the code sheet inside this screen.
    var selected by remember { mutableStateOf<String?>(null) }
    // While no snapshot is loaded, this list is empty and the screen shows the placeholder text.
    val items = snapshot?.items ?: emptyList()
    val lowCount = items.count { it.low_stock }
    // inventory item id → names of all sale articles whose products use it.
    val usedBy = remember(snapshot) {
        buildMap<String, MutableList<String>> {
            for (saleItem in snapshot?.catalog_items ?: emptyList()) {
                for (product in saleItem.products) {
                    // getOrPut creates the list the first time an inventory item id appears and
                    // appends to it after that.
                    getOrPut(product.inventory_item_id) { mutableListOf() }.add(saleItem.name)
                }
            }
        }
    }

    Column(
        modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Top bar: title, item count and the exit button.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    "Bestand",
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                // For example, 12 items with 3 flagged low_stock gives "12 Artikel · 3 knapp".
                // With none low, only the count is shown.
                val sub = if (lowCount > 0)
                    "${items.size} Artikel \u00b7 $lowCount knapp"
                else
                    "${items.size} Artikel"
                Text(
                    sub,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                PillButton("Veranstaltung", onClick = onExit)
            }
        }

        // An empty list has two meanings. While disconnected it means nothing has loaded yet; once
        // connected it means the inventory really has no items.
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    if (connected) "Noch keine Artikel im Bestand." else "Verbinde mit dem Server\u2026",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying rows by id keeps row identity stable when a new snapshot reorders the
                // items. Ids must be unique within the list.
                items(items, key = { it.id }) { item ->
                    ItemCard(
                        item,
                        usedBy[item.id].orEmpty(),
                        pendingIds.contains(item.id),
                        strings.pendingChip,
                        onClick = { selected = item.id },
                    )
                }
            }
        }
    }

    // A local copy is needed because the delegated var can't be smart-cast to non-null.
    val sel = selected
    if (sel != null) {
        // The item is looked up again in the current snapshot on every recomposition, so the sheet
        // always shows the latest codes.
        val item = items.firstOrNull { it.id == sel }
        // If the selected item is no longer in the snapshot, the selection is cleared and the
        // sheet closes instead of showing stale data.
        if (item == null) selected = null else ItemCodesSheet(item, store, strings, onDismiss = { selected = null })
    }
}

@Composable
internal fun ItemCard(
    item: InventoryItem,
    /** Names of the sale articles that use this item. */
    usedBy: List<String>,
    pending: Boolean,
    pendingLabel: String,
    onClick: () -> Unit,
) {
    // The whole card is the touch target, and Role.Button tells accessibility services that it
    // acts as a button.
    val cardMod = Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick)
    Surface(
        cardMod,
        shape = StewardShape.container,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text column takes all space left after the quantity column, so long names give
            // way before the quantity does.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // With fill = false the name shrinks only when space runs short, and then ends
                    // in an ellipsis so the pending pill stays visible.
                    Text(
                        Format.itemLabel(item.name, item.brand),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.weight(1f, fill = false),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // Item has a local change the server has not confirmed yet.
                    if (pending) StatusPill(pendingLabel, StewardColors.statusInfo)
                }
                // Up to two sale article names plus a count of the rest; unlinked items are flagged.
                val subline = when {
                    // Zero names shows the warning text, and one name shows it as is. From two
                    // names on, the else branch joins the first two and appends the remainder
                    // count: three names give "A, B +1". With exactly two names it produces "A, B
                    // +0", and replace strips the " +0".
                    usedBy.isEmpty() -> "Keinem Verkaufsartikel zugeordnet"
                    usedBy.size == 1 -> usedBy.first()
                    else -> (usedBy.take(2).joinToString(", ") + " +${usedBy.size - 2}").replace(" +0", "")
                }
                Text(
                    subline,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (usedBy.isEmpty()) StewardColors.statusWarn else StewardColors.textSecondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Item codes on one line.
                if (item.codes.isNotEmpty()) {
                    // All codes are joined with a middle dot on one line, and the line is
                    // truncated rather than wrapped.
                    Text(
                        item.codes.joinToString(" \u00b7 ") { it.code },
                        style = MaterialTheme.typography.bodySmall,
                        color = StewardColors.textMuted,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // trim drops the trailing space when the item has an empty unit string.
                Text(
                    "${Format.qty(item.stock_qty_milli)} ${item.unit}".trim(),
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                // The low_stock flag comes with the item itself; the card does not compare the
                // quantity against any threshold.
                if (item.low_stock) StatusPill("knapp", StewardColors.statusWarn)
            }
        }
    }
}

/**
 * Sheet listing an item's codes; each code can be removed after confirmation
 * through [InventoryStore.removeItemCode].
 */
@Composable
private fun ItemCodesSheet(
    item: InventoryItem,
    store: InventoryStore,
    strings: InventoryStrings,
    onDismiss: () -> Unit,
) {
    // Holds the code string that is waiting for confirmation; null means no dialog is open.
    var toRemove by remember { mutableStateOf<String?>(null) }
    // The platform back action closes the sheet the same way the close button does.
    PlatformBackHandler(onBack = { onDismiss() })
    // This full-size box is a dimming layer over the hub screen, and onDismiss is also wired to
    // dismissOnEscape.
    Box(
        Modifier
            .fillMaxSize()
            .dismissOnEscape(onDismiss)
            .background(StewardColors.surface950.copy(alpha = 0.7f)),
        contentAlignment = Alignment.Center,
    ) {
        // The card fills the available width but stops at 520dp, so it stays narrow on wide
        // windows.
        Surface(
            Modifier
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .padding(24.dp),
            shape = StewardShape.container,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            Column(
                Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    Format.itemLabel(item.name, item.brand),
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(strings.codes, style = MaterialTheme.typography.labelMedium, color = StewardColors.textMuted)

                // The empty-state text is shown above the close button, and the loop below then
                // adds no rows.
                if (item.codes.isEmpty()) {
                    Text(strings.noCodes, style = MaterialTheme.typography.bodyMedium, color = StewardColors.textSecondary)
                }
                // One row per code with its symbology and a remove button (confirmed below).
                for (code in item.codes) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(code.code, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
                            if (code.symbology.isNotBlank()) {
                                Text(code.symbology, style = MaterialTheme.typography.bodySmall, color = StewardColors.textMuted)
                            }
                        }
                        // This only opens the confirm dialog by recording the code. Nothing is
                        // removed yet.
                        PillButton(strings.removeCode, { toRemove = code.code }, tint = StewardColors.statusCrit)
                    }
                }

                PillButton(strings.close, onDismiss, Modifier.fillMaxWidth())
            }
        }
    }

    // Copied to a local val so the lambdas below capture a non-null code even after toRemove is
    // reset.
    val sel = toRemove
    if (sel != null) {
        // On confirm, the dialog state is cleared first and then the removal is requested by item
        // id and code string. The updated snapshot then redraws this sheet through the hub
        // screen's lookup.
        ConfirmDialog(
            title = strings.removeCodeTitle,
            body = strings.removeCodeBody(sel, Format.itemLabel(item.name, item.brand)),
            confirmLabel = strings.removeCode,
            onConfirm = { toRemove = null; store.removeItemCode(item.id, sel) },
            onDismiss = { toRemove = null },
        )
    }
}
