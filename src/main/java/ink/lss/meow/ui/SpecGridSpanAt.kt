/*
 * Adapts a span function written against a PartSpec into a (scope, index) function. It looks up
 * the spec in items and passes the scope as the receiver.
 */
package ink.lss.meow.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import ink.lss.meow.data.PartSpec

private class SpecGridSpanAt(
    private val span: LazyGridItemSpanScope.(PartSpec) -> GridItemSpan,
    private val items: List<PartSpec>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Index must lie within items, otherwise the lookup throws.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}
