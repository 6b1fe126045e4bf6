/*
 * Renders a full-screen blocker card for an outdated client from its parameters alone, holding no
 * state of its own. A centred Surface stacks the title, the body text, the installed version, an
 * optional warning chip and a retry button. Every visible string comes from the AppOutdatedStrings
 * holder, so wording can change without touching layout. The retry button only forwards clicks to
 * the caller.
 */
package app.caltetor.stwrd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.caltetor.stwrd.KioskProtocol
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardShape

/**
 * Outdated-client blocker render. When [provisioned] is true the body text
 * is [AppOutdatedStrings.body]; otherwise [AppOutdatedStrings.bodyUnpaired]
 * is shown instead.
 *
 * The installed app version is always shown, and a warning chip with the
 * [unsynced] count appears when that count is greater than zero.
 */
@Composable
fun AppOutdatedScreen(
    provisioned: Boolean,
    unsynced: Int,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    strings: AppOutdatedStrings = AppOutdatedStrings(),
) {
    // The caller's modifier is applied before fillMaxSize, so its modifiers come first and the box
    // still covers the whole screen and centres the card.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        // Surface draws its shape, colour and border after the modifier passed in, so the 24 dp
        // padding acts as an outer margin. That margin sits inside the 520 dp cap, so the visible
        // card is at most 472 dp wide.
        Surface(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .padding(24.dp),
            shape = StewardShape.container,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            // The 32 dp inner padding and 16 dp spacing apply to every child. Start alignment
            // left-aligns the text blocks, while the button fills the width anyway.
            Column(
                modifier = Modifier
                    .padding(32.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = strings.title,
                    style = MaterialTheme.typography.headlineLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    text = if (provisioned) strings.body else strings.bodyUnpaired,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // The version is read from KioskProtocol.client at composition rather than passed
                // in, and strings.installed turns it into the displayed line.
                Text(
                    text = strings.installed(KioskProtocol.client.appVersion),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // A zero or negative count hides the chip entirely.
                if (unsynced > 0) {
                    val statusWarn = StewardColors.statusWarn
                    // The chip tints the warning colour at 12% alpha for the fill and 40% for the
                    // border. Clipping before background keeps the fill inside the container
                    // shape's corners, and padding last keeps the text clear of the border.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(StewardShape.container)
                            .background(statusWarn.copy(alpha = 0.12f))
                            .border(1.dp, statusWarn.copy(alpha = 0.4f), StewardShape.container)
                            .padding(12.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The text colour is chosen by StewardColors.chipTextFor from the same
                        // warning colour, not from the theme's onSurface.
                        Text(
                            text = strings.unsynced(unsynced),
                            color = StewardColors.chipTextFor(statusWarn),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }

                // The click calls onRetry and nothing else, so the screen changes only when the
                // caller recomposes it with new arguments.
                OutlinedButton(
                    onClick = onRetry,
                    modifier = Modifier.fillMaxWidth(),
                    shape = StewardShape.control,
                    contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp),
                ) {
                    Text(
                        text = strings.retry,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
