package ink.lss.meow.ui

// Default content type for grid items: none.
object FavoritesGridDefaultKey : (Any) -> Nothing? {
    /**
     * Returning null for every item means all cells share one content type.
     */
    override fun invoke(item: Any): Nothing? = null
}
