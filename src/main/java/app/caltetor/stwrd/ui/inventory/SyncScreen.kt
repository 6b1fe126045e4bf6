/*
 * Shows the inventory store's outbox as three groups, so the user can see what is still unsent and
 * act on rows that failed. Failed rows whose error code is a duplicate become conflicts, with
 * buttons to use the existing item, keep both, edit or discard. Other failed rows get retry and
 * discard, and pending rows are only listed. blockedByFailedAncestor and transitiveDependents walk
 * the dependsOn links between rows: the first names the blocked rows under each failure, the
 * second lists what a discard also removes. Two remembered state values, discardTarget and
 * editRow, open the confirm dialog and the edit sheet, which are composed after the main column.
 */
package app.caltetor.stwrd.ui.inventory

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.caltetor.proto.v1.stwrd.CreateInventoryItem
import app.caltetor.stwrd.sync.InventoryStore
import app.caltetor.stwrd.sync.OutboxRow
import app.caltetor.stwrd.ui.Format
import app.caltetor.stwrd.ui.PlatformBackHandler
import app.caltetor.stwrd.ui.bar.ConfirmDialog
import app.caltetor.stwrd.ui.bar.PillButton
import app.caltetor.stwrd.ui.bar.PrimaryButton
import app.caltetor.stwrd.ui.dismissOnEscape
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardShape

import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** Error codes shown as resolvable conflicts rather than as plain errors. */
private val DUPLICATE_CODES = setOf("duplicate_code", "duplicate_name")

/**
 * Origins of the checkout flows an outbox entry can come from; only these
 * get a button to reopen the flow, other origins show none.
 */
const val ORIGIN_PURCHASE = "purchase"
const val ORIGIN_STOCKTAKE = "stocktake"

/**
 * OpenOriginRow filters origins through this set, so a null origin or any origin outside it gets
 * no button.
 */
private val FLOW_ORIGINS = setOf(ORIGIN_PURCHASE, ORIGIN_STOCKTAKE)

/**
 * Sync overview: the outbox split into conflicts (resolvable duplicates),
 * errors and entries still waiting to be sent.
 */
