/*
 * Saves a copy of the item carrying the new tags, then re-runs the trimmed search query so the
 * results show those tags.
 */
package ink.lss.meow.ui

import androidx.compose.runtime.MutableState
import ink.lss.meow.data.MeowDao
import ink.lss.meow.data.MojiItemEntity

internal suspend fun updateTagsAndSearch(
    dao: MeowDao,
    current: MojiItemEntity,
    newTags: List<String>,
    query: MutableState<String>,
    results: MutableState<List<MojiItemEntity>>,
) {
    dao.updateItem(current.copy(tags = newTags))
    setSearchResults(results, dao.search(searchScreenQuery(query).trim()))
}
