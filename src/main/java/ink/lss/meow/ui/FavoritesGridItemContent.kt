/*
 * Renders the favorites grid cell at an index as a KaomojiCard; clicking it hands that item and
 * the shared detail state to setFavoritesDetail.
 */
package ink.lss.meow.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ink.lss.meow.data.MojiItemEntity

class FavoritesGridItemContent(
    private val items: List<MojiItemEntity>,
    private val colors: PixelColors,
    private val fonts: PixelFonts,
    private val detail: MutableState<MojiItemEntity?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Keyed on the item, so recompositions reuse one handler until a different item lands at
        // this index.
        val onDetail: () -> Unit = remember(item) {
            FavoritesDetailClick(item, detail)
        }
        KaomojiCard(
            item = item,
            colors = colors,
            fonts = fonts,
            onClick = onDetail,
        )
    }
}
