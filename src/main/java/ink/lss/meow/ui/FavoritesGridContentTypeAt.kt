/*
 * Turns a grid index into the content type of the list item there.
 */
package ink.lss.meow.ui

import ink.lss.meow.data.MojiItemEntity

class FavoritesGridContentTypeAt(
    private val contentType: (MojiItemEntity) -> Any?,
    private val items: List<MojiItemEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
