package app.caltetor.stwrd.ui.theme

import androidx.compose.ui.graphics.Color

// Categorical palette for chart series; the index wraps around the palette.
object StewardChart {
    private val series = listOf(
        Color(0xFF4D8AFF), Color(0xFFF59E0B), Color(0xFF10B981), Color(0xFFEF4444),
        Color(0xFF8B5CF6), Color(0xFFEC4899), Color(0xFF06B6D4), Color(0xFF84CC16),
    )
    /**
     * mod keeps negative indexes in range: -1 gives the last color, 8 wraps to the first.
     */
    fun at(index: Int): Color = series[index.mod(series.size)]
}
