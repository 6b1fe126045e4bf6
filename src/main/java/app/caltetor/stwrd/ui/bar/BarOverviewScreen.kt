/*
 * Renders the bar overview for one event from the BarStore snapshot and the LockController's
 * active operator, and turns taps into store commands. BarOverviewScreen collects the store's
 * state flows at the top. Local remembered flags then decide which dialogs and which modal are
 * drawn after the main column. The selected tab id lives in one mutable state that is handed to
 * the grid item content and read back to show TabModal, so a selection shows only while that id
 * still matches a tab in the current snapshot. PersonCard and patronLabel render one tab's card
 * and its display name.
 */
package app.caltetor.stwrd.ui.bar

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.caltetor.proto.v1.stwrd.Tab
import app.caltetor.stwrd.sync.AvatarStore
import app.caltetor.stwrd.sync.BarStore
import app.caltetor.stwrd.ui.Format
import app.caltetor.stwrd.ui.components.StatusPill
import app.caltetor.stwrd.ui.components.MemberAvatar
import app.caltetor.stwrd.ui.lock.LockController
import app.caltetor.stwrd.ui.theme.KioskIcons
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardShape

import org.koin.compose.koinInject

/**
 * Bar overview: the event's tabs as a grid of cards. Tapping a card
 * opens the tab's modal.
 */
