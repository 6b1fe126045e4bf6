package app.caltetor.stwrd.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.caltetor.stwrd.ui.decodeImageBitmap
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardShape

/**
 * The club emblem. It mirrors [MemberAvatar]'s two states: the emblem itself when there are image
 * bytes, and otherwise the first letter of the club name on a rounded tile in the brand color.
 * The bytes are decoded only when they change.
 */
@Composable
fun ClubLogo(orgName: String, logoBytes: ByteArray?, size: Dp = 40.dp) {
    val shape = StewardShape.control
    // The clip comes before the background so the fallback tile is filled only inside the rounded
    // shape.
    val modifier = Modifier.size(size).clip(shape)

    // The key is compared by array identity, so a new array with the same bytes is decoded again.
    // Null bytes skip decoding and show the letter tile.
    val bitmap = remember(logoBytes) { logoBytes?.let { decodeImageBitmap(it) } }
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = "Vereinslogo",
            contentScale = ContentScale.Fit,
            modifier = modifier,
        )
    } else {
        Box(modifier = modifier.background(StewardColors.brand), contentAlignment = Alignment.Center) {
            // A blank name shows "?". Only the first character counts, so " fc Nord" gives "F".
            val letter = orgName.trim().firstOrNull()?.toString()?.uppercase() ?: "?"
            // Sizes at or above the 40.dp default use the larger type.
            val style = if (size >= 40.dp) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleSmall
            Text(
                letter,
                style = style,
                color = StewardColors.onFill,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
