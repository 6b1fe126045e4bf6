/*
 * Renders one entry of a lazy list of menu products as a bordered, clickable row. The caller
 * passes the whole list and an index, and the row looks up its own product. It picks the stock
 * text color from the stock quantity and the low-stock flag, and builds its click handler by
 * passing onPick and the product to ProductPickerPick.
 */
package app.caltetor.stwrd.ui.bar

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.caltetor.proto.v1.stwrd.MenuProduct
import app.caltetor.stwrd.ui.Format
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardShape
import app.caltetor.stwrd.ui.theme.StewardSize

/**
 * A pickable menu product row in the product picker: label and stock with unit, colored when the
 * stock is empty or running low.
 */
@Composable
internal fun LazyItemScope.ProductPickerItem(items: List<MenuProduct>, index: Int, onPick: (String) -> Unit) {
    // The index must lie within the list's bounds, or the lookup throws.
    val product = items[index]
    // Zero or negative stock, such as 0 or -500, both count as out.
    val out = product.stock_qty_milli <= 0L
    val low = product.low_stock
    // Modifier order matters here: the border and click ripple follow the clipped control shape,
    // and padding comes after clickable, so the padding stays inside the touch area.
    val rowModifier = Modifier
        .fillMaxWidth()
        .defaultMinSize(minHeight = StewardSize.touchTarget)
        .clip(StewardShape.control)
        .border(width = 1.dp, color = MaterialTheme.colorScheme.outline, shape = StewardShape.control)
        .clickable(role = Role.Button, onClick = ProductPickerPick(onPick, product))
        .padding(horizontal = 12.dp, vertical = 10.dp)
    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank label falls back to fixed text, so the title is never empty.
        val title = product.label.ifBlank { "Produkt" }
        // weight with fill = false lets a long title shrink and ellipsize, while the unweighted
        // stock text keeps its full width.
        Text(
            text = title,
            modifier = Modifier.weight(1f, fill = false),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        val stockText = Format.qty(product.stock_qty_milli) + " " + product.unit
        // When unit is empty, trim removes the trailing space left by the join.
        val stock = stockText.trim()
        Text(
            text = stock,
            color = if (!out) {
                // Out of stock takes priority over the low flag. The warning color shows only when
                // stock is positive and the product is low.
                if (low) StewardColors.statusWarn else StewardColors.textSecondary
            } else {
                StewardColors.statusCrit
            },
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
