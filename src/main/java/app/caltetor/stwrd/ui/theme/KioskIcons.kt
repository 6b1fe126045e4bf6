/*
 * Builds the kiosk's outline icons from SVG path strings and exposes each one as a property of a
 * single object. Every property is an ImageVector made by heroicon, which parses the path text
 * into nodes inside a 24-unit viewport. Because the icons are object initializers, all fourteen
 * are parsed together the first time any one is read, and later reads return those same instances.
 */
@file:JvmName("KioskIconsKt")

package app.caltetor.stwrd.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

// Heroicons (24/outline) path data, drawn as round 1.5px strokes. Each icon is
// built once and shared.
object KioskIcons {
    /**
     * Coordinates are in the 24-unit viewport. v15 draws from (12,4.5) to (12,19.5). The relative
     * move m7.5-7.5 then lands at (19.5,12), and h-15 draws left to (4.5,12), so the two strokes
     * cross at the centre.
     */
    val plus = heroicon("Plus", "M12 4.5v15m7.5-7.5h-15")
    val minus = heroicon("Minus", "M5 12h14")
    val close = heroicon("Close", "M6 18 18 6M6 6l12 12")
    /**
     * Lowercase commands are relative, so the tick runs from (4.5,12.75) to (10.5,18.75) to
     * (19.5,5.25).
     */
    val check = heroicon("Check", "m4.5 12.75 6 6 9-13.5")
    val chevronUp = heroicon("ChevronUp", "m4.5 15.75 7.5-7.5 7.5 7.5")
    val chevronDown = heroicon("ChevronDown", "m19.5 8.25-7.5 7.5-7.5-7.5")
    val chevronRight = heroicon("ChevronRight", "m8.25 4.5 7.5 7.5-7.5 7.5")
    val backspace = heroicon(
        "Backspace",
        "M10.5 19.5 3 12m0 0 7.5-7.5M3 12h18",
    )
    val arrowRight = heroicon("ArrowRight", "M13.5 4.5 21 12m0 0-7.5 7.5M21 12H3")
    /**
     * A tick in absolute points, then two arcs of radius 9 from (21,12) to (3,12) and back,
     * closing a circle centred on (12,12).
     */
    val checkCircle = heroicon(
        "CheckCircle",
        "M9 12.75 11.25 15 15 9.75M21 12a9 9 0 1 1-18 0 9 9 0 0 1 18 0Z",
    )
    val camera = heroicon(
        "Camera",
        "M6.827 6.175A2.31 2.31 0 0 1 5.186 7.23c-.38.054-.757.112-1.134.175C2.999 7.58 2.25 8.507 2.25 9.574V18a2.25 2.25 0 0 0 2.25 2.25h15A2.25 2.25 0 0 0 21.75 18V9.574c0-1.067-.75-1.994-1.802-2.169a47.865 47.865 0 0 0-1.134-.175 2.31 2.31 0 0 1-1.64-1.055l-.822-1.316a2.192 2.192 0 0 0-1.736-1.039 48.774 48.774 0 0 0-5.232 0 2.192 2.192 0 0 0-1.736 1.039l-.821 1.316ZM16.5 12.75a4.5 4.5 0 1 1-9 0 4.5 4.5 0 0 1 9 0Z",
    )
    val lock = heroicon(
        "Lock",
        "M16.5 10.5V6.75a4.5 4.5 0 1 0-9 0v3.75m-.75 11.25h10.5a2.25 2.25 0 0 0 2.25-2.25v-6.75a2.25 2.25 0 0 0-2.25-2.25H6.75a2.25 2.25 0 0 0-2.25 2.25v6.75a2.25 2.25 0 0 0 2.25 2.25Z",
    )
    val refresh = heroicon(
        "Refresh",
        "M16.023 9.348h4.992v-.001M2.985 19.644v-4.992m0 0h4.992m-4.993 0 3.181 3.183a8.25 8.25 0 0 0 13.803-3.7M4.031 9.865a8.25 8.25 0 0 1 13.803-3.7l3.181 3.182m0-4.991v4.99",
    )
    val calendar = heroicon(
        "Calendar",
        "M6.75 3v2.25M17.25 3v2.25M3 18.75V7.5a2.25 2.25 0 0 1 2.25-2.25h13.5A2.25 2.25 0 0 1 21 7.5v11.25m-18 0A2.25 2.25 0 0 0 5.25 21h13.5A2.25 2.25 0 0 0 21 18.75m-18 0v-7.5A2.25 2.25 0 0 1 5.25 9h13.5A2.25 2.25 0 0 1 21 11.25v7.5",
    )
}

/**
 * Only stroke attributes are set, so closed shapes such as the circles stay unfilled. The white
 * stroke color is built into the vector itself.
 */
internal fun heroicon(name: String, pathData: String): ImageVector =
    ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).addPath(
        pathData = PathParser().parsePathString(pathData).toNodes(),
        stroke = SolidColor(Color.White),
        strokeLineWidth = 1.5f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()
