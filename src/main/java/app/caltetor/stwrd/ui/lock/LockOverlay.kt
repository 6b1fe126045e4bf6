/*
 * Draws the kiosk lock screen and turns taps on its pad into unlock attempts. LockOverlay collects
 * the state flows of a LockController obtained through Koin and, in a fixed order of precedence,
 * shows either a message or the PIN pad, while the typed PIN lives only in local Compose state.
 * Character keys append to that state through a local press function, backspace trims it, and the
 * sign-in key passes a snapshot to controller.tryUnlock in a coroutine and then clears it. The
 * private composables below lay out the identity column, the message block and the key surfaces,
 * which all share one base box.
 */
package app.caltetor.stwrd.ui.lock

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.caltetor.stwrd.ui.components.ClubLogo
import app.caltetor.stwrd.ui.components.CaltetorMark
import app.caltetor.stwrd.ui.theme.KioskIcons
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardShape
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * PIN length and pad characters both come from KioskPinCode, so the pip count and the keys follow
 * its values without changes here.
 */
private const val PIN_LENGTH = KioskPinCode.LENGTH

/** Side length of a pad key. */
private val KEY_SIZE = 76.dp
/**
 * Used for row and column spacing and also inside WideKey's width, so one wide key lines up
 * exactly with two regular keys and the gap between them.
 */
private val KEY_GAP = 12.dp

/** The pad's characters, four keys per row. */
private val KEY_ROWS = KioskPinCode.ALPHABET.chunked(4)

/**
 * Full-screen lock: the club identity beside a PIN pad, or a message in the pad's place when
 * signing in is not possible.
 */
