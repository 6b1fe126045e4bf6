/*
 * Lists every inventory item and lets the user set its purchase price from a chosen start day.
 * PricesScreen collects the store's snapshot, shows the items and remembers which item is being
 * edited; choosing one draws PriceSheet as an overlay above the list. PriceSheet loads that item's
 * price history and collects a euro amount and a start day. It turns them into cents and an
 * epoch-millisecond start before calling back. If the history has a price that starts after the
 * new one, the save is held in a PendingPrice, and FuturePriceChoiceDialog decides between keeping
 * the later prices and overwriting them.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.caltetor.proto.v1.stwrd.InventoryItem
import app.caltetor.proto.v1.stwrd.ItemPriceEntry
import app.caltetor.stwrd.sync.InventoryStore
import app.caltetor.stwrd.ui.Format
import app.caltetor.stwrd.ui.PlatformBackHandler
import app.caltetor.stwrd.ui.bar.PillButton
import app.caltetor.stwrd.ui.bar.PrimaryButton
import app.caltetor.stwrd.ui.components.PickerRow
import app.caltetor.stwrd.ui.dismissOnEscape
import app.caltetor.stwrd.ui.theme.KioskIcons
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardShape

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn

import org.koin.compose.koinInject

/**
 * Per-item purchase prices, edited directly.
 */
@Composable
fun PricesScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The store comes from Koin, and its snapshot and connected flows are collected as Compose
    // state, so every emission recomposes the screen.
    val store = koinInject<InventoryStore>()
    val snapshot by store.snapshot.collectAsState()
    val connected by store.connected.collectAsState()
    // A null snapshot is treated as an empty item list, which shows the empty message below.
    val items: List<InventoryItem> = snapshot?.items ?: emptyList()
    // Holds the item whose price sheet is open, or null when none is open. Saving and dismissing
    // both reset it to null, which removes the sheet.
    var editing by remember { mutableStateOf<InventoryItem?>(null) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    "Einkaufspreise",
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Einkaufspreis je Artikel · Inventur rechnet mit dem neuesten",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // An empty list fills the remaining space with a centred message, so no LazyColumn is
        // built for zero items.
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "Keine Artikel im Bestand.",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // weight(1f) gives the list all the height left under the header. Keying rows by item
            // id keeps each row bound to its item when the snapshot adds, removes or reorders
            // items.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                items(items, key = { it.id }) { item ->
                    PriceListItem(item = item, onClick = { editing = item })
                }
            }
        }
    }

    // The sheet is drawn after the Column, so it overlays the list. onSave passes the three values
    // unchanged to setItemPrice with this item's id, then closes the sheet as soon as that call
    // returns.
    editing?.let { item ->
        PriceSheet(
            item = item,
            onSave = { cents, validFromEpochMs, overwrite ->
                store.setItemPrice(item.id, cents, validFromEpochMs, overwrite)
                editing = null
            },
            onDismiss = { editing = null },
        )
    }
}

