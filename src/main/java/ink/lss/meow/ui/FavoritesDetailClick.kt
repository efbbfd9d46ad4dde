package ink.lss.meow.ui

import androidx.compose.runtime.MutableState
import ink.lss.meow.data.MojiItemEntity

// Opens the detail view for the clicked favorites card.
internal class FavoritesDetailClick(
    private val item: MojiItemEntity,
    private val detail: MutableState<MojiItemEntity?>,
) : () -> Unit {
    /**
     * Implemented as a class so each card gets one stable click object instead of a fresh lambda.
     */
    override fun invoke() {
        setFavoritesDetail(detail, item)
    }
}
