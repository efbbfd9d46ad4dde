/*
 * Adapts a per-item span function to the index-based form a lazy grid expects. It looks up
 * items[index] and passes the scope through unchanged.
 */
package ink.lss.meow.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import ink.lss.meow.data.MojiItemEntity

private class DexScreenItemSpan(
    private val span: (LazyGridItemSpanScope, MojiItemEntity) -> GridItemSpan,
    private val items: List<MojiItemEntity>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
