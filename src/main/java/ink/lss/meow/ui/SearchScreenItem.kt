package ink.lss.meow.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ink.lss.meow.data.MojiItemEntity

/**
 * SearchScreenItem 函数。
 * @param index 序号
 * @param items 项目列表
 * @param colors Colors
 * @param fonts Fonts
 * @param detail Detail
 */
@Composable
internal fun LazyGridItemScope.SearchScreenItem(index: Int, items: List<MojiItemEntity>, colors: PixelColors, fonts: PixelFonts, detail: MutableState<MojiItemEntity?>) {
    val item = items[index]
    // Keyed on item, so the action is rebuilt only when the item changes, not on every
    // recomposition.
    val detailAction = remember(item) { SearchDetailClick(item, detail) }
    KaomojiCard(item = item, colors = colors, fonts = fonts, onClick = detailAction)
}
