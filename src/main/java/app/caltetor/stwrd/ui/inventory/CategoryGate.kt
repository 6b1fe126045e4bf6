package app.caltetor.stwrd.ui.inventory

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
import androidx.compose.ui.draw.blur
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.caltetor.stwrd.sync.InventoryStore
import app.caltetor.stwrd.ui.PlatformBackHandler
import app.caltetor.stwrd.ui.bar.PillButton
import app.caltetor.stwrd.ui.bar.PrimaryButton
import app.caltetor.stwrd.ui.bar.ToggleChip
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardShape

import org.koin.compose.koinInject

/**
 * GUI-only guard placed before a writing flow that needs at least one sale category.
 * Reads the inventory snapshot and checks `sale_categories`:
 *
 * - **not loaded yet, or sale categories exist** → [content] shows as-is, nothing added.
 * - **loaded and EMPTY** → [content] is **blurred** ([Modifier.blur]) and on top of it
 *   stands a full-screen **prompt overlay** (scrim + [StewardShape.container] card) that
 *   asks for the FIRST category right there. **"Anlegen" stays disabled while the name
 *   is blank**; creating a category goes through the store's `upsertSaleCategory`, the
 *   state then flips empty→non-empty on its own — the blur lifts and the overlay is gone.
 */
@Composable
fun CategoryGate(
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val store = koinInject<InventoryStore>()
    // collectAsState recomposes on every snapshot emission. That is what lifts the gate after a
    // create, with no explicit dismiss.
    val snap by store.snapshot.collectAsState()
    // A null snapshot means "not loaded yet", so the gate stays open. Once loaded, a null category
    // list counts as empty.
    val empty = snap != null && snap?.sale_categories.orEmpty().isEmpty()

    Box(modifier = modifier.fillMaxSize()) {
        // Blur only while the loaded snapshot has no sale categories.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .blur(if (empty) 10.dp else 0.dp),
        ) { content() }

        // Box draws children in order, so the prompt, declared after the content, sits on top of
        // it.
        if (empty) {
            CategoryPrompt(
                onCreate = { name, jugend -> store.upsertSaleCategory(name, jugend) },
                onCancel = onCancel,
            )
        }
    }
}

/**
 * Full-screen blocking ask for the first sale category — scrim over the blurred
 * screen. "Anlegen" stays disabled while the name is blank.
 */
@Composable
private fun CategoryPrompt(onCreate: (String, Boolean) -> Unit, onCancel: () -> Unit) {
    // The typed name and the flag live only in the prompt. When the prompt leaves composition
    // after a create, both reset to blank and false.
    var name by remember { mutableStateOf("") }
    var jugend by remember { mutableStateOf(false) }
    // remember(onCancel) keeps the same back callback across recompositions and rebuilds it only
    // when onCancel changes. Back does the same as "Abbrechen".
    PlatformBackHandler(onBack = remember(onCancel) { { onCancel() } })
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(StewardColors.surface950.copy(alpha = 0.85f))
                // Keeps touches from reaching the blurred content underneath.
                .pointerInput(Unit) {},
        contentAlignment = Alignment.Center,
    ) {
        // The 24dp outer padding is applied inside the 460dp cap. The card therefore shows at most
        // 412dp wide and keeps a 24dp margin on narrow screens.
        Surface(
            shape = StewardShape.container,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            modifier = Modifier.widthIn(max = 460.dp).fillMaxWidth().padding(24.dp),
        ) {
            Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text(
                    "Keine Kategorien",
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    "Bevor Verkaufsartikel angelegt werden können, braucht der Verein mindestens eine Kategorie, zum Beispiel " +
                        "\u201eBier\u201c, \u201eAlkoholfrei\u201c oder \u201eEssen\u201c.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = StewardColors.textSecondary,
                )
                OutlinedTextField(
                    value = name, onValueChange = { name = it },
                    label = { Text("Name der Kategorie", style = MaterialTheme.typography.bodyMedium) },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                )
                // Youth-discount flag for the new category.
                ToggleChip(
                    label = "Jugendrabatt möglich",
                    selected = jugend,
                    onClick = { jugend = !jugend },
                )
                // Secondary left, primary right; weight(1f) splits the row evenly.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    PillButton(text = "Abbrechen", onClick = onCancel, modifier = Modifier.weight(1f))
                    // The button is enabled only when the name has a non-whitespace character, so
                    // the trimmed name passed on is never empty. Surrounding spaces are dropped
                    // before the upsert.
                    PrimaryButton(
                        text = "Anlegen",
                        onClick = { onCreate(name.trim(), jugend) },
                        enabled = name.isNotBlank(),
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
