package app.caltetor.stwrd.ui.theme

import androidx.compose.ui.unit.dp

// Minimum touch-target edge for tappable controls.
object StewardSize {
    /**
     * Matches the 48dp minimum interactive size Material uses for touch targets.
     */
    val touchTarget = 48.dp
}
