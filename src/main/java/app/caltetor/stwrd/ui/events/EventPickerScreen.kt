/*
 * Lists the active events from the shared BarStore as tappable cards and hands a tap to the
 * store's selectEvent with that event's id. The screen collects the store's event list and
 * connection flag, plus the LockController's active operator, and recomposes whenever they emit. A
 * produceState clock that refreshes every 30 seconds feeds each card, where the phase extension
 * turns the event's start and end into a running, ended or upcoming label. Each card also shows a
 * joined date and location line and an open-tab count.
 */
package app.caltetor.stwrd.ui.events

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.caltetor.proto.v1.stwrd.EventSummary
import app.caltetor.stwrd.sync.BarStore
import app.caltetor.stwrd.ui.Format
import app.caltetor.stwrd.ui.bar.PillButton
import app.caltetor.stwrd.ui.components.ClubLogo
import app.caltetor.stwrd.ui.components.StatusPill
import app.caltetor.stwrd.ui.lock.LockController
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardShape
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import org.koin.compose.koinInject

@Composable
fun EventPickerScreen(
    modifier: Modifier = Modifier,
    onOpenInventory: () -> Unit = {},
    onOpenPastEvents: () -> Unit = {},
) {
    val store: BarStore = koinInject()
    val events by store.events.collectAsState()
    val connected by store.connected.collectAsState()
    val pending by store.pending.collectAsState()
    val orgName by store.orgName.collectAsState()
    val orgLogoBytes by store.orgLogoBytes.collectAsState()
    val lock: LockController = koinInject()
    val activeOperator by lock.activeOperator.collectAsState()
    // A null operator counts as internal, so the past-events button stays visible until an
    // external operator is active.
    val isExternal = activeOperator?.is_external == true
    // Ticks every 30 s so the phase pills stay current.
    val nowEpochSeconds by produceState(initialValue = Clock.System.now().epochSeconds) {
        while (true) {
            delay(30_000)
            value = Clock.System.now().epochSeconds
        }
    }

    Column(
        modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!isExternal) {
                PillButton("Letzte Events", onOpenPastEvents)
            }
        }

        // An empty list means "no active events" only once connected; before that it is shown as
        // still connecting.
        if (events.isEmpty()) {
            Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (connected) "Keine aktiven Veranstaltungen" else "Verbinde mit dem Server…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying by event_id keeps each card's identity when the list reorders, and
                // LazyColumn rejects duplicate keys, so ids must be unique within the list.
                items(events, key = { it.event_id }) { ev ->
                    EventCard(ev, nowEpochSeconds) { store.selectEvent(ev.event_id) }
                }
            }
        }
    }
}

@Composable
private fun ClubHeader(name: String, logoBytes: ByteArray?) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ClubLogo(name, logoBytes)
        Text(
            name,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * With no start time an event is always upcoming; with no end time it stays running for good once
 * started. With start 1000 and end 2000: now 999 gives UPCOMING, 1500 gives RUNNING, and 2000
 * gives ENDED because the end bound is inclusive.
 */
private fun EventSummary.phase(nowEpochSeconds: Long): EventPhase {
    val s = starts_at?.epochSecond ?: return EventPhase.UPCOMING
    val e = ends_at?.epochSecond
    return when {
        nowEpochSeconds < s -> EventPhase.UPCOMING
        e != null && nowEpochSeconds >= e -> EventPhase.ENDED
        else -> EventPhase.RUNNING
    }
}

@Composable
private fun EventCard(summary: EventSummary, nowEpochSeconds: Long, onSelect: () -> Unit) {
    Surface(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onSelect),
        shape = StewardShape.container,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight and the single ellipsized line let a long title shrink so the
                    // status pill beside it stays visible.
                    Text(
                        summary.title,
                        Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    when (summary.phase(nowEpochSeconds)) {
                        EventPhase.RUNNING -> StatusPill("Läuft", StewardColors.statusGood)
                        EventPhase.ENDED -> StatusPill("Beendet", StewardColors.statusMute)
                        // Upcoming events get no pill, so only running and ended events are
                        // marked.
                        EventPhase.UPCOMING -> Unit
                    }
                }
                // Blank parts are dropped before joining. A blank location leaves only the date
                // range with no stray separator, and if both parts are blank the subtitle is
                // empty.
                val subtitle = listOf(
                    Format.rangeLocal(summary.starts_at, summary.ends_at),
                    summary.location,
                ).filter { it.isNotBlank() }.joinToString(" · ")
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Only exactly one tab takes the singular wording. Zero reads "0 offene Deckel" and,
            // like any count that is not positive, gets the muted dot.
            val n = summary.open_tab_count
            StatusPill(
                text = if (n == 1) "1 offener Deckel" else "$n offene Deckel",
                dot = if (n > 0) StewardColors.statusGood else StewardColors.statusMute,
            )
        }
    }
}
