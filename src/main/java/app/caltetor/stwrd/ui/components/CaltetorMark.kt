/*
 * Builds a closed path from cubic segments stored in 100-unit coordinates, scales it by one factor
 * taken from the canvas's smaller side, and fills it with a diagonal gradient.
 */
package app.caltetor.stwrd.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Mark drawn as a filled path in 100-unit space, scaled to the canvas's
// smaller side.
@Composable
fun CaltetorMark(size: Dp = 16.dp, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) {
        // For a 48-pixel canvas, u is 0.48, so the start point (75.5, 20.5) lands at about (36.2,
        // 9.8) pixels.
        val u = this.size.minDimension / 100f
        fun ux(x: Float) = x * u

        val path = Path().apply {
            moveTo(ux(75.5f), ux(20.5f))
            var i = 0
            // Each step reads six floats, so CURVES must hold a multiple of six values; its last
            // endpoint equals the start point, so close() adds no visible edge.
            while (i < CURVES.size) {
                cubicTo(
                    ux(CURVES[i]), ux(CURVES[i + 1]),
                    ux(CURVES[i + 2]), ux(CURVES[i + 3]),
                    ux(CURVES[i + 4]), ux(CURVES[i + 5]),
                )
                i += 6
            }
            close()
        }
        // The gradient spans the canvas width and height from bottom-left to top-right, not the
        // bounds of the scaled path.
        drawPath(
            path,
            Brush.linearGradient(
                listOf(BLUE, GREEN),
                start = Offset(0f, this.size.height),
                end = Offset(this.size.width, 0f),
            ),
        )
    }
}

// 9 cubic segments: c1x,c1y,c2x,c2y,ex,ey in 100-unit space.
private val CURVES = floatArrayOf(
    82.7f, 25.6f, 87.8f, 34.0f, 89.5f, 43.1f,
    91.2f, 52.2f, 89.4f, 62.0f, 85.0f, 70.7f,
    80.5f, 79.3f, 73.3f, 86.9f, 64.9f, 89.2f,
    56.4f, 91.6f, 46.7f, 88.8f, 39.6f, 83.9f,
    32.6f, 79.0f, 28.2f, 72.1f, 23.3f, 64.8f,
    18.5f, 57.6f, 13.1f, 50.1f, 13.2f, 42.4f,
    13.2f, 34.7f, 18.6f, 26.9f, 25.6f, 21.8f,
    32.7f, 16.7f, 41.3f, 14.3f, 50.3f, 14.0f,
    59.2f, 13.7f, 68.4f, 15.4f, 75.5f, 20.5f,
)

// --- Gradient (blue -> green, bottom-left to top-right) ---
private val BLUE = Color(0xFF376BF8)
/**
 * Both colors have alpha FF, so the fill is fully opaque.
 */
private val GREEN = Color(0xFF53FB1F)
