/*
 * Shows a dialog for a scanned code that matched no inventory item and lets the operator either
 * build a new item from it or attach it to an existing one. A local mode value switches the card
 * body between a three-button menu, the create form and a searchable item list, and both sub-views
 * return to the menu through their back button. The create form keeps every field as raw text,
 * checks the typed name against the inventory for duplicates, and parses the fields into a draft
 * only when create is pressed. Results leave only through the callbacks; create and attach never
 * dismiss the dialog themselves.
 */
package app.caltetor.stwrd.ui.inventory

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.caltetor.proto.v1.stwrd.InventoryItem
import app.caltetor.stwrd.sync.Preflight
import app.caltetor.stwrd.ui.Format
import app.caltetor.stwrd.ui.PlatformBackHandler
import app.caltetor.stwrd.ui.bar.PillButton
import app.caltetor.stwrd.ui.bar.PrimaryButton
import app.caltetor.stwrd.ui.bar.ToggleChip
import app.caltetor.stwrd.ui.dismissOnEscape

/**
 * Shown for a scanned code that matches no item. Offers creating a new item or
 * attaching the code to an existing one; cancel just closes the dialog.
 */
@Composable
fun UnknownCodeDialog(
    code: String,
    /** Current inventory so create can run the shared name pre-flight. */
    items: List<InventoryItem>,
    onCreate: (NewItemDraft) -> Unit,
    onAttach: (InventoryItem) -> Unit,
    onDismiss: () -> Unit,
    quantityLabel: String = "Anzahl",
    strings: ScanDialogStrings = ScanDialogStrings.german,
) {
    // Mode starts at Menu and is remembered only while the dialog stays composed, so reopening the
    // dialog always starts at the menu.
    var mode by remember { mutableStateOf(Mode.Menu) }
    // Back and Escape both dismiss the dialog.
    PlatformBackHandler { onDismiss() }
    // Scrim + centered card.
    Box(
        Modifier
            .fillMaxSize()
            .dismissOnEscape(onDismiss)
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.7f)),
        contentAlignment = Alignment.Center,
    ) {
        // The 24dp padding comes after the width limits, so it works as an outer margin inside the
        // 520dp cap rather than as inner card spacing.
        Surface(
            Modifier.widthIn(max = 520.dp).fillMaxWidth().padding(24.dp),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            // The column scrolls so the long create form fits short screens; because of this, the
            // lazy list in attach mode needs a bounded height.
            Column(
                Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(strings.unknownCode, color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.headlineMedium)
                Text(code, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)

                // Back and Escape dismiss the whole dialog in every mode; only the in-card back
                // buttons return to the menu.
                when (mode) {
                Mode.Menu -> {
                    PrimaryButton(strings.createNew, { mode = Mode.Create }, Modifier.fillMaxWidth())
                    PrimaryButton(strings.attachExisting, { mode = Mode.Attach }, Modifier.fillMaxWidth())
                    PillButton(strings.cancel, onDismiss, Modifier.fillMaxWidth())
                }

                Mode.Create -> {
                    // The form also gets onAttach so a duplicate-name match can be attached
                    // directly without going through the search list.
                    CreateForm(code, items, quantityLabel, strings, onCreate, onAttach, onBack = { mode = Mode.Menu })
                }

                Mode.Attach -> {
                    AttachList(items, strings, onAttach, onBack = { mode = Mode.Menu })
                }
                }
            }
        }
    }
}

