package app.caltetor.stwrd.ui.inventory

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.caltetor.stwrd.sync.InventoryStore
import app.caltetor.stwrd.ui.KioskSection
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardSize
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import org.koin.compose.koinInject

/**
 * Routes between the inventory sections (Purchase, Stocktake, Prices, SaleItems,
 * Categories, Sync) and falls back to the inventory hub for any other section.
 * The Sync screen can open other sections via the `onOpenSection` callback.
 */
@Composable
fun InventoryRoot(
    section: KioskSection,
    onExit: () -> Unit,
    onOpenSync: () -> Unit = {},
    onOpenSection: (KioskSection) -> Unit = {},
) {
    val store = koinInject<InventoryStore>()
    // start() runs again whenever InventoryRoot re-enters composition or the injected store
    // instance changes.
    LaunchedEffect(store) { store.start() }

    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        // State strip above the section screens showing backend connectivity, the age of
        // the newest cached server snapshot and local-queue failures. Hidden on the Sync
        // section.
        if (section != KioskSection.Sync) {
            InventoryStateStrip(store = store, onOpenSync = onOpenSync)
        }
        // weight(1f) gives the section screen all height left under the strip.
        Box(Modifier.weight(1f).fillMaxWidth(), Alignment.TopStart) {
            when (section) {
                KioskSection.Purchase -> PurchaseScreen(onBack = onExit)
                KioskSection.Stocktake -> StocktakeScreen(onBack = onExit)
                KioskSection.Prices -> PricesScreen(onBack = onExit)
                KioskSection.SaleItems -> CategoryGate(onCancel = onExit) { SaleItemsScreen(onBack = onExit) }
                KioskSection.Categories -> CategoriesScreen(onBack = onExit)
                KioskSection.Sync -> SyncScreen(
                    onBack = onExit,
                    // "stocktake" opens the Stocktake section, any other origin opens Purchase.
                    onOpenOrigin = { origin -> onOpenSection(if (origin == ORIGIN_STOCKTAKE) KioskSection.Stocktake else KioskSection.Purchase) },
                )
                else -> InventoryHubScreen(onExit = onExit)
            }
        }
    }
}

/**
 * Strip keeping the offline state, cached-snapshot age, and local-queue failures visible.
 *
 * - failed > 0 → error-toned failure strip, tappable via `onOpenSync`.
 * - connected → no offline indicator (the failure strip still shows when relevant).
 * - offline → offline line with the age of the cached server snapshot, or the
 *   no-cache text. The age ticks once a minute off the system clock.
 */
@Composable
private fun InventoryStateStrip(
    store: InventoryStore,
    onOpenSync: () -> Unit,
    strings: SyncStrings = SyncStrings.german,
) {
    val connected by store.connected.collectAsState()
    val failed by store.failed.collectAsState()
    val serverSnapshot by store.serverSnapshot.collectAsState()

    // Shown before the connectivity check so queue failures stay visible while online.
    if (failed > 0) {
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = StewardSize.touchTarget)
                .background(StewardColors.statusCrit.copy(alpha = 0.15f))
                .clickable(onClick = onOpenSync)
                .padding(horizontal = 16.dp, vertical = 6.dp),
            Alignment.CenterStart,
        ) {
            Text(
                strings.stripFailed(failed),
                color = StewardColors.chipTextFor(StewardColors.statusCrit),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
    // Returning here drops the ticker effect and offline line from composition, so the loop below
    // is cancelled while connected and restarts with a fresh clock reading when connectivity is
    // lost again.
    if (connected) return

    // Tick the age line once a minute so it does not read stale while the screen sits idle.
    val now = remember { mutableLongStateOf(Clock.System.now().toEpochMilliseconds()) }
    // Keyed on Unit, so the loop starts once per entry into composition and is cancelled at its
    // next delay when the strip leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000)
            now.longValue = Clock.System.now().toEpochMilliseconds()
        }
    }
    // This is the receive timestamp, not an age; null when no server snapshot is cached, which
    // selects the no-cache text.
    val receivedAt = serverSnapshot?.receivedAtEpochMs
    val text = if (receivedAt == null) {
        strings.stripOfflineNoCache
    } else {
        strings.stripOffline(ageLabel(ageMs = now.longValue - receivedAt, strings))
    }
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .background(StewardColors.surface800)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        StewardColors.statusWarn,
        style = MaterialTheme.typography.labelMedium,
    )
}

/** Just-now / minutes / hours / days label for an age in milliseconds. */
private fun ageLabel(ageMs: Long, strings: SyncStrings): String {
    // Integer division truncates, so 59,999 ms reads as just now, 90 minutes as 1 hour and 3,000
    // minutes as 2 days. A negative difference, from a clock behind the snapshot time, also lands
    // in the just-now branch.
    val minutes = ageMs / 60_000
    return when {
        minutes < 1 -> strings.ageJustNow
        minutes < 60 -> strings.ageMinutes(minutes)
        minutes < 24 * 60 -> strings.ageHours(minutes / 60)
        else -> strings.ageDays(minutes / (24 * 60))
    }
}
