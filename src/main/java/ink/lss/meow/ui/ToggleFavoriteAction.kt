/*
 * Suspend action asking the dao to toggle the favorite flag by id; no other field of current is
 * read here.
 */
package ink.lss.meow.ui

import ink.lss.meow.data.MeowDao
import ink.lss.meow.data.MojiItemEntity
import kotlinx.coroutines.CoroutineScope

internal class ToggleFavoriteAction(
    private val dao: MeowDao,
    private val current: MojiItemEntity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        dao.toggleFavorite(current.id)
    }
}
