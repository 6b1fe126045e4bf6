/*
 * Shows the sale categories from the injected InventoryStore's snapshot, each with how many
 * catalog items point at it, and edits them in a modal sheet. CategoriesScreen derives the
 * category list and the per-category item counts from the snapshot and holds one piece of state,
 * the draft being edited. Tapping a row or the add button sets that draft, and CategorySheet is
 * drawn while it is set. The sheet keeps its own name and discount fields, seeded from the draft.
 * Save, delete and dismiss each call back into the screen, which writes to the store where needed
 * and clears the draft to close the sheet.
 */
package app.caltetor.stwrd.ui.inventory

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.caltetor.stwrd.sync.InventoryStore
import app.caltetor.stwrd.ui.PlatformBackHandler
import app.caltetor.stwrd.ui.bar.PillButton
import app.caltetor.stwrd.ui.bar.PrimaryButton
import app.caltetor.stwrd.ui.bar.ToggleChip
import app.caltetor.stwrd.ui.components.PickerRow
import app.caltetor.stwrd.ui.components.StatusPill
import app.caltetor.stwrd.ui.dismissOnEscape
import app.caltetor.stwrd.ui.theme.KioskIcons
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardShape

import org.koin.compose.koinInject

/**
 * Sale categories: lists them with the number of sale items in each and opens
 * a sheet to create, edit or delete one.
 */
@Composable
fun CategoriesScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val store = koinInject<InventoryStore>()
    // collectAsState recomposes the screen whenever the store publishes a new snapshot; the
    // snapshot may be null before data arrives.
    val snapshot by store.snapshot.collectAsState()
    val connected by store.connected.collectAsState()
    // A null snapshot gives empty lists through orEmpty, so the empty-state branch below covers
    // the not-yet-loaded case too.
    val categories = snapshot?.sale_categories.orEmpty()
    val sales = snapshot?.catalog_items.orEmpty()

    // Sale items per category, counted once per snapshot, not once per row.
    val itemsPerCategory = remember(snapshot) {
        // For items with category ids a, a, b this yields {a=2, b=1}; categories with no items get
        // no entry, hence the ?: 0 fallbacks at the lookups.
        sales.groupingBy { it.category_id }.eachCount()
    }

    // Null means no sheet is open; any non-null draft opens CategorySheet below, both for editing
    // and for creating.
    var editing by remember { mutableStateOf<CategoryDraft?>(null) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    "Kategorien",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "${categories.size} Kategorien · gruppieren die Verkaufsartikel",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Header actions; currently none.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
            }
        }

        // With no categories, the connection flag chooses the message: connected means the list
        // really is empty, otherwise data has not arrived yet.
        if (categories.isEmpty()) {
            // weight(1f) lets the empty state or the list take all leftover height, so the add
            // button stays at the bottom of the column.
            Box(
                Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (connected) "Noch keine Kategorien." else "Verbinde mit dem Server…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keying rows by category id keeps each row's identity stable when a new snapshot
                // reorders or changes the list.
                items(categories, key = { it.id }) { category ->
                    val used = itemsPerCategory[category.id] ?: 0
                    // Only a count of exactly 1 uses the singular text; 0 reads "0
                    // Verkaufsartikel".
                    PickerRow(
                        title = category.name,
                        onClick = { editing = CategoryDraft.from(category) },
                        subtitle = if (used == 1) "1 Verkaufsartikel" else "$used Verkaufsartikel",
                        metadata = if (category.youth_discountable) "Jugendrabatt" else null,
                    )
                }
            }
        }

        PrimaryButton(
            "Kategorie",
            onClick = { editing = CategoryDraft.blank() },
            icon = KioskIcons.plus,
        )
    }

    // A draft whose id matches no counted category gets usedBy 0. Every callback clears editing,
    // so the sheet closes right after save or delete, whatever the store then does with the
    // request.
    editing?.let { draft ->
        val used = itemsPerCategory[draft.id] ?: 0
        CategorySheet(
            draft = draft,
            usedBy = used,
            onSave = { name, youth ->
                store.upsertSaleCategory(name, youth, id = draft.id)
                editing = null
            },
            onDelete = { store.deleteSaleCategory(draft.id); editing = null },
            onDismiss = { editing = null },
        )
    }
}

@Composable
private fun CategorySheet(
    draft: CategoryDraft,
    usedBy: Int,
    onSave: (name: String, youthDiscountable: Boolean) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Keying remember on draft.id resets the fields when a different category is opened, but keeps
    // typed edits across recompositions of the same draft.
    var name by remember(draft.id) { mutableStateOf(draft.name) }
    var youth by remember(draft.id) { mutableStateOf(draft.youthDiscountable) }
    // An empty id marks a new category: it changes the title and hides both the in-use notice and
    // the delete button.
    val creating = draft.id.isEmpty()

    // The system back action and Escape both dismiss without saving, through the same onDismiss as
    // the cancel button.
    PlatformBackHandler { onDismiss() }
    // The full-size box is a 70 % opaque scrim over the screen, with the card centred on it.
    Box(
        modifier = Modifier.fillMaxSize()
            .dismissOnEscape(onDismiss)
            .background(StewardColors.surface950.copy(alpha = 0.7f)),
        contentAlignment = Alignment.Center,
    ) {
        // The card is at most 480 dp wide and fills narrower screens minus its 24 dp padding.
        Surface(
            modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth().padding(24.dp),
            shape = StewardShape.container,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text(
                    if (creating) "Neue Kategorie" else "Kategorie",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.SemiBold,
                )

                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )

                Text(
                    "JUGENDRABATT",
                    color = StewardColors.textMuted,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Gilt für jeden Verkaufsartikel in dieser Kategorie. Alkohol bleibt ausgenommen.",
                    color = StewardColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The two chips act as one either-or choice over the single youth Boolean; each
                // only sets its own value, so tapping the selected chip changes nothing.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ToggleChip("Rabattfähig", selected = youth, onClick = { youth = true })
                    ToggleChip("Voller Preis", selected = !youth, onClick = { youth = false })
                }

                // The notice needs both an existing category and a positive count, e.g. usedBy 3
                // on an existing category shows it, while usedBy 0 hides it.
                if (!creating && usedBy > 0) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        StatusPill("in Benutzung", StewardColors.statusWarn)
                        Text(
                            "Wird archiviert statt gelöscht, solange Artikel darin liegen.",
                            color = StewardColors.textSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }

                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Cancel and Save split the spare width equally by weight, and Delete takes
                    // only its own width between them.
                    PillButton("Abbrechen", onDismiss, modifier = Modifier.weight(1f))
                    if (!creating) {
                        PillButton(
                            "Löschen",
                            onDelete,
                            tint = StewardColors.statusCrit,
                        )
                    }
                    // Saving needs at least one non-whitespace character, and the name is trimmed
                    // first, so "  Getränke " is stored as "Getränke". The discount flag is passed
                    // as last toggled in the sheet.
                    PrimaryButton(
                        "Speichern",
                        onClick = { onSave(name.trim(), youth) },
                        modifier = Modifier.weight(1f),
                        enabled = name.isNotBlank(),
                    )
                }
            }
        }
    }
}
