/*
 * Adapts a per-spec content-type function into an index lookup over items.
 */
package ink.lss.meow.ui

import ink.lss.meow.data.PartSpec

private class SpecGridContentTypeAt(
    private val contentType: (PartSpec) -> Any?,
    private val items: List<PartSpec>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
