/*
 * Returns null as the content type for every index; an out-of-range index still throws.
 */
package ink.lss.meow.ui

import ink.lss.meow.data.MojiItemEntity

internal class IndexedContentType(
    private val items: List<MojiItemEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
