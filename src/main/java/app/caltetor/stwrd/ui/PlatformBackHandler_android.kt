package app.caltetor.stwrd.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

/**
 * Hardware/gesture back wiring, android actual. [enabled] gates whether the
 * handler consumes back events.
 */
@Composable
actual fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    // While disabled, back events go to other registered handlers or the activity's default.
    BackHandler(enabled = enabled, onBack = onBack)
}
