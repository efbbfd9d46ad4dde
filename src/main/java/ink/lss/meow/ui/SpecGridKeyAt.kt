/*
 * Turns a per-spec key function into an index-based lookup over items.
 */
package ink.lss.meow.ui

import ink.lss.meow.data.PartSpec

private class SpecGridKeyAt(
    private val key: (PartSpec) -> Any,
    private val items: List<PartSpec>,
) : (Int) -> Any? {
    // 按下标取条目，再求其 key
    override fun invoke(index: Int): Any? = key(items[index])
}