@Composable
fun SyncScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    strings: SyncStrings = SyncStrings.german,
    /** Opens the checkout flow ([ORIGIN_PURCHASE] / [ORIGIN_STOCKTAKE]) an entry came from. */
    onOpenOrigin: (String) -> Unit = {},
) {
    // The store comes from Koin, and its outbox and snapshot flows are collected as Compose state,
    // so any change recomposes the screen and rebuilds the groups below.
    val store = koinInject<InventoryStore>()
    val scope = rememberCoroutineScope()
    val rows by store.outbox.rows.collectAsState()
    // Names instead of ids in the labels: the snapshot resolves what is known
    // locally; otherwise the id stays visible.
    val snapshot by store.snapshot.collectAsState()
    // Searches the snapshot items linearly on every call; with no snapshot yet, or an unknown id,
    // the raw id is returned, so an unseen id "abc" shows as "abc".
    val itemName: (String) -> String = { id ->
        snapshot?.items?.firstOrNull { it.id == id }
            ?.let { Format.itemLabel(it.name, it.brand) }
            ?: id
    }
    // Binds itemName and strings once, so cards, blocked notes and the discard dialog all label
    // rows the same way.
    val label: (OutboxRow) -> String = { rowLabel(it, itemName, strings) }
    // These three lists hold only Pending and Failed rows; rows of any other status, such as
    // Blocked, appear in none of them and show up only in the blocked notes of their failed
    // ancestor.
    val pending = rows.filter { it.status == OutboxRow.Status.Pending }
    // A Failed row is a conflict only when its errorCode is in DUPLICATE_CODES; a null code is not
    // in the set, so that row falls into errors.
    val conflicts = rows.filter {
        it.status == OutboxRow.Status.Failed && it.errorCode in DUPLICATE_CODES
    }
    val errors = rows.filter {
        it.status == OutboxRow.Status.Failed && it.errorCode !in DUPLICATE_CODES
    }
    // Computed once per recomposition over all rows, then looked up per failed card by clientRef;
    // a failure that blocks nothing has no entry, hence the orEmpty calls.
    val blocked = blockedByFailedAncestor(rows)
    // Holds the clientRef waiting for confirmation; while non-null, the ConfirmDialog below is
    // shown.
    var discardTarget by remember { mutableStateOf<String?>(null) }
    // Row whose create payload is being edited before re-queuing.
    var editRow by remember { mutableStateOf<OutboxRow?>(null) }

    PlatformBackHandler(onBack = onBack)

    // The whole screen scrolls as one column and the cards are not lazy, so every row is composed
    // on each recomposition.
    Column(
        modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PillButton(text = strings.back, onClick = onBack)
            Text(
                text = strings.title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // The send button appears only while something is pending; failed rows on their own do
            // not show it.
            if (pending.isNotEmpty()) {
                PrimaryButton(
                    strings.sendNow,
                    onClick = { scope.launch { drainStore(store) } },
                )
            }
        }

        // The empty text appears only when the outbox has no rows at all; an outbox holding only
        // Blocked rows shows the header and no section.
        if (rows.isEmpty()) {
            Text(
                text = strings.nothing,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
        } else {
            if (conflicts.isNotEmpty()) {
                SectionLabel(strings.conflicts)
                conflicts.forEach { op ->
                    SyncCard {
                        Text(
                            label(op),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Medium,
                        )
                        // A missing conflict name becomes empty text, and only an explicit false
                        // for conflictItemActive, not null, switches to the inactive wording.
                        val existing = op.conflictItemName.orEmpty().let { name ->
                            if (op.conflictItemActive == false) strings.conflictInactive(name) else name
                        }
                        // Only duplicate_code gets the code wording; every other conflict code,
                        // which within DUPLICATE_CODES means duplicate_name, gets the name
                        // wording.
                        Text(
                            if (op.errorCode == "duplicate_code") strings.conflictCode(existing)
                            else strings.conflictName(existing),
                            color = StewardColors.statusWarn,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // What the failure blocks, named via the label closure.
                        BlockedNote(blocked[op.clientRef].orEmpty(), label, strings)
                        // Origins are gathered from this row and the rows it blocks, so a blocked
                        // purchase can be reopened from its failed ancestor's card.
                        OpenOriginRow(op, blocked[op.clientRef].orEmpty(), strings, onOpenOrigin)
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Use-existing is offered only when the row carries the id of the
                            // conflicting item.
                            op.conflictItemId?.let { existingId ->
                                PillButton(
                                    strings.useExisting,
                                    onClick = {
                                        scope.launch { useExistingAndDrain(store, op, existingId) }
                                    },
                                    tint = StewardColors.brand,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                            // Name collision: create the item anyway.
                            if (op.errorCode == "duplicate_name") {
                                // The tap does something only when the row has a command with a
                                // create payload; otherwise nothing is launched.
                                PillButton(
                                    strings.keepBoth,
                                    onClick = {
                                        val command = op.command
                                        val create = command?.create_inventory_item
                                        if (command != null && create != null) {
                                            scope.launch { replaceCreateAndDrain(store, op, command, create) }
                                        }
                                    },
                                    modifier = Modifier.weight(1f),
                                )
                            }
                            // Edit the create row's base details before re-queuing.
                            PillButton(
                                strings.edit,
                                onClick = { editRow = op },
                                modifier = Modifier.weight(1f),
                            )
                            // Discard only records the ref here; the removal is launched after the
                            // dialog is confirmed.
                            PillButton(
                                strings.discard,
                                onClick = { discardTarget = op.clientRef },
                                tint = StewardColors.statusCrit,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }

            if (errors.isNotEmpty()) {
                SectionLabel(strings.errors)
                errors.forEach { op ->
                    SyncCard {
                        Text(
                            label(op),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Medium,
                        )
                        // Joins the code and a non-blank message with a middle dot, so code "x"
                        // and message "y" give "x · y"; a blank message leaves only the code, and
                        // with neither the text is empty.
                        Text(
                            listOfNotNull(op.errorCode, op.errorMessage.takeUnless { it.isNullOrBlank() })
                                .joinToString(" · "),
                            color = StewardColors.statusCrit,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        BlockedNote(blocked[op.clientRef].orEmpty(), label, strings)
                        OpenOriginRow(op, blocked[op.clientRef].orEmpty(), strings, onOpenOrigin)
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Unlike discard, retry is launched at once, without a confirmation
                            // step.
                            PillButton(
                                strings.retry,
                                onClick = { scope.launch { retryAndDrain(store, op) } },
                                tint = StewardColors.brand,
                                modifier = Modifier.weight(1f),
                            )
                            PillButton(
                                strings.discard,
                                onClick = { discardTarget = op.clientRef },
                                tint = StewardColors.statusCrit,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }

            // All pending rows share one card, one text line per row, in outbox order.
            if (pending.isNotEmpty()) {
                SectionLabel(strings.waiting)
                SyncCard {
                    pending.forEach { op ->
                        Text(
                            label(op),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }

    // Dependents are recomputed on each recomposition while the dialog is open, so the text
    // follows changes to the outbox.
    discardTarget?.let { ref ->
        // Name what discarding also removes.
        val dependents = transitiveDependents(rows, ref)
        val body = if (dependents.isEmpty()) {
            strings.discardBody
        } else {
            strings.discardBodyWithDependents(dependents.joinToString(", ") { label(it) })
        }
        // onConfirm clears the target before launching the discard, so the dialog closes at once
        // whatever the launched work does.
        ConfirmDialog(
            title = strings.discardTitle,
            body = body,
            confirmLabel = strings.discard,
            onConfirm = {
                discardTarget = null
                scope.launch { discardRef(store, ref) }
            },
            onDismiss = { discardTarget = null },
        )
    }

    // The edited create row is stored in place and re-queued; a row without a
    // create payload just closes the sheet.
    editRow?.let { op ->
        val command = op.command
        // Same guard as keep-both: only a row with a command and a create payload opens the sheet.
        val create = command?.create_inventory_item
        if (command != null && create != null) {
            EditCreateSheet(
                item = create,
                strings = strings,
                onConfirm = { edited ->
                    editRow = null
                    scope.launch { replaceEditedAndDrain(store, op, command, edited) }
                },
                onDismiss = { editRow = null },
            )
        } else {
            // Clearing editRow here triggers another recomposition, this time without the sheet.
            editRow = null
        }
    }
}

/**
 * Maps each failed ref to the blocked rows that depend on it, directly or
 * through non-failed ancestors along `dependsOn`. The walk stops at the first
 * failed ancestor on each path.
 */
internal fun blockedByFailedAncestor(rows: List<OutboxRow>): Map<String, List<OutboxRow>> {
    // Rows are indexed by clientRef; if refs repeat, associateBy keeps the last row with that ref.
    val byRef = rows.associateBy { it.clientRef }
    val result = mutableMapOf<String, MutableList<OutboxRow>>()
    // Each Blocked row gets its own seen set, so it is added at most once under any failed
    // ancestor but can appear under several. Example: C depends on B, and B (Pending) depends on A
    // (Failed); walking from C visits B, then A, and adds C under A.
    rows.filter { it.status == OutboxRow.Status.Blocked }.forEach { row ->
        val seen = hashSetOf<String>()
        fun walk(ref: String) {
            // A ref that matches no row ends that path without any effect.
            val ancestor = byRef[ref] ?: return
            // The seen set stops cycles and stops an ancestor reached twice, through two paths,
            // from being processed twice.
            if (!seen.add(ref)) return
            if (ancestor.status == OutboxRow.Status.Failed) {
                // A failed ancestor ends its path, so the row is filed under the nearest failure
                // on each path and not under failures further up.
                result.getOrPut(ref) { mutableListOf() }.add(row)
            } else {
                // Non-failed ancestors, other Blocked rows included, pass the walk on to their own
                // dependsOn refs.
                ancestor.dependsOn.forEach(::walk)
            }
        }
        row.dependsOn.forEach(::walk)
    }
    return result
}

/** Rows that depend on `ref`, directly or transitively, over `dependsOn` edges. */
internal fun transitiveDependents(rows: List<OutboxRow>, ref: String): List<OutboxRow> {
    // An insertion-ordered map keyed by clientRef removes duplicates and keeps the order of
    // discovery for the dialog text.
    val out = linkedMapOf<String, OutboxRow>()
    fun walk(target: String) {
        rows.forEach { row ->
            if (target in row.dependsOn && out.put(row.clientRef, row) == null) {
                walk(row.clientRef)
            }
        }
    }
    // The start ref itself is included only if a cycle leads back to it.
    walk(ref)
    return out.values.toList()
}

/**
 * Muted heading above each group of cards.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text,
        color = StewardColors.textMuted,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Shared full-width bordered container; its content is stacked with 8 dp spacing.
 */
@Composable
private fun SyncCard(content: @Composable () -> Unit) {
    Surface(
        shape = StewardShape.container,
        color = StewardColors.surface800,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            content()
        }
    }
}

/**
 * One button per distinct checkout origin among the row and the rows it
 * blocks; opens that flow via [onOpenOrigin]. Shows nothing when no known
 * origin is present.
 */
@Composable
private fun OpenOriginRow(
    row: OutboxRow,
    dependents: List<OutboxRow>,
    strings: SyncStrings,
    onOpenOrigin: (String) -> Unit,
) {
    // The row's own origin comes first, then the dependents' origins in order; distinct keeps
    // first occurrences, so the buttons follow that order.
    val origins = buildList {
        add(row)
        addAll(dependents)
    }.mapNotNull(OutboxRow::origin).filter(FLOW_ORIGINS::contains).distinct()
    if (origins.isEmpty()) return
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        origins.forEach { origin ->
            val label = when (origin) {
                // Any origin other than purchase gets the stocktake label; after the FLOW_ORIGINS
                // filter above, stocktake is the only other value that can reach here.
                ORIGIN_PURCHASE -> strings.openPurchase
                else -> strings.openStocktake
            }
            PillButton(
                text = label,
                onClick = { onOpenOrigin(origin) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/** Names the rows a failure blocks; shows nothing when there are none. */
@Composable
private fun BlockedNote(
    dependents: List<OutboxRow>,
    label: (OutboxRow) -> String,
    strings: SyncStrings,
) {
    // Returns before composing anything, so a failure that blocks nothing takes up no space in its
    // card.
    if (dependents.isEmpty()) return
    Text(
        strings.blockedBy(dependents.joinToString(", ") { label(it) }),
        color = StewardColors.textSecondary,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Human label of an outbox row, built from its payload. [itemName] resolves
 * item ids to display names.
 */
internal fun rowLabel(
    row: OutboxRow,
    itemName: (String) -> String,
    strings: SyncStrings = SyncStrings.german,
): String {
    // Payload kinds are checked in a fixed order: purchase, then receipt, then command. The first
    // one present decides the label, and a row with none of them gets the generic change label.
    row.purchase?.let { purchase ->
        val base = strings.purchaseRow(purchase.lines.size)
        // Title and date are added only for a non-blank title. For example, two lines titled
        // "Markt" give purchaseRow(2), then " · Markt – " and the receipt date passed through
        // Format.isoToGerman.
        return if (purchase.title.isBlank()) base
        else "$base · ${purchase.title} – ${Format.isoToGerman(purchase.receipt_date)}"
    }
    // Receipt rows are labelled by their page count alone.
    row.receipt?.let { return strings.receiptRow(it.page_count) }
    val command = row.command ?: return strings.changeRow
    return when {
        // Create rows are named from the payload's own name and brand, not through itemName.
        command.create_inventory_item != null ->
            strings.newItemRow(Format.itemLabel(command.create_inventory_item.name, command.create_inventory_item.brand))
        // Item commands look up their target id through itemName, so they show the raw id when the
        // snapshot does not know the item.
        command.set_item_price != null -> strings.priceRow(itemName(command.set_item_price.inventory_item_id))
        command.add_item_code != null -> strings.codeRow(itemName(command.add_item_code.inventory_item_id))
        command.remove_item_code != null -> strings.removeCodeRow(itemName(command.remove_item_code.inventory_item_id))
        command.set_item_active != null -> strings.activeRow(itemName(command.set_item_active.inventory_item_id))
        // Built like the purchase label: the line count, plus title and counted_on date only when
        // the title is not blank.
        command.finalize_stocktake != null -> {
            val c = command.finalize_stocktake
            val base = strings.stocktakeRow(c.lines.size)
            if (c.title.isBlank()) base
            else "$base · ${c.title} – ${Format.isoToGerman(c.counted_on)}"
        }
        // Sale catalog commands share one label.
        command.upsert_sale_category != null ||
            command.delete_sale_category != null ||
            command.upsert_catalog_sale_item != null ||
            command.delete_sale_item != null ||
            command.link_sale_item_product != null ||
            command.unlink_sale_item_product != null -> strings.catalogRow
        else -> strings.changeRow
    }
}

/**
 * Edits name and code of a failed create row before re-queuing it; on save the
 * symbology is guessed again from the new code.
 */
@Composable
private fun EditCreateSheet(
    item: CreateInventoryItem,
    strings: SyncStrings,
    onConfirm: (CreateInventoryItem) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both fields start from the payload; remember has no key, so typed values survive
    // recompositions while the sheet stays open.
    var name by remember { mutableStateOf(item.name) }
    var code by remember { mutableStateOf(item.code) }
    // The comparison uses trimmed values, so whitespace-only edits count as unchanged and keep
    // Save disabled.
    val changed = name.trim() != item.name.trim() || code.trim() != item.code.trim()

    PlatformBackHandler(onBack = onDismiss)

    // A full-screen scrim; Escape and platform back both dismiss the sheet without saving.
    Box(
        Modifier
            .fillMaxSize()
            .dismissOnEscape(onDismiss)
            .background(StewardColors.surface950.copy(alpha = 0.7f)),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            shape = StewardShape.container,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            modifier = Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .padding(24.dp),
        ) {
            Column(
                Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(
                    strings.editTitle,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(strings.editName) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The number keyboard is only an input hint; the field still accepts any text.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    label = { Text(strings.editCode) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
                if (!changed) {
                    Text(
                        strings.editUnchanged,
                        color = StewardColors.textMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    PillButton(
                        text = strings.cancel,
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                    )
                    // Save needs a non-blank name and a real change. An empty trimmed code stores
                    // an empty symbology; otherwise the symbology comes from guessSymbology
                    // applied to the trimmed code.
                    PrimaryButton(
                        text = strings.save,
                        enabled = name.isNotBlank() && changed,
                        onClick = {
                            val trimmedCode = code.trim()
                            onConfirm(
                                item.copy(
                                    name = name.trim(),
                                    code = trimmedCode,
                                    symbology = if (trimmedCode.isEmpty()) "" else guessSymbology(trimmedCode),
                                ),
                            )
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
