/*
 * Assembles the Material 3 shapes, dark color scheme and typography from the Steward constants and
 * installs them through StewardTheme. The three private values are built once at file level and
 * are only read afterwards. StewardTheme passes them to MaterialTheme, which makes them available
 * to everything inside content.
 */
package app.caltetor.stwrd.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Every text style uses the platform default font family with tabular figures
// (tnum) enabled, so numbers line up in columns.

private const val TNUM = "tnum"

/**
 * Material has five shape sizes but Steward has only two radii. The two smallest sizes map to the
 * 4dp control corner, and the three larger ones map to the 8dp container corner.
 */
private val StewardShapes = Shapes(
    extraSmall = StewardShape.control,
    small = StewardShape.control,
    medium = StewardShape.container,
    large = StewardShape.container,
    extraLarge = StewardShape.container,
)

/**
 * A single dark color, onFill, is the content color on primary, primary container and error. Roles
 * not named here keep darkColorScheme's defaults, so they do not follow the Steward palette.
 */
private val StewardDarkColors = darkColorScheme(
    primary = StewardColors.brand,
    onPrimary = StewardColors.onFill,
    primaryContainer = StewardColors.brandPressed,
    onPrimaryContainer = StewardColors.onFill,
    background = StewardColors.surface950,
    onBackground = StewardColors.textPrimary,
    surface = StewardColors.surface900,
    onSurface = StewardColors.textPrimary,
    surfaceVariant = StewardColors.surface800,
    onSurfaceVariant = StewardColors.textSecondary,
    error = StewardColors.statusCrit,
    onError = StewardColors.onFill,
    outline = StewardColors.border,
    outlineVariant = StewardColors.borderStrong,
)

/**
 * Each listed style passes the tnum feature string directly. Styles not listed, such as the
 * display sizes and headlineSmall, keep Material's defaults without it. labelMedium and labelSmall
 * are identical at 12sp.
 */
private val StewardTypography = Typography(
    headlineLarge = TextStyle(
        fontWeight = FontWeight.SemiBold, fontSize = 28.sp,
        fontFamily = FontFamily.Default, fontFeatureSettings = TNUM,
    ),
    headlineMedium = TextStyle(
        fontWeight = FontWeight.SemiBold, fontSize = 22.sp,
        fontFamily = FontFamily.Default, fontFeatureSettings = TNUM,
    ),
    titleLarge = TextStyle(
        fontWeight = FontWeight.Medium, fontSize = 18.sp,
        letterSpacing = 0.5.sp, fontFamily = FontFamily.Default, fontFeatureSettings = TNUM,
    ),
    titleMedium = TextStyle(
        fontWeight = FontWeight.Medium, fontSize = 15.sp,
        fontFamily = FontFamily.Default, fontFeatureSettings = TNUM,
    ),
    titleSmall = TextStyle(
        fontWeight = FontWeight.Medium, fontSize = 14.sp,
        fontFamily = FontFamily.Default, fontFeatureSettings = TNUM,
    ),
    bodyLarge = TextStyle(
        fontSize = 15.sp, fontFamily = FontFamily.Default, fontFeatureSettings = TNUM,
    ),
    bodyMedium = TextStyle(
        fontSize = 13.sp, fontFamily = FontFamily.Default, fontFeatureSettings = TNUM,
    ),
    bodySmall = TextStyle(
        fontSize = 12.sp, fontFamily = FontFamily.Default, fontFeatureSettings = TNUM,
    ),
    labelLarge = TextStyle(
        fontWeight = FontWeight.Medium, fontSize = 13.sp,
        fontFamily = FontFamily.Default, fontFeatureSettings = TNUM,
    ),
    labelMedium = TextStyle(
        fontWeight = FontWeight.Medium, fontSize = 12.sp,
        letterSpacing = 0.5.sp, fontFamily = FontFamily.Default, fontFeatureSettings = TNUM,
    ),
    labelSmall = TextStyle(
        fontWeight = FontWeight.Medium, fontSize = 12.sp,
        letterSpacing = 0.5.sp, fontFamily = FontFamily.Default, fontFeatureSettings = TNUM,
    ),
)

// Wraps the UI in the Steward dark color scheme, shapes and typography.
@Composable
fun StewardTheme(content: @Composable () -> Unit) {
    // The same dark scheme is applied whatever the system light or dark setting is, because no
    // other scheme is chosen here.
    MaterialTheme(
        colorScheme = StewardDarkColors,
        shapes = StewardShapes,
        typography = StewardTypography,
        content = content,
    )
}
