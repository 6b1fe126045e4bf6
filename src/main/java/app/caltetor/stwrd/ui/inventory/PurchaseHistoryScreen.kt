/*
 * Renders the purchase history screen from InventoryStore state injected through Koin. It collects
 * the stored purchase history, the outbox rows and the member snapshot as Compose state, and
 * starts one server refresh when the screen enters composition. Outbox rows of kind Purchase
 * become queued cards whose totals are computed on the device by queuedTotal. Server sessions
 * become completed cards sorted by finalization time. Both kinds of card share the HistoryCard
 * frame and the runTitle heading format.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.caltetor.proto.v1.stwrd.FinalizePurchaseRequest
import app.caltetor.stwrd.sync.InventoryStore
import app.caltetor.stwrd.sync.OutboxRow
import app.caltetor.stwrd.ui.Format
import app.caltetor.stwrd.ui.PlatformBackHandler
import app.caltetor.stwrd.ui.bar.PillButton
import app.caltetor.stwrd.ui.components.StatusPill
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardShape

import org.koin.compose.koinInject

/**
 * The purchase history. Two sections, queued on top:
 *
 * 1. **Queued purchases** — this phone's own outbox purchases, newest first.
 *    Each card shows the flush state: pending, refused or blocked.
 * 2. **Completed** — the purchase sessions loaded from the server, newest
 *    first: title and receipt date, total, who paid (club card or the
 *    reimbursed buyer), the note and, where a member is owed money, the
 *    amount and invoice number.
 */
