/*
 * Renders a scrollable, read-only summary of one event's report: a header with title, time range
 * and back button, then headline money tiles, an income breakdown, attendance tiles, per-person
 * figures, and optional top-item and per-category lists. EventReportScreen reads fields straight
 * from the EventReport and passes formatted strings to small private building blocks: StatTile for
 * big numbers, Section for titled cards, KeyValue for label/value rows, and LineRow and
 * CategoryRow for report lines. The only remembered state is the scroll position, so every value
 * is re-read from the report on each recomposition. Money fields are integer cents and are turned
 * into text by Format.money.
 */
package app.caltetor.stwrd.ui.reports

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.caltetor.proto.v1.stwrd.EventReport
import app.caltetor.proto.v1.stwrd.EventReportLine
import app.caltetor.stwrd.ui.Format
import app.caltetor.stwrd.ui.bar.PillButton
import app.caltetor.stwrd.ui.theme.StewardChart
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardShape

/**
 * Lays out the sections top to bottom in a fixed order. onBack is only invoked by the back pill,
 * and the report itself is never changed.
 */
@Composable
fun EventReportScreen(
    report: EventReport,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both counts are read once because each serves twice: as a tile value and as a divisor.
    // attended divides revenue, profit and cost, while identified (unique_patrons) divides only
    // bar revenue.
    val attended = report.total_attended
    val identified = report.unique_patrons
    // verticalScroll comes before padding, so the 16dp padding sits inside the scrolled content
    // and moves with it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title column all the width the back button leaves, so a long
            // title wraps instead of pushing the button off screen.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // An empty or whitespace-only title falls back to "Event".
                Text(
                    report.title.ifBlank { "Event" },
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.headlineMedium,
                )
                // The " · abgerechnet" suffix is appended only when the report is finalized;
                // otherwise just the formatted time range is shown.
                Text(
                    Format.rangeLocal(report.starts_at, report.ends_at) +
                        if (report.finalized) " · abgerechnet" else "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            PillButton("Zurück", onBack)
        }

        // --- headline numbers
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The three tiles share equal weight, so each gets a third of the row width minus the
            // 10dp gaps.
            StatTile("Umsatz", Format.money(report.revenue_cents), Modifier.weight(1f))
            StatTile("Ausgaben", Format.money(report.cost_total_cents), Modifier.weight(1f))
            // Zero net counts as good; only a negative value, e.g. -1500 cents, switches the
            // accent to the critical colour.
            StatTile(
                "Gewinn",
                Format.money(report.net_cents),
                Modifier.weight(1f),
                accent = if (report.net_cents >= 0) StewardColors.statusGood else StewardColors.statusCrit,
            )
        }

        // --- income breakdown
        Section(title = "Einnahmen") {
            KeyValue("Bar gesamt", Format.money(report.bar_revenue_cents))
            KeyValue("· davon Bargeld", Format.money(report.bar_cash_cents))
            KeyValue("· davon Karte", Format.money(report.bar_card_cents))
            KeyValue("Anmeldungen", Format.money(report.registration_revenue_cents))
            // The minus sign is added as text in front of the formatted amount, and the row is
            // tinted with the good colour.
            KeyValue("Rabatt gewährt", "− " + Format.money(report.discount_cents), StewardColors.statusGood)
            KeyValue("Trinkgeld · Verein", Format.money(report.club_tip_cents))
            KeyValue("Trinkgeld · Theke", Format.money(report.staff_tip_cents))
            // The critical colour is used only when the shortfall is strictly positive; zero or
            // below shows in the secondary text colour.
            KeyValue(
                "Noch offen (zu wenig gezahlt)",
                Format.money(report.shortfall_cents),
                if (report.shortfall_cents > 0) StewardColors.statusCrit else StewardColors.textSecondary,
            )
        }

        // --- people
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Four equal-weight tiles; "Gäste am Tresen" shows the unique_patrons count, not
            // attendance.
            StatTile("Teilnehmer", attended.toString(), Modifier.weight(1f))
            StatTile("Angemeldet", report.total_registered.toString(), Modifier.weight(1f))
            StatTile("Gäste am Tresen", identified.toString(), Modifier.weight(1f))
            StatTile("Deckel", report.tabs_opened.toString(), Modifier.weight(1f))
        }

        // --- derived KPIs
        Section(title = "Kennzahlen") {
            // All three per-person values divide by attended. Integer division truncates: 1000
            // cents over 3 people gives 333 cents. With nobody attending, "-" is shown instead.
            KeyValue("Umsatz / Person", perPerson(report.revenue_cents, attended))
            KeyValue("Gewinn / Person", perPerson(report.net_cents, attended))
            KeyValue("Kosten / Person", perPerson(report.cost_total_cents, attended))
            // The bar average divides by identified patrons, so it can differ from the per-person
            // revenue above. For example, 6000 cents over 4 patrons gives 1500 cents.
            KeyValue("Ø Bar-Umsatz / Gast", perPerson(report.bar_revenue_cents, identified))
            KeyValue("Verkaufte Artikel", report.items_sold.toString())
            // Members and guests are shown as "members / guests", e.g. "12 / 5".
            KeyValue(
                "Mitglieder / Gäste anwesend",
                "${report.members_attended} / ${report.guests_attended}",
            )
        }

        // --- top items
        if (report.top_items.isNotEmpty()) {
            // The card is built only when top items exist, so no empty titled card appears.
            Section(title = "Meistverkauft") {
                report.top_items.forEach { line -> LineRow(line) }
            }
        }

        // --- by category
        if (report.by_category.isNotEmpty()) {
            Section(title = "Nach Kategorie") {
                // The largest category revenue sets the full bar length. Flooring it at 1 avoids
                // dividing by zero in CategoryRow when every category earned 0 cents.
                val max = report.by_category.maxOf { it.revenue_cents }.coerceAtLeast(1)
                // The list index picks the chart colour, so the colour follows list position
                // rather than the category name.
                report.by_category.forEachIndexed { i, line ->
                    CategoryRow(line, StewardChart.at(i), max)
                }
            }
        }
    }
}

