package ink.lss.meow.ui

import androidx.compose.runtime.MutableState
import ink.lss.meow.data.MojiItemEntity

// Opens the detail view for the clicked search result.
internal class SearchDetailClick(
    private val item: MojiItemEntity,
    private val detail: MutableState<MojiItemEntity?>,
) : () -> Unit {
    /**
     * A class keeps one click object per result rather than a new lambda.
     */
    override fun invoke() {
        setSearchDetail(detail, item)
    }
}
