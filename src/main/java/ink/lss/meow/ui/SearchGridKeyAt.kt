/*
 * Turns a search grid index into the key of the item at that index.
 */
package ink.lss.meow.ui

import ink.lss.meow.data.MojiItemEntity

class SearchGridKeyAt(
    private val key: (MojiItemEntity) -> Any,
    private val items: List<MojiItemEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
