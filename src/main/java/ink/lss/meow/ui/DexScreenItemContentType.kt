/*
 * Supplies a content-type lambda that returns null for every item.
 */
package ink.lss.meow.ui

private object DexScreenItemContentType : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}