@Composable
fun BarOverviewScreen(modifier: Modifier = Modifier) {
    val store: BarStore = koinInject()
    val controller: LockController = koinInject()
    val snapshot by store.snapshot.collectAsState()
    val connected by store.connected.collectAsState()
    val pending by store.pending.collectAsState()
    // Null when no operator is active, which also hides the admin cash controls below.
    val active by controller.activeOperator.collectAsState()
    val avatarStore: AvatarStore = koinInject()
    // Kept as a State object rather than a delegated value so the holder itself can be passed on
    // to the grid item content.
    val avatars = avatarStore.avatars.collectAsState()
    val rejection by store.lastRejection.collectAsState()
    // Whenever the snapshot changes, reconcile the cached avatars
    // against the server's avatar_id list.
    LaunchedEffect(snapshot) {
        // With no snapshot yet the effect does nothing and no avatar sync runs.
        val snap = snapshot ?: return@LaunchedEffect
        // Tabs are added first and members second, so a user_id in both ends up with the member's
        // avatar_id; e.g. tab (u1, a) then member (u1, b) leaves u1 mapped to b. Tabs with an
        // empty user_id are skipped, but members are added without that check.
        val pairs = buildMap {
            snap.tabs.forEach { if (it.user_id.isNotEmpty()) put(it.user_id, it.avatar_id) }
            snap.members.forEach { put(it.user_id, it.avatar_id) }
        }
        // Because snapshot is the effect key, a newer snapshot cancels this coroutine before
        // restarting it with the new data.
        avatarStore.sync(snap.event_id, pairs)
    }
    // Kept as a raw state holder so the grid content can receive it while selectedTabId below
    // reads and writes the same value; null means no modal is shown.
    val openTab = remember { mutableStateOf<String?>(null) }
    var selectedTabId by openTab
    var guestDialogOpen by remember { mutableStateOf(false) }
    var memberDialogOpen by remember { mutableStateOf(false) }
    var showClosed by remember { mutableStateOf(false) }
    var cashStartOpen by remember { mutableStateOf(false) }
    var cashCountOpen by remember { mutableStateOf(false) }
    // With no snapshot both lists below are empty.
    val tabs = snapshot?.tabs ?: emptyList()
    // Only the literal status "closed" counts as closed; any other status, including an unknown
    // one, is treated as open.
    val openTabs = tabs.filter { it.status != "closed" }
    val closedTabs = tabs.filter { it.status == "closed" }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Falls back to "Bar" until a snapshot exists.
                Text(
                    text = snapshot?.event_title ?: "Bar",
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Counts both groups whether or not closed tabs are currently shown.
                Text(
                    text = "${openTabs.size} offen · ${closedTabs.size} geschlossen",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Leaving the event is handed to the store through clearSelection; no local flag is
            // reset here.
            PillButton(
                text = "Zurück zu allen Veranstaltungen",
                onClick = { store.clearSelection() },
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PrimaryButton(
                text = "Mitglied",
                onClick = { memberDialogOpen = true },
                icon = KioskIcons.plus,
            )
            PrimaryButton(
                text = "Gast-Deckel",
                onClick = { guestDialogOpen = true },
                icon = KioskIcons.plus,
            )
            // The toggle appears only while a closed tab exists; showClosed keeps its value while
            // hidden and has no effect then, because closedTabs is empty.
            if (closedTabs.isNotEmpty()) {
                PillButton(
                    text = if (showClosed) "Geschlossene ausblenden" else "Geschlossene zeigen",
                    onClick = { showClosed = !showClosed },
                )
            }
            // Cash controls are shown to admins only.
            if (active?.is_admin == true) {
                // Takes the remaining width so the cash buttons sit at the row's end.
                Spacer(Modifier.weight(1f))
                val cash = snapshot?.cash
                // Before the float is opened the label is bare and tinted as a warning; once
                // opened it adds the opening amount and uses the secondary text colour.
                PillButton(
                    text = if (cash != null && cash.opened) {
                        "Kassenstart · ${Format.money(cash.opening_cents)}"
                    } else {
                        "Kassenstart"
                    },
                    onClick = { cashStartOpen = true },
                    tint = if (cash != null && cash.opened) {
                        StewardColors.textSecondary
                    } else {
                        StewardColors.statusWarn
                    },
                )
                // Counting is offered only after the float is opened; the check mark appears once
                // counted is true, and the button stays tappable for another count.
                if (cash != null && cash.opened) {
                    PillButton(
                        text = if (cash.counted) "Kassensturz ✓" else "Kassensturz",
                        onClick = { cashCountOpen = true },
                    )
                }
            }
        }
        // The last command the server refused stays until it is acknowledged.
        rejection?.let {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Shows the server message, or its code when the message is blank.
                Text(
                    "Abgelehnt: ${it.message.ifBlank { it.code }}",
                    modifier = Modifier.weight(1f),
                    color = StewardColors.statusCrit,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Clearing the rejection removes this row, since it is drawn only while
                // lastRejection is non-null.
                PillButton("OK", { store.clearRejection() })
            }
        }

        // Open tabs always come before closed ones, and each group keeps its snapshot order.
        val visibleTabs = if (showClosed) openTabs + closedTabs else openTabs
        // Also reached before any snapshot arrives, and when only closed tabs exist while
        // showClosed is off.
        if (visibleTabs.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Noch keine offenen Deckel. Mit „Gast-Deckel“ beginnen.",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // Column widths derive from `Adaptive(min=220dp)` so the
            // grid reflows when the window resizes.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 220.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The lambdas passed in read a tab's id for the item key and give every item a
                // span of one cell. The item content receives the visible list, the avatars state
                // and the same openTab holder that is read below.
                items(
                    visibleTabs.size,
                    BarOverviewItemKey({ (it as Tab).id }, visibleTabs),
                    BarOverviewItemSpan({ _, _ -> GridItemSpan(1) }, visibleTabs),
                    BarOverviewItemContentType(BarOverviewNoContentType, visibleTabs),
                ) { BarOverviewItemContent(visibleTabs, avatars, openTab)(this, it) }
            }
        }
    }

    // The id is looked up in the latest snapshot on every recomposition, so the modal always gets
    // the current version of the tab.
    selectedTabId?.let { tabId ->
        val tab = snapshot?.tabs?.firstOrNull { it.id == tabId }
        // Resetting during composition drops a stale selection, so it does not reopen if a tab
        // with that id reappears later.
        if (tab == null) {
            // The selected tab is no longer in the snapshot.
            selectedTabId = null
        } else {
            // snapshot!! cannot throw here, because tab was found through snapshot?.tabs, which is
            // non-null only when snapshot is.
            TabModal(
                tab = tab,
                event = snapshot!!,
                onDismiss = { selectedTabId = null },
            )
        }
    }

    if (cashStartOpen) {
        // witnessCandidates() is called again on each recomposition while the dialog is open.
        // onSetFloat forwards to the store without closing the dialog; only onDismiss clears
        // cashStartOpen.
        CashStartDialog(
            cash = snapshot?.cash,
            witnesses = controller.witnessCandidates(),
            onSetFloat = { cents, witness -> store.setOpeningFloat(cents, witness) },
            onDismiss = { cashStartOpen = false },
        )
    }

    if (cashCountOpen) {
        // Counted amount, reason and witness go to recordCashCount unchanged; as with the float,
        // the dialog closes only through onDismiss.
        CashCountDialog(
            cash = snapshot?.cash,
            witnesses = controller.witnessCandidates(),
            onCount = { counted, reason, witness ->
                store.recordCashCount(counted, reason, witness)
            },
            onDismiss = { cashCountOpen = false },
        )
    }

    if (guestDialogOpen) {
        // Confirming sends the name to openGuestTab and closes the dialog in the same step.
        GuestTabDialog(
            onConfirm = { name ->
                store.openGuestTab(name)
                guestDialogOpen = false
            },
            onDismiss = { guestDialogOpen = false },
        )
    }

    if (memberDialogOpen) {
        // Receives the snapshot's members, or an empty list before a snapshot exists; the chosen
        // userId goes to openMemberTab before the dialog closes.
        MemberTabDialog(
            members = snapshot?.members ?: emptyList(),
            onConfirm = { userId ->
                store.openMemberTab(userId)
                memberDialogOpen = false
            },
            onDismiss = { memberDialogOpen = false },
        )
    }
}