/**
 * Modal editor for one item's price. The euro text, start day, history and pending conflict all
 * live here, and onSave is reached only through attemptSave or the conflict dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PriceSheet(
    item: InventoryItem,
    onSave: (cents: Int, validFromEpochMs: Long, overwrite: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    val store = koinInject<InventoryStore>()
    // Zone and today are fixed once when the sheet enters composition. The "today" comparison
    // therefore stays the same for as long as the sheet is open.
    val zone = remember { TimeZone.currentSystemDefault() }
    val today = remember { Clock.System.todayIn(zone) }

    // Pre-fill with the current price when one exists; blank otherwise.
    var euros by remember(item.id) {
        // Keying on item.id resets the text when a different item is opened. The prefill is
        // Format.money's text with a trailing " €" removed. A price of zero or less counts as no
        // price and leaves the field blank.
        mutableStateOf(
            if (item.price_cents > 0) {
                Format.money(item.price_cents).removeSuffix(" €")
            } else {
                ""
            },
        )
    }
    // Defaults to today; the picker edits it.
    var date by remember(item.id) { mutableStateOf(today) }
    // Every per-sheet state is keyed on item.id, so opening another item starts with the picker
    // hidden, an empty history and the loading flag set.
    var showDatePicker by remember(item.id) { mutableStateOf(false) }
    var history by remember(item.id) { mutableStateOf<List<ItemPriceEntry>>(emptyList()) }
    var loadingHistory by remember(item.id) { mutableStateOf(true) }
    // A held price awaiting the user's insert-vs-override decision.
    var pending by remember(item.id) { mutableStateOf<PendingPrice?>(null) }

    // Fetches the history once per item id, and Compose cancels the effect if the sheet leaves
    // composition. Until the fetch finishes, loadingHistory shows the loading text in place of the
    // list.
    LaunchedEffect(item.id) {
        history = store.priceHistory(item.id)
        loadingHistory = false
    }

    // isToday decides both the "Heute" label and how the start time is encoded for the store.
    val isToday = date == today

    // The instant a saved price takes effect: now for "heute", else midnight of the
    // chosen day in the device zone.
    fun effectiveInstant(): Instant = if (isToday) {
        // For today the price starts at the current moment rather than at midnight, so a history
        // entry later that same day still counts as later. Any other day starts at local midnight.
        // For example, a day picked at UTC+1 starts at 23:00 UTC on the previous day.
        Clock.System.now()
    } else {
        date.atStartOfDayIn(zone)
    }

    // 0 means effective now.
    fun validFromEpochMs(): Long = if (isToday) 0L else effectiveInstant().toEpochMilliseconds()

    // Entries without valid_from never count as later. The seconds and nanos from epochSecond
    // and nano are rebuilt into a kotlinx Instant, so both sides compare as the same type. Only
    // a strictly later start counts, so an entry starting at exactly the same instant does not
    // open the dialog.
    fun laterPriceExists(instant: Instant): Boolean = history.any { entry ->
        val validFrom = entry.valid_from ?: return@any false
        Instant.fromEpochSeconds(validFrom.epochSecond, validFrom.nano.toLong()) > instant
    }

    // Text that does not parse (null) does nothing, which matches the disabled button. The store
    // receives 0 for today, while the conflict check uses the real effective instant. On a
    // conflict, the cents and start are parked in pending and onSave waits for the dialog;
    // otherwise the price is saved with overwrite false.
    fun attemptSave() {
        val cents = Format.parseEurosToCents(euros)
        if (cents != null) {
            val validFrom = validFromEpochMs()
            if (laterPriceExists(effectiveInstant())) {
                pending = PendingPrice(cents, validFrom)
                return
            }
            onSave(cents, validFrom, false)
        }
    }

    // Back and Escape both dismiss the sheet without saving. The dimmed full-size Box covers the
    // list underneath and centres the card.
    PlatformBackHandler(onBack = onDismiss)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .dismissOnEscape(onDismiss)
            .background(StewardColors.surface950.copy(alpha = 0.7f)),
        contentAlignment = Alignment.Center,
    ) {
        // The card fills the width but is capped at 520 dp, and its outer padding keeps a margin
        // on narrow screens.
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
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(
                    item.name,
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )

                // The raw text is stored exactly as typed. Parsing into cents happens only for the
                // button's enabled flag and again on save.
                OutlinedTextField(
                    value = euros,
                    onValueChange = { euros = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Einkaufspreis in €") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )

                // Tapping the field only opens the picker; the date changes only when the picker
                // is confirmed.
                DateField(date = date, isToday = isToday, onClick = { showDatePicker = true })

                Text(
                    "VERLAUF",
                    style = MaterialTheme.typography.labelMedium,
                    color = StewardColors.textMuted,
                    fontWeight = FontWeight.SemiBold,
                )
                // The order matters: loading is checked first, so an empty history is reported
                // only after the fetch. The list is capped at 220 dp, so a long history scrolls
                // inside the card and does not push the buttons off screen.
                when {
                    loadingHistory ->
                        Text(
                            "Lade…",
                            style = MaterialTheme.typography.bodyMedium,
                            color = StewardColors.textMuted,
                        )
                    history.isEmpty() ->
                        Text(
                            "Noch kein Preis erfasst.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = StewardColors.textMuted,
                        )
                    else ->
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // History rows have no key, so Compose tracks them by position.
                            items(history) { entry ->
                                PriceHistoryRow(entry)
                            }
                        }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    PillButton("Abbrechen", onClick = onDismiss, modifier = Modifier.weight(1f))
                    // Blank or invalid input leaves the button disabled.
                    val parsed = Format.parseEurosToCents(euros)
                    // parsed is computed again on every recomposition, so the enabled state
                    // follows each keystroke. attemptSave parses once more when the button is
                    // pressed.
                    PrimaryButton(
                        text = "Preis speichern",
                        onClick = { attemptSave() },
                        modifier = Modifier.weight(1f),
                        enabled = parsed != null,
                    )
                }
            }
        }
    }

    // The date is read back in UTC as well, so the calendar day survives the round trip in any
    // device zone. With the device zone instead, local midnight at UTC+2 would be 22:00 UTC and
    // would show the previous day.
    if (showDatePicker) {
        // The picker works with UTC midnight millis for the picked calendar day.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis =
                date.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds(),
        )
        // Confirming with no selection keeps the previous date. Either button closes the picker.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { millis ->
                        date = Instant.fromEpochMilliseconds(millis)
                            .toLocalDateTime(TimeZone.UTC).date
                    }
                    showDatePicker = false
                }) { Text("Übernehmen") }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) { Text("Abbrechen") }
            },
        ) {
            // pickerState is remembered only while the picker is shown, so each opening starts
            // from the current date.
            DatePicker(state = pickerState)
        }
    }

    // Saving before a later price needs an explicit choice.
    pending?.let { p ->
        FuturePriceChoiceDialog(
            onInsert = {
                onSave(p.cents, p.validFromEpochMs, false)
                pending = null
            },
            onOverride = {
                onSave(p.cents, p.validFromEpochMs, true)
                pending = null
            },
            onDismiss = { pending = null },
        )
    }
}

/** The pickable "Gültig ab" field. */
@Composable
private fun DateField(date: LocalDate, isToday: Boolean, onClick: () -> Unit) {
    // The whole card is the click target and is exposed to accessibility as a button labelled
    // "Datum wählen".
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClickLabel = "Datum wählen",
                role = Role.Button,
                onClick = onClick,
            ),
        shape = StewardShape.container,
        color = StewardColors.surface800,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    "GÜLTIG AB",
                    style = MaterialTheme.typography.labelMedium,
                    color = StewardColors.textMuted,
                )
                // When the date is today, "Heute · " is placed before the formatted date;
                // otherwise only the date is shown.
                val shown = Format.date(date)
                Text(
                    if (isToday) "Heute · $shown" else shown,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
            // The icon has no content description because the click label already describes the
            // action.
            Icon(
                imageVector = KioskIcons.calendar,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = StewardColors.textSecondary,
            )
        }
    }
}