/** Money-per-person that is honest about empty events: nobody attended → "-". */
private fun perPerson(cents: Int, people: Int): String =
    if (people > 0) Format.money(cents / people) else "-"

/**
 * A bordered card with an uppercased small label above a large value. Without an accent, the value
 * uses the theme's onSurface colour.
 */
@Composable
private fun StatTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    accent: Color? = null,
) {
    Surface(
        modifier = modifier,
        shape = StewardShape.container,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                label.uppercase(),
                color = StewardColors.textMuted,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                value,
                color = accent ?: MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.headlineMedium,
            )
        }
    }
}

/**
 * Wraps the caller's rows in a full-width bordered card under an uppercased title.
 */
@Composable
private fun Section(
    title: String,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        shape = StewardShape.container,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                title.uppercase(),
                color = StewardColors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
            // The content runs inside this Column, so its rows get the 8dp spacing.
            content()
        }
    }
}

/**
 * The default value colour is read from the theme at composition time. Callers pass a status
 * colour only to highlight a value.
 */
@Composable
private fun KeyValue(
    label: String,
    value: String,
    valueColor: Color = MaterialTheme.colorScheme.onSurface,
) {
    // SpaceBetween pins the label left and the value right. Neither text has a weight or line
    // limit, so very long text wraps.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            value,
            color = valueColor,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Draws a category name with a colour dot and its revenue, above a bar whose length is this
 * category's share of max.
 */
@Composable
private fun CategoryRow(line: EventReportLine, color: Color, max: Int) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted inner row leaves room for the amount, so the name is cut to one line
            // with an ellipsis instead of squeezing the amount.
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(StewardShape.control)
                        .background(color),
                )
                // A blank category name shows as "Sonstiges".
                Text(
                    line.name.ifBlank { "Sonstiges" },
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Text(
                Format.money(line.revenue_cents),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The bar fraction is this category's revenue over max. For example, 2500 of 10000 cents
        // gives 0.25, a quarter-length bar. Clamping to at least 0.02 keeps a sliver for zero or
        // tiny amounts, and capping at 1 stops the bar from overflowing its track.
        val fraction = (line.revenue_cents.toFloat() / max).coerceIn(0.02f, 1f)
        // The grey track always spans the full width, and the coloured fill is drawn inside it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(StewardShape.control)
                .background(StewardColors.surface800),
        ) {
            // fillMaxWidth(fraction) is measured against the track, so the fill length matches the
            // clamped share.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction)
                    .height(6.dp)
                    .clip(StewardShape.control)
                    .background(color),
            )
        }
    }
}

/**
 * Shows "quantity× name" with the revenue on the right. A blank name shows as "-", and the
 * weighted name keeps the amount in view.
 */
@Composable
private fun LineRow(line: EventReportLine) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "${line.quantity}× ${line.name.ifBlank { "-" }}",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            Format.money(line.revenue_cents),
            color = StewardColors.textSecondary,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