/**
 * Grid card for one tab: avatar, name, status pill, the outstanding
 * balance and the number of positions. Clickable.
 */
@Composable
internal fun PersonCard(tab: Tab, avatar: ByteArray?, onClick: () -> Unit) {
    // Balance is total minus discount minus towardsBill(tab), floored at zero; e.g. total 1200,
    // discount 200 and towardsBill 1500 give -500, which is shown as 0.
    val balance = (tab.total_cents - tab.discount_cents - towardsBill(tab)).coerceAtLeast(0)
    // Uses the same literal "closed" test as the split in BarOverviewScreen.
    val isOpen = tab.status != "closed"
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 96.dp)
            .clickable(role = Role.Button, onClick = onClick),
        shape = StewardShape.container,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MemberAvatar(patronLabel(tab), avatar, 40.dp)
                Text(
                    text = patronLabel(tab),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // There are three cases. An open tab reads "offen" in the good colour whatever its
                // shortfall. A closed tab with shortfall_cents above zero reads "offen" plus that
                // amount in the critical colour. Any other closed tab reads "geschlossen", muted.
                StatusPill(
                    if (isOpen) {
                        "offen"
                    } else if (tab.shortfall_cents > 0) {
                        "offen ${Format.money(tab.shortfall_cents)}"
                    } else {
                        "geschlossen"
                    },
                    if (isOpen) {
                        StewardColors.statusGood
                    } else if (tab.shortfall_cents > 0) {
                        StewardColors.statusCrit
                    } else {
                        StewardColors.statusMute
                    },
                )
            }
            // Closed cards still show the balance but dim it with onSurfaceVariant.
            Text(
                text = Format.money(balance),
                style = MaterialTheme.typography.headlineMedium,
                color = if (isOpen) {
                    MaterialTheme.colorScheme.onSurface
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                fontWeight = FontWeight.SemiBold,
            )
            // Counts item quantities, not lines: quantities 2 and 3 give "5 Positionen". Only
            // exactly 1 uses the singular, and an empty list shows "0 Positionen".
            val positions = tab.lines.sumOf { it.quantity }
            Text(
                text = if (positions == 1) "1 Position" else "$positions Positionen",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Feeds both the avatar and the card title; a blank or whitespace-only patron_name shows
 * "Mitglied".
 */
fun patronLabel(tab: Tab): String = tab.patron_name.ifBlank { "Mitglied" }
