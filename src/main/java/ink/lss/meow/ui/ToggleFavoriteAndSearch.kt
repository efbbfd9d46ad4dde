/*
 * Toggles the item's favorite flag, then re-runs the trimmed search query and stores its results
 * so the list reflects the change.
 */
package ink.lss.meow.ui

import androidx.compose.runtime.MutableState
import ink.lss.meow.data.MeowDao
import ink.lss.meow.data.MojiItemEntity

internal suspend fun toggleFavoriteAndSearch(
    dao: MeowDao,
    current: MojiItemEntity,
    query: MutableState<String>,
    results: MutableState<List<MojiItemEntity>>,
) {
    dao.toggleFavorite(current.id)
    setSearchResults(results, dao.search(searchScreenQuery(query).trim()))
}
