/*
 * Lets staff edit sale items either in the club catalogue or in the menu of the event selected in
 * BarStore. SaleItemsScreen reads both stores' snapshots and lists the items for the chosen level.
 * Tapping a row, or the add button, puts a SaleItemDraft into the screen's editing state, which
 * opens SaleItemSheet. The sheet saves through InventoryStore and then moves to a second step,
 * where StockLinks links inventory items. A new item has no id until a later snapshot lists it, so
 * a LaunchedEffect finds it by name among ids that were unknown when the draft opened, and only
 * then can links be added.
 */
package app.caltetor.stwrd.ui.inventory

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.caltetor.proto.v1.stwrd.CatalogSaleItem
import app.caltetor.proto.v1.stwrd.InventoryItem
import app.caltetor.proto.v1.stwrd.MenuItem
import app.caltetor.proto.v1.stwrd.MenuProduct
import app.caltetor.proto.v1.stwrd.MenuProductRef
import app.caltetor.proto.v1.stwrd.SaleCategoryDto
import app.caltetor.stwrd.sync.BarStore
import app.caltetor.stwrd.sync.InventoryStore
import app.caltetor.stwrd.ui.dismissOnEscape
import app.caltetor.stwrd.ui.Format
import app.caltetor.stwrd.ui.PlatformBackHandler
import app.caltetor.stwrd.ui.bar.ToggleChip
import app.caltetor.stwrd.ui.bar.PillButton
import app.caltetor.stwrd.ui.bar.PrimaryButton
import app.caltetor.stwrd.ui.bar.ConfirmDialog
import app.caltetor.stwrd.ui.theme.KioskIcons
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardShape
import app.caltetor.stwrd.ui.theme.StewardSize

import org.koin.compose.koinInject

/**
 * Verkaufsartikel verwalten: der Vereins-Katalog (gilt für neue
 * Veranstaltungen) und das Menü der gewählten Veranstaltung (gilt nur heute).
 * Beide Ebenen nutzen denselben [SaleItemSheet].
 */
