/*
 * Flips the given item's favorite flag by id, with no result refresh.
 */
package ink.lss.meow.ui

import ink.lss.meow.data.MeowDao
import ink.lss.meow.data.MojiItemEntity

internal suspend fun toggleFavoriteItem(dao: MeowDao, item: MojiItemEntity) {
    dao.toggleFavorite(item.id)
}
