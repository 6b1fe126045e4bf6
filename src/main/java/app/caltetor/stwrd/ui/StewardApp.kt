package app.caltetor.stwrd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

import app.caltetor.stwrd.sync.AvatarStore
import app.caltetor.stwrd.sync.BarStore
import app.caltetor.stwrd.sync.DeviceRevocation
import app.caltetor.stwrd.sync.InventoryStore
import app.caltetor.stwrd.ui.bar.BarOverviewScreen
import app.caltetor.stwrd.ui.events.EventPickerScreen
import app.caltetor.stwrd.ui.inventory.InventoryRoot
import app.caltetor.stwrd.ui.lock.AdminGate
import app.caltetor.stwrd.ui.lock.LockController
import app.caltetor.stwrd.ui.lock.LockOverlay
import app.caltetor.stwrd.ui.provisioning.Disconnected
import app.caltetor.stwrd.ui.provisioning.ProvisioningScreen
import app.caltetor.stwrd.ui.provisioning.ProvisioningViewModel
import app.caltetor.stwrd.ui.reports.PastEventsRoot
import app.caltetor.stwrd.ui.theme.StewardTheme

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

@Composable
fun StewardApp() {
    val model: ProvisioningViewModel = koinInject()
    val store: BarStore = koinInject()
    val inventory: InventoryStore = koinInject()
    val lock: LockController = koinInject()
    // The background stores are started once for the lifetime of the app, regardless of
    // sign-in state.
    LaunchedEffect(store) { store.start() }
    LaunchedEffect(inventory) { inventory.start() }

    // One installation-wide avatar refresher, started here and shared by every screen.
    val avatars: AvatarStore = koinInject()
    LaunchedEffect(avatars) { avatars.start() }

    // Watches for remote revocation of this device and for an outdated app build.
    val revocation: DeviceRevocation = koinInject()
    LaunchedEffect(revocation) { revocation.start() }
    val revoked by revocation.revoked.collectAsState()
    val outdatedFlag by revocation.outdated.collectAsState()

    // Lock immediately once the device is revoked or the app build is outdated.
    LaunchedEffect(revoked) { if (revoked) lock.lockNow() }
    // Each effect re-runs only when its flag changes. lockNow therefore fires once per
    // false-to-true change, or at first composition if the flag already starts true.
    LaunchedEffect(outdatedFlag) { if (outdatedFlag) lock.lockNow() }

    // Coroutines launched here are tied to this composition. A pending revocation check is
    // cancelled if StewardApp leaves composition.
    val scope = rememberCoroutineScope()

    val provisioned by model.provisioned.collectAsState()
    val selectedEventId by store.selectedEventId.collectAsState()
    val locked by lock.locked.collectAsState()
    val activeOperator by lock.activeOperator.collectAsState()
    val secondsUntilAutoLock by lock.secondsUntilAutoLock.collectAsState()
    val orgName by store.orgName.collectAsState()
    val orgLogoBytes by store.orgLogoBytes.collectAsState()
    val connected by store.connected.collectAsState()
    LaunchedEffect(connected) {
        // A reconnect clears the outdated flag, so the outdated gate is re-evaluated.
        if (connected) revocation.clearOutdated()
    }
    val storePending by store.pending.collectAsState()
    val inventoryPending by inventory.pending.collectAsState()
    // The top bar counts both stores' pending values, while the outdated and revoked screens count
    // storePending plus outbox rows. With 3 bar pending, 2 inventory pending and 5 outbox rows,
    // the top bar shows 5 and the backlog shows 8.
    val pendingCommands = storePending + inventoryPending
    val outbox by inventory.outbox.rows.collectAsState()
    val failed by inventory.failed.collectAsState()      // shown as a badge on the Sync section
    // The section lives only in composition memory, so it starts at Bar whenever StewardApp is
    // freshly composed.
    var section by remember { mutableStateOf(KioskSection.Bar) }
    // A null operator, meaning no one is signed in at the lock, counts as non-admin.
    val isAdmin = activeOperator?.is_admin == true

    // A non-admin operator is moved off admin-only sections back to Bar.
    LaunchedEffect(isAdmin) {
        // This runs on first composition and again only when isAdmin changes. Choosing a section
        // later does not re-run it, so admin-only sections rely on navFor and AdminGate in the
        // meantime.
        if (!isAdmin && section.adminOnly) section = KioskSection.Bar
    }

    StewardTheme {
        // The pointerInput modifier sits outside the inset padding, so every touch anywhere
        // feeds the auto-lock idle timer via the Initial pass (never consumes).
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        // The pointerInput key is Unit, so this loop starts once and runs until
                        // the modifier leaves composition. Because the event is only awaited and
                        // never consumed, children still receive it.
                        while (true) {
                            awaitPointerEvent(PointerEventPass.Initial)
                            lock.onInteraction()
                        }
                    }
                },
        ) {
            // Back returns to Bar from any other section while the app is usable.
            PlatformBackHandler(
                enabled = provisioned && !revoked && !outdatedFlag && section != KioskSection.Bar,
            ) {
                section = KioskSection.Bar
            }
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .then(Modifier.windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.displayCutout))),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The top bar with navigation is shown only while an operator is active.
                if (provisioned && !revoked && !outdatedFlag && activeOperator != null) {
                    KioskTopBar(
                        orgName = orgName ?: "",
                        orgLogoBytes = orgLogoBytes,
                        operatorName = activeOperator?.name ?: "",
                        sections = KioskSection.navFor(isAdmin),
                        current = section,
                        onSelect = { target ->
                            // Navigating to Bar clears the current selection.
                            if (target == KioskSection.Bar) store.clearSelection()
                            section = target
                        },
                        secondsUntilAutoLock = secondsUntilAutoLock,
                        autoLockSeconds = lock.autoLockConfiguredSeconds,
                        connected = connected,
                        pending = pendingCommands,
                        onLock = { lock.lockNow() },
                        // Sync carries the failed count as a badge.
                        badges = if (failed > 0) mapOf(KioskSection.Sync to failed) else emptyMap(),
                    )
                }
                // Persistent alerts, shown while the app is usable.
                if (provisioned && !revoked && !outdatedFlag) {
                    KioskAlertStrip()
                }
                // weight(1f) gives the screen content whatever height is left after the top bar
                // and alert strip. Without it, those bars and the content would compete for space.
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Branch order is the priority: outdated outranks unprovisioned, and revoked
                    // is tested before the section checks, so a revoked device never reaches an
                    // inventory or past-events screen even if one was selected.
                    when {
                        // An outdated app build outranks everything else; the offline backlog and
                        // a check-again action ride along.
                        outdatedFlag -> AppOutdatedScreen(
                            provisioned = provisioned,
                            unsynced = storePending + outbox.size,
                            onRetry = {
                                revocation.clearOutdated()
                                scope.launch { revocation.check() }
                            },
                        )

                        // Not provisioned yet: the sign-in screen is the whole app.
                        !provisioned -> ProvisioningScreen()

                        // Revoked: the sign-in screen replaces whatever is showing and carries
                        // the device's backlog.
                        revoked -> ProvisioningScreen(
                            disconnected = Disconnected(unsynced = storePending + outbox.size),
                        )

                        // Inventory sections sit behind the admin gate.
                        section.isInventory -> AdminGate(
                            onCancel = { section = KioskSection.Bar },
                        ) {
                            InventoryRoot(
                                section = section,
                                onExit = { section = KioskSection.Bar },
                                onOpenSync = { section = KioskSection.Sync },
                                onOpenSection = { section = it },
                            )
                        }

                        // Past events, also behind the admin gate; back returns to Bar.
                        section == KioskSection.PastEvents -> AdminGate(
                            onCancel = { section = KioskSection.Bar },
                        ) {
                            PastEventsRoot(onExit = { section = KioskSection.Bar })
                        }

                        // No event selected yet: the event picker comes first.
                        selectedEventId == null -> EventPickerScreen(
                            onOpenInventory = { section = KioskSection.Inventory },
                            onOpenPastEvents = { section = KioskSection.PastEvents },
                        )

                        else -> BarOverviewScreen()
                    }
                }
            }
            // The lock overlay sits outside the padded content Column, so it covers the whole
            // screen including the top bar.
            if (provisioned && !revoked && !outdatedFlag && locked) {
                // Declared last in the Box, so it draws above the content Column and the top bar.
                LockOverlay(
                    orgName = orgName ?: "",
                    orgLogoBytes = orgLogoBytes,
                )
            }
        }
    }
}
