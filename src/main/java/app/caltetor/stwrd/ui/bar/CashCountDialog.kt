/*
 * Modal Compose dialogs for the bar cash drawer: one sets the opening float, the other records the
 * closing count against what the drawer should hold. Each dialog keeps its typed euro text and
 * chosen witness in remembered state. On every recomposition it turns that text into cents with
 * Format.parseEurosToCents, and a null result blocks saving. A successful save calls the caller's
 * callback first and then onDismiss. Both dialogs draw inside CashDialogShell, which supplies the
 * scrim and card and closes on back or Escape, and centsToInput turns stored cents back into
 * editable text.
 */
package app.caltetor.stwrd.ui.bar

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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.caltetor.proto.v1.stwrd.BarCashCount
import app.caltetor.proto.v1.stwrd.BarOperator
import app.caltetor.stwrd.ui.Format
import app.caltetor.stwrd.ui.PlatformBackHandler
import app.caltetor.stwrd.ui.dismissOnEscape
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardShape

/**
 * Float at shift start. Without it there is no telling at the end how much
 * was taken, so it is asked for up front.
 */
@Composable
fun CashStartDialog(
    cash: BarCashCount?,
    witnesses: List<BarOperator>,
    onSetFloat: (cents: Int, witnessUserId: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The witness is never prefilled from the record, so every save needs someone picked again in
    // this dialog.
    var witness by remember { mutableStateOf("") }
    var entered by remember {
        // Prefills only when a float was already set; for example, opening_cents 1250 becomes
        // "12,50". Because remember has no keys, a later change to cash does not reset what is
        // typed.
        mutableStateOf(if (cash != null && cash.opened) centsToInput(cash.opening_cents) else "")
    }
    // Null means the text did not parse. Both save paths check this, so an empty or malformed
    // entry can never reach onSetFloat.
    val cents = Format.parseEurosToCents(entered)
    CashDialogShell("Kassenstart", onDismiss) {
        Text(
            "Wie viel Wechselgeld ist zu Beginn in der Kasse?",
            color = StewardColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedTextField(
            value = entered,
            onValueChange = { entered = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Euro") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )
        Text(
            "Ohne diesen Betrag lässt sich am Ende nicht sagen, wie viel eingenommen wurde.",
            color = StewardColors.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        // CountAttribution stays hidden when no counter is stored, so a record that was never
        // opened adds nothing here.
        if (cash != null) {
            CountAttribution(cash.opening_counted_by, cash.opening_witness, cash.opening_corrections)
        }
        WitnessPicker(witnesses, witness) { witness = it }
        // Opens the drawer with no float in it.
        if (cash == null || !cash.opened) {
            // Offered only while no float exists. It ignores the typed amount and sends 0. Without
            // a witness the tap does nothing and the dialog stays open.
            PillButton("Ohne Wechselgeld starten (0 €)", {
                if (witness.isNotEmpty()) {
                    onSetFloat(0, witness)
                    onDismiss()
                }
            }, Modifier.fillMaxWidth())
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PillButton("Abbrechen", onDismiss, Modifier.weight(1f))
            // The label switches to "Ändern" when an existing float is being corrected; the
            // callback is the same either way.
            PrimaryButton(
                if (cash != null && cash.opened) "Ändern" else "Speichern",
                {
                    // The click handler itself checks only the amount; the witness condition is
                    // passed to PrimaryButton separately, in its fourth argument.
                    if (cents != null) {
                        onSetFloat(cents, witness)
                        onDismiss()
                    }
                },
                Modifier.weight(1f),
                cents != null && witness.isNotEmpty(),
            )
        }
    }
}

/**
 * Closing count of the drawer, with an optional note and a witness.
 */
@Composable
fun CashCountDialog(
    cash: BarCashCount?,
    witnesses: List<BarOperator>,
    onCount: (cents: Int, note: String, witnessUserId: String) -> Unit,
    onDismiss: () -> Unit,
) {
    var witness by remember { mutableStateOf("") }
    var entered by remember {
        // Prefilled only after a closing count exists, so a recount starts from the last counted
        // figure.
        mutableStateOf(if (cash != null && cash.counted) centsToInput(cash.counted_cents) else "")
    }
    // The note comes from the record; it is empty when there is no record or the record has no
    // note.
    var note by remember { mutableStateOf(cash?.note ?: "") }
    val cents = Format.parseEurosToCents(entered)

    CashDialogShell("Kassensturz", onDismiss) {
        if (cash != null) {
            // Breakdown of what should be in the drawer.
            CashLine("Wechselgeld", cash.opening_cents)
            CashLine("Bar eingenommen", cash.collected_cash_cents)
            // expected_cents is shown exactly as the record holds it; it is not recomputed from
            // the lines above.
            CashLine("Soll in der Kasse", cash.expected_cents, strong = true)
            // Part of the expected amount, not on top of it.
            if (cash.staff_tip_cents > 0) {
                CashLine("davon für die Theke (inkl. Karten-Trinkgeld)", cash.staff_tip_cents)
            }
            // Card takings are never in the drawer; shown for reference only.
            if (cash.collected_card_cents > 0) {
                CashLine("Karte (nicht in der Kasse)", cash.collected_card_cents)
            }
            // Who counted and who witnessed, for the opening and the closing count.
            CountAttribution(cash.opening_counted_by, cash.opening_witness, cash.opening_corrections)
            CountAttribution(cash.closing_counted_by, cash.closing_witness, cash.closing_corrections)
            // Without an opening float the expected amount lacks its base, so a warning is shown
            // alongside the breakdown.
            if (!cash.opened) {
                Text(
                    "Kein Wechselgeld erfasst: die Differenz ist dann nur die halbe Wahrheit.",
                    color = StewardColors.statusWarn,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        OutlinedTextField(
            value = entered,
            onValueChange = { entered = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Gezählt (Euro)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )

        // The difference appears as it is typed.
        if (cents != null && cash != null) {
            // A positive value means a surplus and a negative one a shortage. For example,
            // expected 15000 and counted 14750 give diff -250, which shows Format.money(250)
            // followed by "fehlen". Nothing is shown without a record, since there is no expected
            // amount to compare against.
            val diff = cents - cash.expected_cents
            Text(
                when {
                    diff == 0 -> "Stimmt genau"
                    diff > 0 -> Format.money(diff) + " über"
                    else -> Format.money(-diff) + " fehlen"
                },
                color = when {
                    // An exact match is green, a surplus gets the warning colour and a shortage
                    // the critical colour.
                    diff == 0 -> StewardColors.statusGood
                    diff > 0 -> StewardColors.statusWarn
                    else -> StewardColors.statusCrit
                },
                style = MaterialTheme.typography.titleMedium,
            )
        }

        OutlinedTextField(
            value = note,
            onValueChange = { note = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Notiz (optional)") },
            singleLine = true,
        )

        WitnessPicker(witnesses, witness) { witness = it }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PillButton("Abbrechen", onDismiss, Modifier.weight(1f))
            PrimaryButton(
                "Speichern",
                {
                    if (cents != null) {
                        // The note is trimmed before it is sent, so a note of only spaces arrives
                        // as an empty string.
                        onCount(cents, note.trim(), witness)
                        onDismiss()
                    }
                },
                Modifier.weight(1f),
                cents != null && witness.isNotEmpty(),
            )
        }
    }
}

/**
 * Names who stood behind a count, and says how often the number was counted
 * before.
 */
@Composable
private fun CountAttribution(who: String, witness: String, corrections: Int) {
    // Returns early when no counter is recorded, so a side that was never counted leaves no empty
    // line.
    if (who.isEmpty()) return
    val line = buildString {
        append("Gezählt von ").append(who)
        // The witness part is appended only when one is stored.
        if (witness.isNotEmpty()) append(" · bestätigt von ").append(witness)
    }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            line,
            color = StewardColors.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        // Zero hides the line. One uses the singular; for example, 3 shows "3 frühere Zählungen".
        if (corrections > 0) {
            Text(
                if (corrections == 1) "1 frühere Zählung" else "$corrections frühere Zählungen",
                color = StewardColors.statusWarn,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Lists possible witnesses by user_id and reports the tapped id through onSelect; the caller holds
 * the selection in selectedId. With an empty list no choice can be made, so neither dialog's save
 * can complete.
 */
@Composable
private fun WitnessPicker(
    witnesses: List<BarOperator>,
    selectedId: String,
    onSelect: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            "Wer hat mitgezählt?",
            color = StewardColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (witnesses.isEmpty()) {
            Text(
                "Niemand sonst ist als Bar-Personal hinterlegt, ohne zweite Person lässt sich " +
                    "die Kasse nicht erfassen.",
                color = StewardColors.statusWarn,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keys must be unique within a LazyRow, so two operators with the same user_id
                // would throw here.
                items(
                    witnesses.size,
                    WitnessPickerItemKey({ (it as BarOperator).user_id }, witnesses),
                    WitnessPickerItemContentType(WitnessPickerNoContentType, witnesses),
                ) { WitnessPickerItemContent(witnesses, onSelect, selectedId)(this, it) }
            }
        }
    }
}

/**
 * Shared frame for both cash dialogs. The system back action and the Escape key both call
 * onDismiss. The card is capped at 520dp wide, with 24dp inset from the window, and title and
 * content are stacked 16dp apart.
 */
@Composable
internal fun CashDialogShell(
    title: String,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // A full-window scrim is the modal boundary of this overlay.
    PlatformBackHandler { onDismiss() }
    // The box fills the whole window and centres the card in front of a translucent layer.
    Box(
        Modifier
            .fillMaxSize()
            .dismissOnEscape(onDismiss)
            .background(StewardColors.surface950.copy(alpha = 0.7f)),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .padding(24.dp),
            shape = StewardShape.container,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    title,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // Callers put their own fields and buttons here, below the title and in the same
                // spaced column.
                content()
            }
        }
    }
}

/**
 * One label on the left and one amount on the right. strong switches both texts to the primary
 * colour and makes the amount semibold, as used for the expected total.
 */
@Composable
internal fun CashLine(label: String, cents: Int, strong: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(
            label,
            color = if (strong) StewardColors.textPrimary else StewardColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            Format.money(cents),
            color = if (strong) StewardColors.textPrimary else StewardColors.textSecondary,
            fontWeight = if (strong) FontWeight.SemiBold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Cents back into a typable euro string, to prefill an existing entry. */
internal fun centsToInput(cents: Int): String {
    // Integer division and remainder split the value; for example, 1205 gives euros 12 and rest 5,
    // which becomes "12,05". A comma separates euros from cents, and the rest is padded to two
    // digits.
    val euros = cents / 100
    val rest = cents % 100
    // Whole amounts drop the decimal part; for example, 1200 becomes "12".
    return if (rest == 0) "$euros" else "$euros,${rest.toString().padStart(2, '0')}"
}
