/*
 * Renders the form for saving one kaomoji string to the database, either into an existing pack or
 * into a newly created one. The caller owns the form state as MutableState holders. Chip taps
 * write targetPackId, the two text fields write newPackName and keywords, and the save button
 * reads all three inside a coroutine launched on the given scope. When no pack is chosen, the save
 * path inserts a new pack first, so the moji row can carry that pack's id, then inserts the moji
 * and calls onClose.
 */
package ink.lss.meow.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.lss.meow.data.DexNumberAllocator
import ink.lss.meow.data.MeowDao
import ink.lss.meow.data.MojiEntity
import ink.lss.meow.data.MojiPackEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Bottom sheet body: preview, target pack choice or new pack name, keywords and the save button.
@Composable
private fun ColumnScope.DiySaveSheetContent(
    colors: PixelColors,
    fonts: PixelFonts,
    canSave: Boolean,
    scope: CoroutineScope,
    packs: State<List<MojiPackEntity>>,
    dao: MeowDao,
    allocater: DexNumberAllocator,
    kaomoji: String,
    onClose: () -> Unit,
    targetPackId: MutableState<String?>,
    newPackName: MutableState<String>,
    keywords: MutableState<String>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .pixelCard(colors.card, colors.border),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = kaomoji,
                color = colors.text,
                fontSize = 20.sp,
                fontFamily = fonts.kaomoji,
                maxLines = 1,
            )
        }

        Text(
            "保存到", color = colors.textDim, fontSize = 12.sp,
            fontFamily = fonts.cn,
        )
        // The row scrolls horizontally, so any number of packs stays on a single line instead of
        // wrapping.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(end = 3.dp, bottom = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            packs.value.forEach { pack ->
                CategoryChip(
                    pack.packageName, targetPackId.value == pack.id, colors, fonts,
                    onClick = { targetPackId.value = if (targetPackId.value == pack.id) null else pack.id },
                )
            }
        }

        // The name field shows only while no pack is chosen. Text typed into it stays in
        // newPackName when the field is hidden, but saving ignores that text whenever a pack is
        // selected.
        if (targetPackId.value == null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .pixelCard(colors.card, colors.border, shadow = false)
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The hint is drawn in the same Box beneath the text field and only while the name
                // is empty, because BasicTextField draws no placeholder of its own.
                if (newPackName.value.isEmpty()) {
                    Text(
                        "或新建表情包, 如: 我的作品",
                        color = colors.textDim, fontSize = 13.sp,
                        fontFamily = fonts.cn,
                    )
                }
                BasicTextField(
                    value = newPackName.value, onValueChange = { newPackName.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(
                        color = colors.text,
                        fontSize = 13.sp,
                        fontFamily = fonts.cn,
                    ),
                    singleLine = true,
                )
            }
        }

        Text(
            "关键词 (逗号分隔, 用于搜索)", color = colors.textDim,
            fontSize = 12.sp, fontFamily = fonts.cn,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .pixelCard(colors.card, colors.border, shadow = false)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The keyword text is stored exactly as typed, without being split on commas. It goes
            // on the moji and, when a new pack is created, also onto that pack's allKeywords.
            BasicTextField(
                value = keywords.value, onValueChange = { keywords.value = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    color = colors.text,
                    fontSize = 13.sp,
                    fontFamily = fonts.cn,
                ),
                singleLine = true,
            )
        }

        // canSave picks the background and label colours and is also passed to pixelClickable.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .pixelCard(
                    background = if (canSave) colors.accent else colors.card2,
                    border = colors.border,
                )
                .pixelClickable(canSave, onClick = {
                    scope.launch {
                        // The state values are read when the coroutine runs, not when the
                        // composable was drawn, so the latest typed values are the ones saved.
                        var packId = targetPackId.value
                        if (packId == null) {
                            // A name that is empty or only whitespace falls back to the default
                            // pack name.
                            val name = newPackName.value.ifBlank { "我的表情包" }
                            // The id is the prefix plus the current epoch milliseconds; for
                            // example, a clock reading of 12345 gives "user_12345". The allocator
                            // receives the final name, including the fallback, together with the
                            // fixed category string.
                            val pack = MojiPackEntity(
                                id = "user_${System.currentTimeMillis()}",
                                packageName = name, categoryName = "自定义",
                                dexNumber = allocater.allocate(name, "自定义"),
                                allKeywords = keywords.value,
                            )
                            // The pack is inserted before the moji, within the same coroutine, so
                            // the moji written next refers to a pack row that has already been
                            // stored.
                            dao.insertMojiPack(pack)
                            packId = pack.id
                        }
                        // Only one moji is saved per tap, wrapped in a single-element list because
                        // insertMojis takes a list.
                        dao.insertMojis(
                            listOf(
                                MojiEntity(
                                    text = kaomoji,
                                    packId = packId,
                                    allKeywords = keywords.value,
                                )
                            )
                        )
                        // onClose runs only after both inserts have returned; if either insert
                        // throws, the sheet stays open.
                        onClose()
                    }
                }),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "加入图鉴", color = if (canSave) colors.accentText else colors.textDim,
                fontSize = 14.sp, fontFamily = fonts.cn,
            )
        }
    }
}
