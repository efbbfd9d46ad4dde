/*
 * Renders one grid cell as a card for the item at that index, with a click action built from the
 * item and the shared detail state.
 */
package ink.lss.meow.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ink.lss.meow.data.MojiItemEntity

class DexItemContent(
    private val items: List<MojiItemEntity>,
    private val colors: PixelColors,
    private val fonts: PixelFonts,
    private val detailState: MutableState<MojiItemEntity?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Index must lie within items, or indexing throws.
        val item = items[index]
        // Keyed on item, so recompositions reuse one action until the cell's item changes.
        val onClick = remember(item) {
            DetailOpenAction(item, detailState)
        }
        KaomojiCard(item = item, colors = colors, fonts = fonts, onClick = onClick)
    }
}
