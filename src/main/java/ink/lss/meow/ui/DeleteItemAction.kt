/*
 * Suspend action that deletes the captured item through the dao by its id alone; the scope
 * argument is not read.
 */
package ink.lss.meow.ui

import ink.lss.meow.data.MeowDao
import ink.lss.meow.data.MojiItemEntity
import kotlinx.coroutines.CoroutineScope

internal class DeleteItemAction(
    private val dao: MeowDao,
    private val item: MojiItemEntity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        dao.deleteItem(item.id)
    }
}
