/*
 * Saves a rendered DIY text as a new item. It takes the selected pack when its id is found in the
 * current pack list, and otherwise first creates and inserts a new user pack. onSaved runs only
 * after the item insert returns.
 */
package ink.lss.meow.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ink.lss.meow.data.DexNumberAllocator
import ink.lss.meow.data.MeowDao
import ink.lss.meow.data.MojiItemEntity
import ink.lss.meow.data.MojiPackEntity
import java.util.UUID

// 保存 DIY 表情项：所选表情包不存在时先新建，再插入条目。
internal suspend fun saveDiyItem(
    dao: MeowDao,
    allocator: DexNumberAllocator,
    rendered: String,
    onSaved: () -> Unit,
    selectedPackId: MutableState<String?>,
    packs: State<List<MojiPackEntity>>,
    newPackName: MutableState<String>,
    keywordsText: MutableState<String>,
) {
    val packId = selectedPackId.value
    // A selected id that matches no loaded pack also leads to a new pack. The new pack's order
    // equals the current pack count, so with 3 packs it gets order 3.
    val pack = packId?.let { id -> packs.value.find { it.id == id } } ?: run {
        MojiPackEntity(
            id = UUID.randomUUID().toString(),
            packageName = newPackName.value.trim(),
            order = packs.value.size,
            source = "user",
        ).also { dao.insertPack(it) }
    }
    val id = UUID.randomUUID().toString()
    // Splits on both ASCII and full-width commas and drops blanks, so "cat，happy, " gives ["cat",
    // "happy"].
    val keywords = keywordsText.value.split(",", "，").map { it.trim() }.filter { it.isNotEmpty() }
    // Appends after the current last item; an empty pack gets -1 from maxOrderInPack, so order 0.
    val order = dao.maxOrderInPack(pack.id) + 1
    dao.insertItem(
        MojiItemEntity(
            id = id,
            text = rendered,
            keywords = keywords,
            isDiy = true,
            order = order,
            dexNumber = allocator.next(dao),
            packId = pack.id,
        )
    )
    // If either insert throws, this callback is skipped.
    onSaved()
}
