/*
 * Renders a list of past event reports as a stateless composable. The caller supplies the reports,
 * a loading flag and an error text, and receives taps through onOpen, onRetry and onExit. A header
 * with the exit button always sits on top. An error row with a retry button follows only when
 * error is non-null, so a failed reload can show above reports that are already held. With no
 * reports, the rest of the screen shows a spinner while loading, a placeholder when idle without
 * error, or stays blank when the error row already explains the emptiness. Otherwise each report
 * becomes a clickable ReportCard in a lazy list.
 */
package app.caltetor.stwrd.ui.reports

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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.caltetor.proto.v1.stwrd.EventReport
import app.caltetor.stwrd.ui.Format
import app.caltetor.stwrd.ui.bar.PillButton
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardShape

/** The list of past events; [error] stands above the reports a failed reload keeps. */
@Composable
fun PastEventsScreen(
    reports: List<EventReport>,
    loading: Boolean,
    error: String?,
    onOpen: (EventReport) -> Unit,
    onRetry: () -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first in the chain, so anything it adds applies before the fill,
    // background and padding; the spacing puts 16 dp between header, error row and content.
    Column(
        modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Vergangene Events",
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.headlineMedium,
            )
            PillButton("Zurück", onExit)
        }
        // This row does not depend on reports, so a reload failure keeps the earlier list visible
        // below it.
        if (error != null) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives a long error text the leftover width to wrap in, keeping the
                // retry button at its natural size on the right.
                Text(
                    error,
                    Modifier.weight(1f),
                    color = StewardColors.statusCrit,
                    style = MaterialTheme.typography.bodyMedium,
                )
                PillButton("Erneut versuchen", onRetry)
            }
        }
        // Loading wins over the placeholder. When not loading but an error is set, the box stays
        // empty because the error row above already says why.
        if (reports.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (loading) {
                    CircularProgressIndicator()
                } else if (error == null) {
                    Text(
                        "Keine vergangenen Events",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying rows by event_id keeps each row tied to its event when the list reloads
                // or reorders; event_id must not repeat within reports, as lazy list keys have to
                // be unique.
                items(reports, key = { it.event_id }) { r -> ReportCard(r) { onOpen(r) } }
            }
        }
    }
}

/**
 * The whole card is a single clickable with button role, so a tap anywhere on it, texts included,
 * calls onSelect.
 */
@Composable
private fun ReportCard(report: EventReport, onSelect: () -> Unit) {
    Surface(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onSelect),
        shape = StewardShape.container,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives this column all the width the money column does not need, so a long
            // title is ellipsized instead of pushing the figures off the card.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // An empty or whitespace-only title falls back to a generic label, so the card
                // never shows a blank heading.
                Text(
                    report.title.ifBlank { "Event" },
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The line joins the formatted date range with the attendee count; a
                // total_attended of 2 ends it with "· 2 Teilnehmer".
                Text(
                    Format.rangeLocal(report.starts_at, report.ends_at) +
                        " · ${report.total_attended} Teilnehmer",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    Format.money(report.revenue_cents),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                )
                // Zero counts as a good result: only a negative net_cents switches the profit line
                // to the critical colour.
                Text(
                    "Gewinn " + Format.money(report.net_cents),
                    color = if (report.net_cents >= 0) StewardColors.statusGood else StewardColors.statusCrit,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
