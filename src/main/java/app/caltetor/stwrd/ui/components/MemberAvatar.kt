package app.caltetor.stwrd.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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

/**
 * A member's picture, or their initials on the brand color when they have none.
 *
 * The bytes are decoded only when they change, not on every composition; empty bytes count as no
 * picture.
 */
@Composable
fun MemberAvatar(
    name: String,
    bytes: ByteArray?,
    size: Dp = 40.dp,
    modifier: Modifier = Modifier,
) {
    val shape = CircleShape
    // The clip comes before the border and background, so both follow the circle.
    val frame = modifier.size(size).clip(shape).border(1.dp, StewardColors.border, shape)

    // Empty arrays are treated like null and never reach the decoder. The key is compared by array
    // identity, not by content.
    val image = remember(bytes) { bytes?.takeIf { it.isNotEmpty() }?.let(::decodeImageBitmap) }
    if (image != null) {
        Image(
            bitmap = image,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = frame,
        )
    } else {
        Box(modifier = frame.background(StewardColors.brand), contentAlignment = Alignment.Center) {
            Text(
                text = initials(name),
                style = if (size >= 40.dp) MaterialTheme.typography.titleMedium else MaterialTheme.typography.labelLarge,
                color = StewardColors.onFill,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Up to two letters, taken from the name's words rather than its characters. */
fun initials(name: String): String {
    // Hyphens split words too, and blank pieces from doubled spaces are dropped. For example,
    // "anna-lena berg" gives anna, lena, berg, so the initials are "AB".
    val words = name.trim().split(' ', '-').filter { it.isNotBlank() }
    return when (words.size) {
        // An empty or all-blank name shows "?" instead of an empty circle.
        0 -> "?"
        1 -> words[0].take(1).uppercase()
        else -> (words.first().take(1) + words.last().take(1)).uppercase()
    }
}
