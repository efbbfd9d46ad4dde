/*
 * Resolves a list position to its item's content type.
 */
package ink.lss.meow.ui

import ink.lss.meow.data.MojiItemEntity

class ContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<MojiItemEntity>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside items throws.
        return contentType(items[index])
    }
}
