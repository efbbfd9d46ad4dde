/*
 * Adapts a per-item span lambda to the grid's index-based span callback, looking up the item at
 * the index and passing the span scope through.
 */
package ink.lss.meow.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import ink.lss.meow.data.MojiItemEntity

class FavoritesGridSpanAt(
    private val span: LazyGridItemSpanScope.(MojiItemEntity) -> GridItemSpan,
    private val items: List<MojiItemEntity>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
