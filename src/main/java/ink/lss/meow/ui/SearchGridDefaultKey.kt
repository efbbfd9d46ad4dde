package ink.lss.meow.ui

// Default content type for grid items: none.
object SearchGridDefaultKey : (Any) -> Nothing? {
    /**
     * Null for every item gives all cells the same content type.
     */
    override fun invoke(item: Any): Nothing? = null
}