/** Insert between existing prices, or override them (which deletes the later ones). */
@Composable
private fun FuturePriceChoiceDialog(
    onInsert: () -> Unit,
    onOverride: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Drawn after PriceSheet's content, so it sits on top of the sheet. Back, Escape and Abbrechen
    // all clear pending and return to the sheet with the typed price and date kept.
    PlatformBackHandler(onBack = onDismiss)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .dismissOnEscape(onDismiss)
            .background(StewardColors.surface950.copy(alpha = 0.7f)),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .padding(24.dp),
            shape = StewardShape.container,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(
                    "Spätere Preise vorhanden",
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Für diesen Artikel sind bereits Preise mit einem " +
                        "späteren Startdatum hinterlegt. Wie soll der neue Preis " +
                        "eingefügt werden?",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Insert calls onSave with overwrite false and Override with true. Both also clear
                // pending, and the parent closes the sheet after saving.
                PrimaryButton(
                    text = "Einfügen: bis zum nächsten Preis gültig",
                    onClick = onInsert,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Override is tinted with the critical status colour to set it apart from the
                // insert choice.
                PillButton(
                    "Überschreiben: spätere Preise löschen",
                    onClick = onOverride,
                    modifier = Modifier.fillMaxWidth(),
                    tint = StewardColors.statusCrit,
                )
                // Cancelling saves nothing. The parked cents and start are dropped, and the next
                // save attempt runs the conflict check again.
                PillButton("Abbrechen", onClick = onDismiss, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

/** One item of the list: name, unit and current price. */
@Composable
private fun PriceListItem(item: InventoryItem, onClick: () -> Unit) = PickerRow(
    title = Format.itemLabel(item.name, item.brand),
    onClick = onClick,
    category = item.unit,
    trailing = if (item.price_cents > 0) Format.money(item.price_cents) else "kein Preis",
)

/** One history entry: start day and price. */
@Composable
private fun PriceHistoryRow(entry: ItemPriceEntry) {
    val from = entry.valid_from?.let {
        Format.date(Instant.fromEpochSeconds(it.epochSecond).toLocalDateTime(TimeZone.currentSystemDefault()).date)
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(if (from == null) "–" else "ab $from", style = MaterialTheme.typography.bodyMedium, color = StewardColors.textSecondary)
        Text(Format.money(entry.price_cents), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
    }
}
