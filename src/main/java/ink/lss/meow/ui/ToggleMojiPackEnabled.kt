package ink.lss.meow.ui

import ink.lss.meow.data.MeowDao
import ink.lss.meow.data.MojiPackEntity

/**
 * toggleMojiPackEnabled 函数。
 * @param dao 数据访问对象
 * @param pack 表情包
 */
internal suspend fun toggleMojiPackEnabled(dao: MeowDao, pack: MojiPackEntity) {
    // Writes a copy with isEnabled flipped; the passed pack is never changed, so callers must
    // reread it for the new state.
    dao.updatePack(pack.copy(isEnabled = !pack.isEnabled))
}
