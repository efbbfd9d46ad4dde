package ink.lss.meow.ui

/**
 * Always yields null, so every item shares one content type.
 */
internal object SpecGridDefaultKey : (Any?) -> Nothing? {
    // items 的默认 contentType：一律为 null
    override fun invoke(item: Any?): Nothing? = null
}
