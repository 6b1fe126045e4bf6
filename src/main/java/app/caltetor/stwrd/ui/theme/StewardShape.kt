package app.caltetor.stwrd.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

// Steward corner radii, one namespace: small controls and contained surfaces.
object StewardShape {
    /**
     * Material extraSmall and small use control; medium through extraLarge use container.
     */
    val control = RoundedCornerShape(4.dp)
    val container = RoundedCornerShape(8.dp)
}
