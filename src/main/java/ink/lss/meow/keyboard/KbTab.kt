package ink.lss.meow.keyboard

/**
 * The keyboard's tabs: recently used, favourites, or one pack. Compared by value, so a Pack tab
 * built anew on each recomposition still equals the selected one.
 */
sealed interface KbTab {
    data object Recent : KbTab
    data object Favorite : KbTab
    data class Pack(val id: String, val name: String) : KbTab
}
