/*
 * Turns a grid index into the key of the list item at that index.
 */
package ink.lss.meow.ui

import ink.lss.meow.data.MojiItemEntity

class FavoritesGridKeyAt(
    private val key: (MojiItemEntity) -> Any,
    private val items: List<MojiItemEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
