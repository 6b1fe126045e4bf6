/*
 * Renders one tab line as a row, with the name and prices on the left and the quantity plus one
 * action on the right. The line total is the unit price times the quantity; if a discount applies,
 * that total is struck through next to the Format.discounted amount. Storno mode makes the whole
 * row a red-bordered tap target wired through LinesPaneStornoOne and swaps the right-hand action
 * for an "Alle" pill. The row keeps no state: every action goes to the caller's callbacks.
 */
package app.caltetor.stwrd.ui.bar

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.caltetor.proto.v1.stwrd.TabLine
import app.caltetor.stwrd.ui.Format
import app.caltetor.stwrd.ui.theme.KioskIcons
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardShape

/* -------------------------------------------------------------------------- */
/* Zeile                                                                       */
/* -------------------------------------------------------------------------- */

@Composable
internal fun TabLineRow(
    line: TabLine,
    discountOn: Boolean,
    percent: Int,
    enabled: Boolean,
    stornoMode: Boolean,
    onMove: (String) -> Unit,
    onStornoOne: (String) -> Unit,
    onStornoAll: (TabLine) -> Unit,
) {
    // Line total in cents before any discount; a unit price of 250 and a quantity of 3 give 750.
    val base = line.unit_price_cents * line.quantity
    // Nur jugendrabattierbare Posten bekommen den Abzug.
    val discounted = discountOn && line.youth_discountable && percent > 0

    // Im Storno-Modus wird die ganze Zeile klickbar und rot umrandet; ein Tipp nimmt
    // eine Einheit des Postens zurück.
    val rowModifier = Modifier
        .fillMaxWidth()
        .then(
            if (stornoMode) Modifier
                .clip(StewardShape.control)
                .border(1.dp, StewardColors.statusCrit, StewardShape.control)
                .clickable(
                    onClickLabel = "Eins weniger",
                    role = Role.Button,
                    onClick = LinesPaneStornoOne(onStornoOne, line),
                )
                .padding(horizontal = 10.dp, vertical = 6.dp)
            else Modifier
        )
    // SpaceBetween pushes the quantity and action group to the right edge, whatever the name's
    // length.
    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Weight 1 gives this column only the width left after the right-hand group is measured,
        // so long names wrap to two lines and then ellipsize instead of crowding out the quantity.
        Column(modifier = Modifier.weight(1f)) {
            // The inventory item name is appended after a middle dot only when it is not blank.
            Text(line.name + (if (line.inventory_item_name.isNotBlank()) " · ${line.inventory_item_name}" else ""),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface, maxLines = 2,
                overflow = TextOverflow.Ellipsis)
            // A percent of 0 fails the check above, so such a line shows plain prices even while
            // discountOn is set.
            if (discounted) {
                // Preis durchgestrichen, daneben der ermäßigte Betrag in Grün.
                Row(verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The struck-through figure is the whole line total, not the unit price.
                    Text(Format.money(base), style = MaterialTheme.typography.bodyMedium,
                        color = StewardColors.textMuted,
                        textDecoration = TextDecoration.LineThrough)
                    Text(Format.money(Format.discounted(base, percent)),
                        style = MaterialTheme.typography.bodyMedium,
                        color = StewardColors.statusGood)
                }
            } else {
                // Without a discount, the unit price and the line total are shown side by side,
                // for example 250 and 750 cents for three units.
                Text("${Format.money(line.unit_price_cents)} · ${Format.money(base)}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Menge als Text.
            Text("×${line.quantity}", style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
            // Storno mode takes precedence over enabled; if neither is set, only the quantity is
            // shown.
            if (stornoMode) {
                PillButton(
                    text = "Alle",
                    onClick = LinesPaneStornoAll(onStornoAll, line),
                    tint = StewardColors.statusCrit,
                )
            } else if (enabled) {
                // The move action appears only outside storno mode and only while enabled.
                StepperButton(KioskIcons.arrowRight, "Auf anderen Deckel verschieben",
                    onClick = LinesPaneMove(onMove, line), tint = StewardColors.textSecondary)
            }
        }
    }
}
