/*
 * Renders the store's active kiosk alerts as a stacked list of banners, each with a
 * severity-coloured accent bar, a title, an optional body and a close button. KioskAlertStrip
 * collects the store's alerts as Compose state and hands each one to AlertBanner, which gets its
 * colour from accentFor and its live-region mode from isCritical. Tapping close calls
 * store.dismiss with the alert's id, and the strip changes only when the store emits a new list.
 */
package app.caltetor.stwrd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.caltetor.stwrd.sync.KioskAlert
import app.caltetor.stwrd.sync.KioskAlertStore
import app.caltetor.stwrd.ui.theme.KioskIcons
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardSize

import org.koin.compose.koinInject

/**
 * Zeigt die aktiven Kiosk-Alerts als Banner untereinander an.
 *
 * Critical ist eine assertive Live-Region — TalkBack unterbricht den
 * aktuellen Inhalt. Warning/Info sind Live-Region.polite.
 */
@Composable
fun KioskAlertStrip(
    modifier: Modifier = Modifier,
    store: KioskAlertStore = koinInject(),
) {
    // collectAsState is called with no initial value, so alerts is a StateFlow: its current list
    // shows on first composition, and every later emission recomposes the strip.
    val alerts by store.alerts.collectAsState()
    // An empty list emits nothing at all, so the strip's padding takes up no space.
    if (alerts.isEmpty()) return

    // Jeder Banner ist seine eigene Live-Region.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Banners keep the store's list order, and each onDismiss lambda captures the id of its
        // own alert.
        alerts.forEach { alert ->
            AlertBanner(alert = alert, onDismiss = { store.dismiss(alert.id) })
        }
    }
}

@Composable
private fun AlertBanner(alert: KioskAlert, onDismiss: () -> Unit) {
    // This one accent colours both the left bar and the title text.
    val accent = accentFor(alert.severity)
    // Critical = ASSERTIVE (unterbricht), alles andere = POLITE.
    val liveRegion = if (alert.isCritical) {
        // The live-region mode comes from isCritical, while the colour comes from the severity
        // string, so the two are read from different fields.
        LiveRegionMode.Assertive
    } else {
        LiveRegionMode.Polite
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(8.dp))
            .background(StewardColors.surface800)
            .semantics {
                this.liveRegion = liveRegion
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Accent-Leiste links
        Box(
            Modifier
                .width(4.dp)
                .fillMaxHeight()
                .background(accent),
        )
        Column(
            Modifier
                .weight(1f)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                alert.title,
                color = accent,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // A blank body is skipped entirely, so no empty second line or 2.dp gap appears under
            // the title.
            if (alert.body.isNotBlank()) {
                Text(
                    alert.body,
                    color = StewardColors.textSecondary,
                    fontSize = 13.sp,
                )
            }
        }
        IconButton(
            onClick = onDismiss,
            modifier = Modifier
                .size(StewardSize.touchTarget)
                .semantics {
                    // The button carries the spoken label, and the Icon has a null description, so
                    // TalkBack reads the label only once.
                    contentDescription = "Meldung schließen"
                },
        ) {
            Icon(
                imageVector = KioskIcons.close,
                contentDescription = null,
                tint = StewardColors.textSecondary,
            )
        }
    }
}

/**
 * The match is exact and case-sensitive: "critical" gets statusCrit, but "Critical" or any unknown
 * value falls through to statusInfo.
 */
private fun accentFor(severity: String): Color = when (severity) {
    "critical" -> StewardColors.statusCrit
    "warning" -> StewardColors.statusWarn
    else -> StewardColors.statusInfo
}
