/*
 * Adapts an (index, item) key function to the index-only form by looking the item up in items.
 */
package ink.lss.meow.ui

import ink.lss.meow.data.MojiItemEntity

internal class IndexedItemKey(
    private val key: (Int, MojiItemEntity) -> Any,
    private val items: List<MojiItemEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