@Composable
fun SaleItemsScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every write on this screen goes through this store: upserts, deletes, links and seeding. It
    // also supplies the catalogue, the categories and the stock items. BarStore is only read for
    // the event menu and the selected event.
    val store = koinInject<InventoryStore>()
    val bar = koinInject<BarStore>()
    // Each new snapshot from either store recomposes the screen. A snapshot is null until one
    // arrives, which the orEmpty calls below turn into empty lists.
    val snapshot by store.snapshot.collectAsState()
    val connected by store.connected.collectAsState()
    val barSnapshot by bar.snapshot.collectAsState()
    // A null id means no event is chosen, and the event level is unusable until one is.
    val selectedEventId by bar.selectedEventId.collectAsState()

    // With no snapshot yet, these are empty lists, so the screen shows empty lists instead of
    // failing.
    val categories = snapshot?.sale_categories.orEmpty()
    val catalog = snapshot?.catalog_items.orEmpty()
    // Alle Artikel des Menüs quer über die Gruppen.
    val menuItems = barSnapshot?.menu.orEmpty().flatMap { it.items }

    // level picks which list is shown and which store calls saving, linking and deleting use. It
    // is read when the callbacks run, not when the sheet opened.
    var level by remember { mutableStateOf(Level.Catalog) }
    // Null means the sheet is closed. A non-null value is the draft being edited; onSave replaces
    // it after the first step and the LaunchedEffect replaces it when a new item's id turns up.
    var editing by remember { mutableStateOf<SaleItemDraft?>(null) }
    // Ids shown when a new draft was opened; the new item's id is none of them.
    var knownIds by remember { mutableStateOf(emptySet<String>()) }
    // This is only read while a draft is open, because the dialog is drawn inside that branch.
    var confirmDelete by remember { mutableStateOf(false) }

    Column(
        modifier =
            modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Header row. The subtitle below tells the user whether edits reach future events or only
        // the current one.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = "Verkaufsartikel",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.headlineMedium,
                )
                Text(
                    text =
                        when (level) {
                            Level.Catalog -> "Vereins-Katalog · gilt für neue Veranstaltungen"
                            Level.EventMenu -> "Menü dieser Veranstaltung · gilt nur heute"
                        },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // Level switch. Only the event chip is gated; the catalogue chip always works.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ToggleChip(
                label = "Katalog",
                selected = level == Level.Catalog,
                onClick = { level = Level.Catalog },
            )
            ToggleChip(
                label = "Veranstaltung",
                selected = level == Level.EventMenu,
                // Ohne Veranstaltung gibt es kein zu änderndes Menü.
                onClick = {
                    if (selectedEventId != null) level = Level.EventMenu
                },
            )
        }

        // This can be true even though the chip refuses to switch without an event. The selected
        // event may become null while the event level is showing, and then this hint replaces the
        // list.
        if (level == Level.EventMenu && selectedEventId == null) {
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Erst eine Veranstaltung wählen.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        } else {
            // weight(1f) gives the list all the height left over, so the button row stays at the
            // bottom however long the list is.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Antippen öffnet den Artikel zum Bearbeiten.
                if (level == Level.Catalog) {
                    // Catalogue rows use each item's id as the key, so a row keeps its identity
                    // when a new snapshot reorders or replaces the list.
                    items(
                        catalog.size,
                        SaleItemsCatalogKey({ (it as CatalogSaleItem).id }, catalog),
                        SaleItemsCatalogContentType(SaleItemsCatalogNoContentType, catalog),
                    ) { i ->
                        val item = catalog[i]
                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .defaultMinSize(minHeight = StewardSize.touchTarget)
                                    .clickable {
                                        // Copies all five fields, guest price included, into the
                                        // draft. knownIds is not updated here because the id is
                                        // already known.
                                        editing =
                                            SaleItemDraft(
                                                item.id,
                                                item.name,
                                                item.price_cents,
                                                item.category_id,
                                                item.guest_price_cents,
                                            )
                                    },
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The name takes the free width, so the price always stays
                            // right-aligned in the row.
                            Text(
                                text = item.name,
                                modifier = Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            Text(
                                text = Format.money(item.price_cents),
                                color = StewardColors.textSecondary,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                } else {
                    // Menu rows use event_sale_item_id as the key. The list is flattened across
                    // the menu's groups above, so these ids must not repeat between groups.
                    items(
                        menuItems.size,
                        SaleItemsMenuKey({ (it as MenuItem).event_sale_item_id }, menuItems),
                        SaleItemsMenuContentType(SaleItemsMenuNoContentType, menuItems),
                    ) { i ->
                        val item = menuItems[i]
                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .defaultMinSize(minHeight = StewardSize.touchTarget)
                                    .clickable {
                                        // A menu item carries its category as a name, so the name
                                        // goes into the draft's category slot. The sheet matches
                                        // it against category names. No guest price is passed at
                                        // this level.
                                        editing =
                                            SaleItemDraft(
                                                item.event_sale_item_id,
                                                item.name,
                                                item.price_cents,
                                                item.category,
                                            )
                                    },
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = item.name,
                                modifier = Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            Text(
                                text = Format.money(item.price_cents),
                                color = StewardColors.textSecondary,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Records every id now present in either list before the sheet opens. Example: the
            // catalogue holds "Cola" with id c1 and the user creates another "Cola". knownIds is
            // {c1}, so when a later snapshot lists both c1 and c7 under that name, the effect
            // picks c7.
            PrimaryButton(
                text = "Artikel",
                icon = KioskIcons.plus,
                onClick = {
                    editing = SaleItemDraft.blank()
                    knownIds = (catalog.map { it.id } + menuItems.map { it.event_sale_item_id }).toSet()
                },
            )
            // Seeding is one store call with no arguments. The screen sees its result only when a
            // later snapshot changes the menu list.
            if (level == Level.EventMenu && selectedEventId != null) {
                PillButton(
                    text = "Aus Katalog übernehmen",
                    onClick = { store.seedEventMenuFromCatalog() },
                )
            }
        }
    }

    // Ein neuer Artikel bekommt seine ID erst mit dem nächsten Snapshot:
    // sobald er dort unter seinem Namen auftaucht, die ID in den Entwurf übernehmen.
    LaunchedEffect(catalog, menuItems, editing) {
        // The effect restarts whenever either list or the draft changes. It does work only while a
        // draft is open and still has an empty id, which means a new item that was saved but not
        // yet seen in a snapshot.
        val pending = editing ?: return@LaunchedEffect
        // Once the draft has an id, later snapshots never rewrite it here. This includes the run
        // that is restarted by the id being set.
        if (pending.id.isNotEmpty()) return@LaunchedEffect
        // level is not an effect key, so a snapshot that arrives after the level has been switched
        // searches the other list.
        val newId =
            when (level) {
                // The new item is found by its exact name among the items that were not there
                // when the draft was opened, so an existing item with the same name is passed over.
                Level.Catalog -> catalog.firstOrNull { it.name == pending.name && it.id !in knownIds }?.id
                // The match is on the exact name. It finds the item only if the store keeps the
                // trimmed name that the sheet sent.
                Level.EventMenu ->
                    menuItems
                        .firstOrNull { it.name == pending.name && it.event_sale_item_id !in knownIds }
                        ?.event_sale_item_id
            }
        // Keeps the values that were saved and only adds the id. Because SaleItemSheet remembers
        // its fields by draft.id, the changed id re-seeds them from these same values.
        if (newId != null) {
            editing =
                SaleItemDraft(
                    newId,
                    pending.name,
                    pending.priceCents,
                    pending.categoryId,
                    pending.guestPriceCents,
                )
        }
    }

    // A local val is needed because editing is a delegated var, which Kotlin cannot smart-cast to
    // non-null inside the lambdas below.
    val draft = editing
    if (draft != null) {
        // Die Produkte des gerade gezeigten Artikels, vereinheitlicht.
        val products =
            when (level) {
                // The links are looked up in the current snapshot by draft id, so they follow each
                // new snapshot. A draft whose id is not in the list yet gets an empty list.
                Level.Catalog ->
                    catalog
                        .firstOrNull { it.id == draft.id }
                        ?.products
                        .orEmpty()
                        .map { StockLink.from(it) }
                // The menu's product type differs from the catalogue's. The matching
                // StockLink.from overload turns both into one shape.
                Level.EventMenu ->
                    menuItems
                        .firstOrNull { it.event_sale_item_id == draft.id }
                        ?.products
                        .orEmpty()
                        .map { StockLink.from(it) }
            }

        // The callbacks capture this draft and the current level. onLink uses draft.id, which
        // StockLinks only calls once that id is non-empty. After onSave, a first-step save keeps
        // the sheet open with the saved values, and a second-step save closes it.
        SaleItemSheet(
            draft = draft,
            categories = categories,
            level = level,
            products = products,
            stockItems = snapshot?.items.orEmpty(),
            onLink = { itemId ->
                store.linkSaleItemProduct(
                    saleItemId = draft.id,
                    inventoryItemId = itemId,
                    catalog = level == Level.Catalog,
                )
            },
            onUnlink = { link ->
                store.unlinkSaleItemProduct(
                    id = link,
                    catalog = level == Level.Catalog,
                )
            },
            onSave = { saved, done ->
                when (level) {
                    // At catalogue level the category id and the guest price go to the store
                    // unchanged.
                    Level.Catalog ->
                        store.upsertCatalogSaleItem(
                            id = saved.id,
                            name = saved.name,
                            priceCents = saved.priceCents,
                            categoryId = saved.categoryId,
                            guestPriceCents = saved.guestPriceCents,
                        )
                    // At event level the guest price is dropped and the category is stored by
                    // name.
                    Level.EventMenu -> {
                        // The chosen id is mapped back to its category name. If the id is not
                        // found, an empty name is sent.
                        val categoryName =
                            categories.find { it.id == saved.categoryId }?.name.orEmpty()
                        store.upsertEventSaleItem(
                            id = saved.id,
                            name = saved.name,
                            priceCents = saved.priceCents,
                            category = categoryName,
                        )
                    }
                }
                editing = if (done) null else saved
            },
            onDelete = { confirmDelete = true },
            onDismiss = { editing = null },
        )
        // Drawn after the sheet, so it appears on top of it. Delete is only offered for drafts
        // that have an id, so draft.id is non-empty here.
        if (confirmDelete) {
            ConfirmDialog(
                title = "„${draft.name}“ löschen?",
                body =
                    when (level) {
                        // The body tells the user what else the delete takes with it, and this
                        // differs by level.
                        Level.Catalog ->
                            "Preisverlauf und Bestandsverknüpfungen gehen mit. Veranstaltungsmenüs, " +
                                "die daraus erzeugt wurden, verlieren den Artikel beim nächsten " +
                                "Abgleich. Bereits verkaufte Posten bleiben auf den Deckeln."
                        Level.EventMenu ->
                            "Nur von dieser Veranstaltung. Bereits verkaufte Posten bleiben auf den Deckeln."
                    },
                confirmLabel = "Löschen",
                onConfirm = {
                    store.deleteSaleItem(id = draft.id, catalog = level == Level.Catalog)
                    confirmDelete = false
                    editing = null
                },
                onDismiss = { confirmDelete = false },
            )
        }
    }
}

/**
 * Anlegen und Bearbeiten eines Artikels. Der erste Schritt fragt Name, Preise
 * und Kategorie ab, der zweite die Verknüpfung mit dem Lagerbestand.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SaleItemSheet(
    draft: SaleItemDraft,
    categories: List<SaleCategoryDto>,
    level: Level,
    products: List<StockLink>,
    stockItems: List<InventoryItem>,
    onLink: (String) -> Unit,
    onUnlink: (String) -> Unit,
    onSave: (SaleItemDraft, Boolean) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The fields are keyed on draft.id. When the id changes, including when a new item gets
    // its id from the snapshot, every field is re-seeded from the draft; the step stays.
    var showLinks by remember { mutableStateOf(false) }
    // showLinks above is remembered without a key, so it survives the id change. The fields from
    // here on are rebuilt whenever the draft id changes.
    var name by remember(draft.id) { mutableStateOf(draft.name) }
    // A positive price is shown as the formatted amount without its " €" suffix, so the field
    // holds only the number. Zero leaves the field empty, and the user must enter a price before
    // saving.
    var price by remember(draft.id) {
        mutableStateOf(
            if (draft.priceCents > 0) Format.money(draft.priceCents).removeSuffix(" €") else "",
        )
    }
    // A guest price of zero means there is none, so the field starts empty. An empty field is
    // saved as 0 again.
    var guestPrice by remember(draft.id) {
        mutableStateOf(
            if (draft.guestPriceCents > 0) Format.money(draft.guestPriceCents).removeSuffix(" €") else "",
        )
    }
    // Der Entwurf kann die Kategorie als ID oder als Namen tragen.
    var categoryId by remember(draft.id) {
        // If no category matches by id or by name, the selection is empty and saving stays
        // disabled until a chip is tapped. Categories that arrive after the sheet opened do not
        // re-seed this, because the key is only draft.id.
        mutableStateOf(
            categories
                .firstOrNull { it.id == draft.categoryId || it.name == draft.categoryId }
                ?.id
                .orEmpty(),
        )
    }

    // Back and Escape both dismiss without saving. On the link step, the save from the first step
    // has already been sent.
    PlatformBackHandler { onDismiss() }

    // A full-size dimmed backdrop covers the screen behind the sheet. Its Escape handler closes
    // the sheet the same way Back does.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .dismissOnEscape(onDismiss)
                .background(StewardColors.surface950.copy(alpha = 0.7f)),
        contentAlignment = Alignment.Center,
    ) {
        // The sheet is capped at 520dp wide and otherwise fills the width, less 24dp of padding on
        // each side.
        Surface(
            modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth().padding(24.dp),
            shape = StewardShape.container,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The title follows the id. A new item's title switches to the plain title once
                // the snapshot supplies its id.
                Text(
                    text = if (draft.id.isEmpty()) "Neuer Verkaufsartikel" else "Verkaufsartikel",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.headlineMedium,
                )
                Text(
                    text =
                        when (level) {
                            Level.Catalog -> "Änderung gilt für neue Veranstaltungen."
                            Level.EventMenu -> "Änderung gilt nur für diese Veranstaltung."
                        },
                    color = StewardColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") },
                    singleLine = true,
                )
                // At catalogue level this is the member price, next to the separate guest price.
                // The event level has only one price.
                OutlinedTextField(
                    value = price,
                    onValueChange = { price = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text(if (level == Level.Catalog) "Mitgliederpreis (€)" else "Preis (€)")
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                // Shown only for the catalogue, because the event-level save never sends a guest
                // price.
                if (level == Level.Catalog) {
                    OutlinedTextField(
                        value = guestPrice,
                        onValueChange = { guestPrice = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Gästepreis (€)") },
                        placeholder = { Text("optional") },
                        supportingText = { Text("Leer lassen, wenn Gäste den Mitgliederpreis zahlen.") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                    )
                }
                Text(
                    text = "KATEGORIE",
                    color = StewardColors.textMuted,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
                // With no categories, categoryId can never be filled, so saving stays disabled.
                if (categories.isEmpty()) {
                    Text(
                        text = "Noch keine Kategorien angelegt: oben unter „Kategorien“.",
                        color = StewardColors.textMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Single choice: tapping a chip replaces the selected id, and the matching
                        // chip shows as selected.
                        categories.forEach { dto ->
                            ToggleChip(
                                label = dto.name,
                                selected = categoryId == dto.id,
                                onClick = { categoryId = dto.id },
                            )
                        }
                    }
                }
                // The second step appears after the first save. saved is false while a new item
                // still waits for its id.
                if (showLinks) {
                    StockLinks(
                        saved = draft.id.isNotEmpty(),
                        level = level,
                        products = products,
                        stockItems = stockItems,
                        onLink = onLink,
                        onUnlink = onUnlink,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // On the link step this only goes back to the first step. The sheet stays open
                    // and nothing is unsaved.
                    PillButton(
                        text = if (showLinks) "Zurück" else "Abbrechen",
                        onClick = {
                            if (showLinks) showLinks = false else onDismiss()
                        },
                        modifier = Modifier.weight(1f),
                    )
                    // Delete is offered only on the first step, and only for items that already
                    // have an id.
                    if (draft.id.isNotEmpty() && !showLinks) {
                        PillButton(
                            text = "Löschen",
                            onClick = onDelete,
                            tint = StewardColors.statusCrit,
                        )
                    }
                    // Save needs a non-blank name, a parseable price and a chosen category. The
                    // guest price may be blank, but if it is filled in it must parse. On the link
                    // step a new item waits for its id, so a second save cannot create it twice.
                    val valid =
                        name.isNotBlank() &&
                            Format.parseEurosToCents(price) != null &&
                            categoryId.isNotEmpty() &&
                            (guestPrice.isBlank() || Format.parseEurosToCents(guestPrice) != null) &&
                            (!showLinks || draft.id.isNotEmpty())
                    // Example for a new item: the first press sends done=false with an empty id
                    // and opens the link step. The button then stays disabled until the effect
                    // sets the id. The second press sends done=true and the screen closes the
                    // sheet. A guest price that does not parse is sent as 0.
                    PrimaryButton(
                        text = if (showLinks) "Speichern" else "Weiter",
                        onClick = {
                            // Der erste Klick speichert und zeigt die Verknüpfungen,
                            // der zweite speichert und schließt.
                            val done = showLinks
                            showLinks = true
                            onSave(
                                SaleItemDraft(
                                    draft.id,
                                    name.trim(),
                                    Format.parseEurosToCents(price) ?: 0,
                                    categoryId,
                                    Format.parseEurosToCents(guestPrice) ?: 0,
                                ),
                                done,
                            )
                        },
                        modifier = Modifier.weight(1f),
                        enabled = valid,
                    )
                }
            }
        }
    }
}

/** Verknüpfungen eines Artikels mit Lagerartikeln, die beim Verkauf abgebucht werden. */
@Composable
private fun StockLinks(
    saved: Boolean,
    level: Level,
    products: List<StockLink>,
    stockItems: List<InventoryItem>,
    onLink: (String) -> Unit,
    onUnlink: (String) -> Unit,
) {
    // Without a key, this resets each time StockLinks leaves the composition, for example when the
    // user goes back to the first step.
    var adding by remember { mutableStateOf(false) }

    // StockLinks has no layout of its own, so everything it emits lands in the sheet's Column with
    // that Column's spacing.
    Text(
        text = "LAGERBESTAND",
        color = StewardColors.textMuted,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelMedium,
    )
    Text(
        text =
            when (level) {
                Level.Catalog -> "Gilt für neue Veranstaltungen."
                Level.EventMenu -> "Gilt nur für diese Veranstaltung."
            },
        color = StewardColors.textSecondary,
        style = MaterialTheme.typography.bodyMedium,
    )
    // Ohne ID lässt sich noch nichts verknüpfen.
    if (!saved) {
        // Shown while a new item waits for its id. The return below stops here, so neither links
        // nor the picker are offered.
        Text(
            text = "Wird gespeichert…",
            color = StewardColors.textMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    // This hint is hidden while the picker is open, so it does not sit above the list of
    // candidates.
    if (products.isEmpty() && !adding) {
        Text(
            text = "Kein Lagerartikel verknüpft. Der Verkauf bucht keinen Bestand ab.",
            color = StewardColors.textMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // One row per linked inventory item, each with its quantity per sale and a button to remove
    // it.
    products.forEach { link ->
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = StewardSize.touchTarget),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = link.name,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge,
            )
            // trim removes the trailing space when the unit is empty.
            Text(
                text = "${Format.qty(link.unitsPerSaleMilli)} ${link.unit}".trim(),
                color = StewardColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Removing a link passes the link's own id, not the inventory item's id. The row
            // disappears only when a later snapshot drops it from products.
            IconButton(
                onClick = { onUnlink(link.id) },
                modifier = Modifier.size(StewardSize.touchTarget),
            ) {
                Icon(KioskIcons.close, contentDescription = "Entfernen")
            }
        }
    }
    if (adding) {
        // Items that are already linked, compared by inventory item id, are left out, so this
        // picker never offers the same stock item twice.
        val linked = products.map { it.inventoryItemId }.toSet()
        val candidates = stockItems.filter { it.id !in linked }
        if (candidates.isEmpty()) {
            Text(
                text = "Keine weiteren Lagerartikel vorhanden.",
                color = StewardColors.textMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // The list is capped at 200dp, so a long stock list scrolls inside the sheet and does
            // not push the buttons away.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Candidate rows use the inventory item id as the key.
                items(
                    candidates.size,
                    StockLinksKey({ (it as InventoryItem).id }, candidates),
                    StockLinksContentType(StockLinksNoContentType, candidates),
                ) { i ->
                    val item = candidates[i]
                    Text(
                        text = item.name,
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Closes the picker straight away. The new link shows up in
                                    // products only with a later snapshot.
                                    onLink(item.id)
                                    adding = false
                                }
                                .padding(vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
        // Closes the picker without linking anything.
        PillButton(
            text = "Abbrechen",
            onClick = { adding = false },
        )
    } else {
        PillButton(
            text = "Lagerartikel verknüpfen",
            onClick = { adding = true },
        )
    }
}

/** Which list the screen edits: the club catalogue or the selected event's menu. */
internal enum class Level { Catalog, EventMenu }

/** One stock link of a sale item, from the catalogue's or the event menu's products. */
internal class StockLink(val id: String, val inventoryItemId: String, val name: String, val unit: String, val unitsPerSaleMilli: Long) {
    /**
     * Both overloads copy the same five fields, with label as the name. One reads the catalogue's
     * MenuProductRef and the other the menu's MenuProduct, so StockLinks handles both levels the
     * same way.
     */
    companion object {
        fun from(p: MenuProductRef) = StockLink(p.id, p.inventory_item_id, p.label, p.unit, p.units_per_sale_milli)
        fun from(p: MenuProduct) = StockLink(p.id, p.inventory_item_id, p.label, p.unit, p.units_per_sale_milli)
    }
}
