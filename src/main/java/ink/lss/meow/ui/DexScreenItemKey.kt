/*
 * Turns an index into a key by applying the key function to items[index].
 */
package ink.lss.meow.ui

import ink.lss.meow.data.MojiItemEntity

private class DexScreenItemKey(
    private val key: (MojiItemEntity) -> Any,
    private val items: List<MojiItemEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