@Composable
fun LockOverlay(
    orgName: String,
    orgLogoBytes: ByteArray?,
    modifier: Modifier = Modifier,
) {
    // Every flag read below is collected from a StateFlow on this controller, so a change there
    // recomposes the screen and can switch the branch shown.
    val controller: LockController = koinInject()
    // Characters typed so far, kept only in composition; press never lets it grow past PIN_LENGTH.
    var entered by remember { mutableStateOf("") }
    // Set from the result of the last tryUnlock and reset by the next key press, so the error text
    // lasts until typing resumes.
    var invalid by remember { mutableStateOf(false) }
    // Seconds left in the current penalty; zero means no penalty, and any positive value disables
    // the pad.
    val penaltyLeft by controller.penaltySeconds.collectAsState()
    val blocked by controller.blocked.collectAsState()
    val failures by controller.failedAttempts.collectAsState()
    // Until the config has been read the staff and device-key flags below mean nothing yet.
    val configLoaded by controller.configLoaded.collectAsState()
    val noStaff by controller.noStaff.collectAsState()
    val noDeviceKey by controller.noDeviceKey.collectAsState()
    val verifying by controller.verifying.collectAsState()
    // The unlock call runs in this scope, so it is tied to this composition and is cancelled if
    // the overlay leaves it.
    val scope = rememberCoroutineScope()

    Box(
        modifier
            .fillMaxSize()
            .background(StewardColors.surface950)
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(120.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Club identity on the left, the pad or a message on the right.
            ClubIdentity(
                name = orgName,
                logoBytes = orgLogoBytes,
            )

            // One box shared by every state below, so all of them sit on the same centre.
            Box(contentAlignment = Alignment.Center) {
                // The first true condition wins: config not yet loaded, then missing device key,
                // then no staff, then blocked, and the pad appears only when all four are false.
                // For example, a device that is both blocked and without staff shows the staff
                // message.
                when {
                    !configLoaded ->
                        LockMessage("Gesperrt", "Verbinde mit dem Server…")

                    noDeviceKey ->
                        LockMessage(
                            title = "Gerät neu koppeln",
                            body = "Dieses Gerät wurde vor den persönlichen Kiosk-PINs gekoppelt.\n" +
                                "In der Vereinsverwaltung unter „Bar-Geräte“ einen Setup-Code erzeugen und das Gerät neu koppeln.",
                        )

                    noStaff ->
                        LockMessage(
                            "Gesperrt",
                            "Noch niemand ist als Bar-Personal eingetragen.\n" +
                                "In der Vereinsverwaltung unter „Bar-Geräte“ Zugriff geben.",
                        )

                    blocked ->
                        LockMessage(
                            title = "Gerät gesperrt",
                            body = "Zu viele falsche PIN-Eingaben.\n" +
                                "Ein Administrator kann das Gerät in der Vereinsverwaltung unter " +
                                "„Bar-Geräte“ wieder freigeben.",
                            tone = StewardColors.statusCrit,
                        )

                    else ->
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(20.dp),
                        ) {
                            Text(
                                "Gesperrt",
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.headlineLarge,
                                fontWeight = FontWeight.SemiBold,
                            )

                            // A running penalty outranks a wrong-PIN notice; with penaltyLeft 90
                            // the text reads "noch 1:30". Only when failures exceed
                            // PinPenalty.FREE_ATTEMPTS does the wrong-PIN text add the count from
                            // attemptsRemaining.
                            val status = when {
                                penaltyLeft > 0 -> "Zu viele Fehlversuche · noch ${formatWait(penaltyLeft)}"
                                // After a few misses, show how many attempts remain.
                                invalid && failures > PinPenalty.FREE_ATTEMPTS ->
                                    "Falsche PIN · noch ${PinPenalty.attemptsRemaining(failures)} Versuche"

                                invalid -> "Falsche PIN"
                                else -> "Mit persönlicher PIN anmelden"
                            }
                            Text(
                                status,
                                color = when {
                                    // Colour follows the same order as the status text, so the
                                    // warning colour shows during a penalty even if invalid is
                                    // also set.
                                    penaltyLeft > 0 -> StewardColors.statusWarn
                                    invalid -> StewardColors.statusCrit
                                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                                },
                                style = MaterialTheme.typography.bodyLarge,
                                textAlign = TextAlign.Center,
                            )

                            // Six pips, filled as the PIN is typed; the digits themselves are never shown.
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // One pip per PIN position; the first entered.length pips take the
                                // brand colour, so with three characters typed the first three are
                                // filled.
                                repeat(PIN_LENGTH) { index ->
                                    Box(
                                        Modifier
                                            .size(13.dp)
                                            .clip(CircleShape)
                                            .background(
                                                if (index < entered.length) StewardColors.brand
                                                else StewardColors.border,
                                            ),
                                    )
                                }
                            }

                            // Keys are disabled while a penalty runs or a PIN is being checked.
                            val enabled = penaltyLeft == 0 && !verifying

                            // Taps are dropped while keys are disabled or the entry is full, and
                            // invalid is cleared here rather than on submit.
                            fun press(key: Char) {
                                if (enabled && entered.length < PIN_LENGTH) {
                                    entered += key
                                    invalid = false
                                }
                            }

                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(KEY_GAP),
                            ) {
                                // Each chunk of four becomes one row; if the alphabet length is
                                // not a multiple of four, the last row is shorter and centred by
                                // the column.
                                for (row in KEY_ROWS) {
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(KEY_GAP),
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        for (key in row) {
                                            // Each lambda passes its own key, because the loop
                                            // value is a fresh val on every iteration.
                                            Key(key.toString(), enabled = enabled, onClick = { press(key) })
                                        }
                                    }
                                }
                                // The bottom row holds backspace and sign-in, each two keys wide,
                                // so it is as wide as a full row of four keys with three gaps.
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(KEY_GAP),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // dropLast(1) on an empty entry leaves it empty, so backspace
                                    // never fails.
                                    WideKey(
                                        enabled = enabled,
                                        onClick = { entered = entered.dropLast(1) },
                                    ) {
                                        Icon(
                                            KioskIcons.backspace,
                                            contentDescription = "Letztes Zeichen löschen",
                                            modifier = Modifier.size(32.dp),
                                            tint = if (enabled) StewardColors.textPrimary else StewardColors.textDisabled,
                                        )
                                    }
                                    // Sign-in additionally needs KioskPinCode.complete(entered),
                                    // so an incomplete entry cannot be submitted.
                                    WideKey(
                                        enabled = enabled && KioskPinCode.complete(entered),
                                        onClick = {
                                            // The controller checks the PIN; a null result means it was wrong.
                                            val pin = entered
                                            scope.launch {
                                                // Both assignments run only after tryUnlock returns,
                                                // so the pips stay filled during the check while the
                                                // controller's verifying flag keeps the keys
                                                // disabled.
                                                invalid = controller.tryUnlock(pin) == null
                                                // Clear the entry whether or not the PIN matched.
                                                entered = ""
                                            }
                                        },
                                    ) {
                                        // The label colour repeats the key's enabled condition so
                                        // the text dims together with the key.
                                        Text(
                                            "Anmelden",
                                            color = if (enabled && KioskPinCode.complete(entered)) StewardColors.textPrimary else StewardColors.textDisabled,
                                            style = MaterialTheme.typography.titleLarge,
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                    }
                                }
                            }
                        }
                }
            }
        }

        // The footer is aligned on the outer Box, so it sits at the bottom centre no matter which
        // branch fills the centred Row.
        Row(
            Modifier.align(Alignment.BottomCenter),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CaltetorMark(18.dp)
            Text("caltetor · stwrd", color = StewardColors.textMuted, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** Club logo and name; nothing at all while both are missing. */
@Composable
private fun ClubIdentity(
    name: String,
    logoBytes: ByteArray?,
    modifier: Modifier = Modifier,
) {
    // Emitting nothing here leaves the Row with only the pad side, so that side is centred alone.
    if (name.isBlank() && logoBytes == null) return
    Column(
        modifier = modifier.widthIn(max = 320.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // A logo with a blank name still gets a non-blank fallback name to pass to ClubLogo.
        ClubLogo(orgName = name.ifBlank { "Bar" }, logoBytes = logoBytes, size = 260.dp)
        if (name.isNotBlank()) {
            Text(
                name,
                color = StewardColors.textSecondary,
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** A centred message in the pad's place: the title names the state, the body the next step. */
@Composable
private fun LockMessage(
    title: String,
    body: String,
    tone: Color = MaterialTheme.colorScheme.onSurface,
) {
    // Width is capped so long bodies wrap; the callers also split their bodies with explicit line
    // breaks.
    Column(
        modifier = Modifier.widthIn(max = 460.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, color = tone, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
        Text(body, color = StewardColors.textSecondary, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
    }
}

/**
 * Under a minute this shows seconds with an "s", otherwise minutes and zero-padded seconds: 45
 * gives "45s" and 125 gives "2:05".
 */
private fun formatWait(seconds: Int): String =
    if (seconds < 60) "${seconds}s" else "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"

/** One pad key showing a single character. */
@Composable
private fun Key(
    label: String,
    enabled: Boolean = true,
    tint: Color = StewardColors.textPrimary,
    onClick: () -> Unit,
) {
    // A disabled key always uses the disabled text colour, ignoring any tint passed in.
    KeySurface(enabled = enabled, onClick = onClick) {
        Text(label, color = if (enabled) tint else StewardColors.textDisabled, style = MaterialTheme.typography.headlineMedium)
    }
}

/** A key two pad keys wide, holding arbitrary content. */
@Composable
private fun WideKey(enabled: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    // 76 dp twice plus the 12 dp gap gives 164 dp, the span of two regular keys and the gap
    // between them.
    KeySurface(enabled = enabled, onClick = onClick, width = KEY_SIZE * 2f + KEY_GAP, content = content)
}

/**
 * Shared base for both key kinds: clipping comes before background and click so the fill and the
 * ripple follow the rounded shape, and when disabled the fill darkens to the screen colour and
 * clickable ignores taps.
 */
@Composable
private fun KeySurface(
    enabled: Boolean,
    onClick: () -> Unit,
    width: Dp = KEY_SIZE,
    content: @Composable () -> Unit,
) {
    Box(
        Modifier
            .size(width = width, height = KEY_SIZE)
            .clip(StewardShape.control)
            .background(if (enabled) StewardColors.surface900 else StewardColors.surface950)
            .border(1.dp, StewardColors.border, StewardShape.control)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
