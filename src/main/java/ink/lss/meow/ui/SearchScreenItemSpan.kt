package ink.lss.meow.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * SearchScreenItemSpan 类。
 * @param span Lazy Grid Item Span
 * @param items 物品List
 */
internal class SearchScreenItemSpan(private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan, private val items: List<Any?>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Looks up the item by grid index, so items must be the same list the grid was built from; an
     * index past its end throws rather than giving a default span.
     */
    override fun invoke(spanScope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(spanScope, items[index])
}