@Composable
fun PurchaseHistoryScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    strings: InventoryStrings = InventoryStrings.german,
) {
    // The store is injected rather than passed in, so every read below goes through the same
    // instance that the refresh call updates.
    val store: InventoryStore = koinInject()
    // The history is read through collectAsState, so when refreshPurchaseHistory updates the
    // store, the completed list recomposes without any extra wiring.
    val history by store.purchaseHistory.collectAsState()
    val queuedRows by store.outbox.rows.collectAsState()
    // The snapshot can be null before any data exists, so the members line below falls back to an
    // empty list.
    val snapshot by store.snapshot.collectAsState()
    // Members name the buyer of queued reimbursement purchases.
    val members = snapshot?.members.orEmpty()

    // Loaded once per entry; a failed load is shown apart from an empty history.
    var loading by remember { mutableStateOf(true) }
    // The flag is kept apart from loading because a failed load still ends with loading set to
    // false, and the warning must persist after that.
    var loadFailed by remember { mutableStateOf(false) }
    // A Unit key runs the effect once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // The refresh result is a success flag, so negating it marks a failure; loading is cleared
        // afterwards either way.
        loadFailed = !store.refreshPurchaseHistory()
        loading = false
    }

    // The back gesture and the Back pill call the same onBack, so both leave the screen the same
    // way.
    PlatformBackHandler(onBack = { onBack() })

    // asReversed gives a reversed view of the filtered list, so the outbox's last row is shown
    // first.
    val queued = queuedRows.filter { it.kind == OutboxRow.Kind.Purchase }.asReversed()
    // A session with no finalized_at sorts as epoch 0, so it lands after every session that has a
    // later timestamp.
    val completed = history?.sessions.orEmpty().sortedByDescending { it.finalized_at?.epochSecond ?: 0L }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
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
                strings.historyTitle,
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // The header shows the loading text only during the first fetch; cards that are
            // already stored stay visible beneath it.
            if (loading) {
                Text(strings.historyLoading, style = MaterialTheme.typography.bodyMedium, color = StewardColors.textMuted)
            }
        }

        // The warning sits above the list, so stale cached sessions and queued rows stay readable
        // after a failed refresh.
        if (loadFailed) {
            Text(strings.historyLoadFailed, style = MaterialTheme.typography.bodyMedium, color = StewardColors.statusWarn)
        }

        // If the load fails and nothing is stored, both the warning and the empty text appear.
        if (queued.isEmpty() && completed.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // While the fetch is running, an empty list shows the loading text instead of
                // claiming that there is no history.
                Text(
                    if (loading) strings.historyLoading else strings.historyEmpty,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // weight(1f) lets the list take the space left after the header and keeps it
            // scrollable inside the Column.
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The "q-" prefix keeps queued keys apart from completed session ids in the same
                // LazyColumn, where duplicate keys are not allowed.
                items(queued, key = { "q-${it.clientRef}" }) { row ->
                    val purchase = row.purchase ?: return@items
                    // The buyer is resolved from the local member snapshot, because a queued
                    // request carries only the buyer's user id.
                    val buyerName = members.firstOrNull { it.user_id == purchase.buyer_user_id }?.name
                    // The when has no else branch, so adding a status to OutboxRow.Status forces a
                    // decision here.
                    val (stateLabel, stateColor) = when (row.status) {
                        OutboxRow.Status.Pending -> strings.statePending to StewardColors.brand
                        OutboxRow.Status.Failed -> strings.stateRefused to StewardColors.statusCrit
                        OutboxRow.Status.Blocked -> strings.stateBlocked to StewardColors.statusWarn
                    }
                    HistoryCard {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                runTitle(purchase.title, Format.isoToGerman(purchase.receipt_date)),
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Medium,
                                color = MaterialTheme.colorScheme.onSurface,
                                modifier = Modifier.weight(1f),
                            )
                            StatusPill(stateLabel, stateColor)
                            // Format.money takes an Int, so the Long total is narrowed here.
                            Text(
                                Format.money(queuedTotal(purchase).toInt()),
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                        // When the buyer is missing from the member snapshot, a reimbursement
                        // purchase shows the reimbursement label without a name.
                        val payer = if (purchase.payment_method == "reimbursement" && buyerName != null) {
                            // The name is used only for reimbursement; a club card purchase never
                            // shows a buyer, even when one is set.
                            strings.buyer(buyerName)
                        } else if (purchase.payment_method == "reimbursement") strings.reimbursement else strings.clubCard
                        // Queued cards leave out the note and any amount owed, which only the
                        // completed cards show.
                        Text(
                            "${strings.lines(purchase.lines.size)} · $payer",
                            style = MaterialTheme.typography.bodyMedium,
                            color = StewardColors.textSecondary,
                        )
                    }
                }
                // Session ids serve directly as keys; the queued keys' prefix prevents clashes
                // with them.
                items(completed, key = { it.id }) { session ->
                    HistoryCard {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // An empty receipt_date falls back to the finalization time, so every
                            // completed card still shows a date.
                            val date = session.receipt_date.takeIf { it.isNotEmpty() }
                                ?.let(Format::isoToGerman) ?: Format.shortLocal(session.finalized_at)
                            Text(
                                runTitle(session.title, date),
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Medium,
                                color = MaterialTheme.colorScheme.onSurface,
                                modifier = Modifier.weight(1f),
                            )
                            Text(
                                Format.money(session.total_cents),
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                        // Completed sessions take the buyer name the server sends, not the member
                        // snapshot, so they still show a name when that member is absent locally.
                        val payer = if (session.payment_method == "reimbursement" &&
                            session.buyer_name.isNotEmpty()
                        ) {
                            strings.buyer(session.buyer_name)
                        } else if (session.payment_method == "reimbursement") strings.reimbursement else strings.clubCard
                        val lines = strings.lines(session.line_count)
                        // The separator is built together with the note, so a missing note leaves
                        // no trailing " · ".
                        val note = if (session.note.isNotEmpty()) " · ${session.note}" else ""
                        Text(
                            "$lines · $payer$note",
                            style = MaterialTheme.typography.bodyMedium,
                            color = StewardColors.textSecondary,
                        )
                        // The owed line appears only for a positive amount; zero or negative
                        // amounts show nothing.
                        if (session.member_owes_cents > 0) {
                            Text(
                                strings.owes(Format.money(session.member_owes_cents), session.member_invoice_number),
                                style = MaterialTheme.typography.bodyMedium,
                                color = StewardColors.statusWarn,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** One history row's card — queued and completed rows share the frame. */
@Composable
private fun HistoryCard(content: @Composable () -> Unit) {
    // The surface fills the width so that queued and completed cards line up in the list.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = StewardShape.container,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) { content() }
    }
}

/** "Klubraum-Kauf – 07.07.2026", or just the date for a title-less run. */
fun runTitle(title: String, date: String): String =
    if (title.isBlank()) date else "$title – $date"

/** Total of a queued purchase in cents: line costs plus deposit paid minus deposit returned. */
fun queuedTotal(req: FinalizePurchaseRequest): Long {
    // The total accumulates in a Long so that the sum over many lines is not limited to Int range.
    var total = 0L
    for (line in req.lines) {
        // Quantity is in thousandths, so each line divides by 1000 and truncates. For example,
        // qty_milli 1500 at 199 cents gives 298500 / 1000 = 298.
        total += line.qty_milli * line.unit_cost_cents / 1000L
    }
    // The deposits are applied once to the summed lines, not per line. For example, 298 + 50 paid
    // − 20 returned gives 328.
    return total + req.deposit_paid_cents - req.deposit_returned_cents
}