@Composable
private fun CreateForm(
    code: String,
    items: List<InventoryItem>,
    quantityLabel: String,
    strings: ScanDialogStrings,
    onCreate: (NewItemDraft) -> Unit,
    onAttach: (InventoryItem) -> Unit,
    onBack: () -> Unit,
) {
    // Every form field is held as the text the user typed; nothing is parsed or checked until
    // create is pressed.
    var name by remember { mutableStateOf("") }
    var brand by remember { mutableStateOf("") }
    var unit by remember { mutableStateOf("") }
    var price by remember { mutableStateOf("") }
    // The initial texts "1" for quantity and pack size match the one-unit fallbacks used when
    // parsing fails.
    var quantity by remember { mutableStateOf("1") }
    var container by remember { mutableStateOf("") }
    var perPack by remember { mutableStateOf("1") }
    var lowStock by remember { mutableStateOf("") }
    var deposit by remember { mutableStateOf("") }
    // Set only by the create-anyway button and reset to false on every name edit, so each new name
    // needs its own confirmation.
    var createAnyway by remember { mutableStateOf(false) }
    // Duplicate-name pre-flight. Advisory: the existing match is offered, but the
    // operator can still create a duplicate.
    val formKey = Preflight.normaliseName(name).takeIf { it.isNotEmpty() }
    // Both sides go through the same normalisation, and the first match in list order wins; the
    // scan reruns on every recomposition.
    val existingItem = formKey?.let { k -> items.firstOrNull { Preflight.normaliseName(it.name) == k } }
    val nameBlocked = existingItem != null && !createAnyway
    OutlinedTextField(
        value = name, onValueChange = { name = it; createAnyway = false },
        modifier = Modifier.fillMaxWidth(), label = { Text(strings.name) },
        isError = nameBlocked, singleLine = true,
    )
    // Once the operator confirms create-anyway, the hint and the error highlight both disappear
    // until the name is edited again.
    if (existingItem != null && !createAnyway) {
        Text(strings.nameTaken(Format.itemLabel(existingItem.name, existingItem.brand)),
            color = MaterialTheme.colorScheme.tertiary,
            style = MaterialTheme.typography.bodyMedium)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Attaching here uses the matched item and drops everything typed into the form.
            PillButton(strings.useExisting, { onAttach(existingItem) }, Modifier.weight(1f),
                MaterialTheme.colorScheme.primary)
            PillButton(strings.createAnyway, { createAnyway = true }, Modifier.weight(1f))
        }
    }
    OutlinedTextField(value = brand, onValueChange = { brand = it }, modifier = Modifier.fillMaxWidth(),
        label = { Text(strings.brand) }, placeholder = { Text(strings.optional) }, singleLine = true)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(value = unit, onValueChange = { unit = it }, modifier = Modifier.weight(1f),
            label = { Text(strings.unit) }, placeholder = { Text(strings.unitPlaceholder) }, singleLine = true)
        OutlinedTextField(value = price, onValueChange = { price = it }, modifier = Modifier.weight(1f),
            label = { Text(strings.price) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
    }
    OutlinedTextField(value = quantity, onValueChange = { quantity = it }, modifier = Modifier.fillMaxWidth(),
        label = { Text(quantityLabel) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
    Text(strings.pack, color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelMedium)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Tapping the selected chip sets the same kind again, so once a pack type is chosen it can
        // be switched here but not cleared back to empty.
        for ((kind, label) in CONTAINER_KINDS) {
            ToggleChip(label, container == kind, { container = kind })
        }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Units per pack only applies once a pack type is chosen.
        OutlinedTextField(value = perPack, onValueChange = { perPack = it }, modifier = Modifier.weight(1f),
            enabled = container.isNotEmpty(), label = { Text(strings.unitsPerPack) }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        // The low-stock threshold is optional; empty or unparsable text becomes 0 in the draft.
        OutlinedTextField(value = lowStock, onValueChange = { lowStock = it }, modifier = Modifier.weight(1f),
            label = { Text(strings.lowStock) }, placeholder = { Text(strings.optional) }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
    }
    OutlinedTextField(value = deposit, onValueChange = { deposit = it }, modifier = Modifier.fillMaxWidth(),
        label = { Text(strings.deposit) }, placeholder = { Text(strings.optional) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
    // A blank name is never creatable, and a duplicate name must be confirmed first.
    val createBlocked = name.isBlank() || (existingItem != null && !createAnyway)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        PillButton(strings.back, onBack, Modifier.weight(1f))
        // The blank check repeats the button's own disabled state, so a tap that arrives anyway
        // still never produces a draft without a name.
        PrimaryButton(strings.create, {
            // The arguments are positional, so their order must follow the draft's constructor. As
            // an example, with no pack type chosen and perPack "6", the pack size is still 1000,
            // which is one unit; unparsable price or deposit text becomes 0 cents, and unparsable
            // quantity text becomes 1000. Because the button is disabled while a duplicate is
            // unconfirmed, createAnyway is true here exactly when a duplicate name was accepted.
            if (name.isNotBlank()) {
                // Quantities are in thousandths; without a pack type a pack holds one unit.
                onCreate(NewItemDraft(
                    code,
                    name.trim(),
                    unit.trim(),
                    container,
                    if (container.isNotEmpty()) Format.parseQtyToMilli(perPack) ?: 1000L else 1000L,
                    Format.parseQtyToMilli(lowStock) ?: 0L,
                    Format.parseEurosToCents(price) ?: 0,
                    Format.parseQtyToMilli(quantity) ?: 1000L,
                    Format.parseEurosToCents(deposit) ?: 0,
                    createAnyway,
                    brand.trim(),
                ))
            }
        }, Modifier.weight(1f), !createBlocked)
    }
}

/**
 * Lists inventory items filtered by a case-insensitive name search and reports a tapped item
 * through onAttach.
 */
@Composable
private fun AttachList(
    items: List<InventoryItem>,
    strings: ScanDialogStrings,
    onAttach: (InventoryItem) -> Unit,
    onBack: () -> Unit,
) {
    var q by remember { mutableStateOf("") }
    val query = q.trim()
    // Keyed on the item list and the trimmed query, so edits that only add or remove outer spaces
    // reuse the previous result. For example, " milk " matches an item named "Oatmilk", while
    // brands are not searched.
    val filtered = remember(items, query) {
        if (query.isEmpty()) items else items.filter { it.name.contains(query, true) }
    }
    // The supporting line shows the total count while the search is empty, and otherwise shows
    // matches out of the total.
    OutlinedTextField(value = q, onValueChange = { q = it },
        modifier = Modifier.fillMaxWidth(), label = { Text(strings.searchItem) },
        supportingText = {
            Text(if (query.isEmpty()) strings.itemCount(items.size) else strings.itemCountOf(filtered.size, items.size))
        },
        singleLine = true)
    // The height cap is needed because this lazy list sits inside the dialog's vertical scroll,
    // which would otherwise give it unbounded height.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Items are keyed by id, and Compose rejects duplicate keys in one list, so ids in the
        // inventory must be unique.
        items(filtered, key = { it.id }) {
            // Brand is shown too so same-named items can be told apart.
            Text(Format.itemLabel(it.name, it.brand),
                modifier = Modifier.fillMaxWidth()
                    .clickable(onClickLabel = "Zuordnen", role = Role.Button) { onAttach(it) }
                    .padding(vertical = 8.dp, horizontal = 4.dp),
                color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
        }
        // The no-matches text also appears when the inventory itself is empty, not only when the
        // search filters everything out.
        if (filtered.isEmpty()) item {
            Text(strings.noMatches, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(vertical = 8.dp))
        }
    }
    PillButton(strings.back, onBack, Modifier.fillMaxWidth())
}

/**
 * Selects which body the dialog shows; only Menu leads to the other two, and both return to Menu.
 */
private enum class Mode { Menu, Create, Attach }
