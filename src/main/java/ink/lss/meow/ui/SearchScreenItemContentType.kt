/*
 * Maps a grid index to a content type by passing items[index] to contentType.
 */
package ink.lss.meow.ui

internal class SearchScreenItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
