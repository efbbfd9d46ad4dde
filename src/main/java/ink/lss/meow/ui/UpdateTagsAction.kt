/*
 * Suspend action that writes a copy of current with only tags replaced, so every other field is
 * saved as captured.
 */
package ink.lss.meow.ui

import ink.lss.meow.data.MeowDao
import ink.lss.meow.data.MojiItemEntity
import kotlinx.coroutines.CoroutineScope

internal class UpdateTagsAction(
    private val dao: MeowDao,
    private val current: MojiItemEntity,
    private val newTags: List<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        dao.updateItem(current.copy(tags = newTags))
    }
}
