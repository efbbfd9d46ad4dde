package ink.lss.meow.ui

import androidx.compose.runtime.State
import ink.lss.meow.data.MeowDao
import ink.lss.meow.data.MojiItemEntity

// Saves the new tags on the latest copy of the item, falling back to the item that was opened.
internal suspend fun updateFavoriteTags(dao: MeowDao, item: MojiItemEntity, newTags: List<String>, current: State<MojiItemEntity?>) {
    // Copying the latest stored item keeps changes made since opening; only tags are replaced.
    val latest = readFavoritesCurrent(current) ?: item
    dao.updateItem(latest.copy(tags = newTags))
}
