package app.caltetor.stwrd.ui.theme

import androidx.compose.ui.graphics.Color

// Steward color palette, one namespace so every screen pulls the same values. The
// Material ColorScheme in StewardTheme maps its roles onto these.
object StewardColors {
    // Surfaces (darkest -> lightest).
    val surface950 = Color(0xFF0A0A0F)
    val surface900 = Color(0xFF111118)
    val surface800 = Color(0xFF151520)

    // Primary accent.
    val brand = Color(0xFF4D8AFF)

    // Deeper accent, used as the primary container.
    val brandPressed = Color(0xFF3A6FE0)

    // Text sitting on top of the brand and error fills.
    val onFill = surface950

    // Borders: default and a slightly stronger edge.
    val border = Color(0xFF1F1F2C)
    val borderStrong = Color(0xFF2A2A3A)

    // Text roles: primary, secondary, muted and disabled.
    val textPrimary = Color(0xFFE5E5EE)
    val textSecondary = Color(0xFF9090A8)
    val textMuted = Color(0xFF82829C)
    val textDisabled = Color(0xFF60607A)

    // Status fills.
    val statusGood = Color(0xFF4ADE80)
    /**
     * Fills without a branch in chipTextFor, such as these, also serve as their chip's text color.
     */
    val statusInfo = Color(0xFF60A5FA)
    val statusWarn = Color(0xFFFACC15)
    val statusCrit = Color(0xFFEF4444)
    val statusMute = Color(0xFF6B7280)

    // Lighter text tints for the crit and mute fills.
    private val statusCritText = Color(0xFFF87171)
    private val statusMuteText = Color(0xFF9CA3AF)

    // Resolves a chip's text color from its fill; other fills use themselves as text.
    fun chipTextFor(fill: Color): Color = when (fill) {
        // Matching is by color value, so any fill equal to statusCrit or statusMute gets the
        // lighter tint, whatever its source.
        statusCrit -> statusCritText
        statusMute -> statusMuteText
        else -> fill
    }
}
