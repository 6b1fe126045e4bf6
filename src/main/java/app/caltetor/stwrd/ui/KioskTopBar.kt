/*
 * Draws a one-row kiosk header in Compose purely from the arguments it is given. Its only state of
 * its own is the scroll position of the tab row. KioskTopBar lays out the club identity, the
 * operator with the countdown, the section tabs, a lock button and the connection banner, and it
 * delegates each tab and the lock action to TopBarButton. AutoLockCountdown picks the countdown
 * colour and formats the time through formatMmSs. Taps go back to the caller only through onSelect
 * and onLock, so the caller owns the selected section, the remaining seconds and the locking
 * itself.
 */
package app.caltetor.stwrd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.caltetor.stwrd.ui.components.ClubLogo
import app.caltetor.stwrd.ui.components.ConnectionBanner
import app.caltetor.stwrd.ui.theme.KioskIcons
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardShape

/**
 * Top bar for the kiosk surfaces: the club (logo + name) on the left, the
 * signed-in operator with the auto-lock countdown centred between flexible
 * spacers, then the section tabs, the lock action and the connection state
 * on the right.
 *
 * Every tap target is at least 44 dp wide and 40 dp tall; tabs use Role.Tab.
 */
@Composable
fun KioskTopBar(
    orgName: String,
    orgLogoBytes: ByteArray?,
    operatorName: String,
    sections: List<KioskSection>,
    current: KioskSection,
    onSelect: (KioskSection) -> Unit,
    secondsUntilAutoLock: Int,
    autoLockSeconds: Int,
    connected: Boolean,
    pending: Int,
    onLock: () -> Unit,
    modifier: Modifier = Modifier,
    badges: Map<KioskSection, Int> = emptyMap(),
) {
    // The two weighted spacers share the leftover width equally. The operator column is therefore
    // centred in the gap between the club name and the tab row, not across the whole bar.
    Row(
        modifier = modifier
            .fillMaxWidth()
            // `heightIn(min)` lets the bar grow with its content instead of
            // clipping it.
            .heightIn(min = 52.dp)
            .background(StewardColors.surface900)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ClubLogo(orgName = orgName, logoBytes = orgLogoBytes, size = 28.dp)
        // A blank org name falls back to "Bar". The single line with an ellipsis keeps a long name
        // to one row.
        Text(
            text = orgName.ifBlank { "Bar" },
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            color = StewardColors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )

        Spacer(Modifier.weight(1f))
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A blank operator name leaves out the line entirely, so the column may hold only the
            // countdown or be empty.
            if (operatorName.isNotBlank()) {
                Text(
                    text = operatorName,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    color = StewardColors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // An autoLockSeconds of zero or less hides the countdown, whatever
            // secondsUntilAutoLock holds.
            if (autoLockSeconds > 0) {
                AutoLockCountdown(seconds = secondsUntilAutoLock, autoLockSeconds = autoLockSeconds)
            }
        }
        Spacer(Modifier.weight(1f))

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            // Horizontally scrollable so the full section list stays reachable
            // even when it doesn't fit on a narrow viewport.
            modifier = Modifier.horizontalScroll(rememberScrollState()),
        ) {
            // The highlight comes from == against current, so no tab is highlighted when current
            // is not in sections.
            sections.forEach { s ->
                // A positive badge count is shown only in the visible label.
                val badge = badges[s]?.takeIf { it > 0 }
                // A count of 3 turns label "X" into "X (3)" and tints the button with the warning
                // colour. A missing, zero or negative count keeps the plain label and the default
                // colour.
                val label = badge?.let { "${s.label} ($it)" } ?: s.label
                TopBarButton(
                    text = label,
                    onClick = { onSelect(s) },
                    selected = s == current,
                    tint = if (badge != null) StewardColors.statusWarn else null,
                )
            }
        }
        // With no operator, no custom click label is passed to the lock button.
        val lockDescription = if (operatorName.isBlank()) null else "Sperren: $operatorName ist angemeldet"
        TopBarButton(
            text = "Sperren",
            onClick = onLock,
            icon = KioskIcons.lock,
            contentDescription = lockDescription,
        )

        ConnectionBanner(connected = connected, pending = pending)
    }
}

/**
 * One pill is used for both tabs and the lock action. Clip comes before background so the fill
 * follows the control shape. Clickable comes before padding so the padded area also reacts to
 * taps.
 */
@Composable
private fun TopBarButton(
    text: String,
    onClick: () -> Unit,
    selected: Boolean = false,
    icon: ImageVector? = null,
    contentDescription: String? = null,
    tint: Color? = null,
) {
    val bg = if (selected) StewardColors.brand.copy(alpha = 0.18f) else Color.Transparent
    // The tint takes priority over the selection colour. A badged, selected tab therefore shows
    // warning-coloured text but keeps the brand background and the semibold weight.
    val fg = tint ?: if (selected) StewardColors.textPrimary else StewardColors.textSecondary
    // contentDescription is used as the click label of the button.
    val ownModifier = Modifier
        .heightIn(min = 40.dp)
        .clip(StewardShape.control)
        .background(bg)
        .clickable(role = Role.Tab, onClickLabel = contentDescription, onClick = onClick)
        .padding(horizontal = 10.dp, vertical = 8.dp)
        .defaultMinSize(minWidth = 44.dp)
    Row(
        modifier = ownModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (icon != null) {
            // The icon has no description of its own because the Text beside it already labels the
            // button.
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = fg)
        }
        Text(
            text,
            style = MaterialTheme.typography.labelLarge,
            color = fg,
            maxLines = 1,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * The critical check runs first, so 5 s or less always shows the critical colour. With
 * autoLockSeconds = 120 the warning threshold is 120 / 4 = 30 s. With 20 it is 5, which is raised
 * to 10 by coerceAtLeast.
 */
@Composable
private fun AutoLockCountdown(seconds: Int, autoLockSeconds: Int) {
    val color =
        if (seconds <= 5) StewardColors.statusCrit
        else if (seconds <= (autoLockSeconds / 4).coerceAtLeast(10)) StewardColors.statusWarn
        else StewardColors.textSecondary

    Text(
        text = "Auto-Sperre in ${formatMmSs(seconds)}",
        style = MaterialTheme.typography.bodyMedium,
        color = color,
        maxLines = 1,
    )
}

/**
 * Negative input is clamped to 0, giving "0:00". For 125, m = 2 and r = 5, giving "2:05". Minutes
 * are neither padded nor capped, so 3600 gives "60:00".
 */
private fun formatMmSs(total: Int): String {
    val s = total.coerceAtLeast(0)
    val m = s / 60
    val r = s % 60
    return "$m:${r.toString().padStart(2, '0')}"
}
