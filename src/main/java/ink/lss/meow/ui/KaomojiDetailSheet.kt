/*
 * Shows a bottom sheet for one kaomoji. Copying and toggling favourite act at once through the
 * caller's callbacks, while tag edits stay in state local to the sheet. Swiping the sheet away and
 * pressing the finish button both run the same close lambda, which hands the original tags, the
 * edited tags and both callbacks to commitAndClose. The local tag state is keyed on the item id,
 * so opening a different item starts from that item's stored tags. The touch extension records a
 * use with the current time in milliseconds.
 */
package ink.lss.meow.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.lss.meow.data.MeowDao
import ink.lss.meow.data.MojiItemEntity

/** Records one use of the item (copied here, or inserted by the keyboard). */
internal suspend fun MeowDao.touch(item: MojiItemEntity) = recordUse(item.id, System.currentTimeMillis())

/**
 * 颜文字详情: 复制 (剪贴板 + onCopy), 收藏开关, 标签编辑。标签在本地编辑, 关闭时经
 * commitAndClose 保存, 没改动就不写库。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KaomojiDetailSheet(
    item: MojiItemEntity,
    colors: PixelColors,
    fonts: PixelFonts,
    onCopy: () -> Unit,
    onToggleFavorite: () -> Unit,
    onTagsChanged: (List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Needed to get the clipboard service in the copy button.
    val context = LocalContext.current
    // Keyed on item.id: a new item resets the working copy, but recompositions for the same item
    // keep unsaved edits.
    val tags = remember(item.id) { mutableStateOf(item.tags) }
    // The text of the new-tag field, also reset when the item changes.
    var newTag by remember(item.id) { mutableStateOf("") }
    // Both onDismissRequest and the finish button use this one lambda, so either way of leaving
    // the sheet goes through commitAndClose.
    val close = { commitAndClose(item.tags, onTagsChanged, onDismiss, tags) }

    ModalBottomSheet(onDismissRequest = close, containerColor = colors.bg) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                Modifier.fillMaxWidth().height(84.dp).pixelCard(colors.card, colors.border),
                contentAlignment = Alignment.Center,
            ) {
                // Larger than on the grid card, and kept to a single line.
                Text(item.text ?: "", color = colors.text, fontSize = 26.sp, fontFamily = fonts.kaomoji, maxLines = 1)
            }
            Text("KAOMOJI No.%03d".format(item.dexNumber), color = colors.accent, fontSize = 9.sp, fontFamily = fonts.en)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Puts the item text on the clipboard as plain text with the label "kaomoji"
                // (empty if the text is null), then calls onCopy.
                SheetButton("复制", colors.accent, colors.accentText, colors, fonts, Modifier.weight(1f)) {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("kaomoji", item.text ?: ""))
                    onCopy()
                }
                // The label and colour come from item.isFavorite, not from local state, so they
                // change only when the caller recomposes with an updated item after
                // onToggleFavorite.
                SheetButton(
                    if (item.isFavorite) "取消收藏" else "加入收藏",
                    if (item.isFavorite) colors.starYellow else colors.card, colors.text, colors, fonts, Modifier.weight(1f),
                    onClick = onToggleFavorite,
                )
            }
            Text("标签 (点击删除)", color = colors.textDim, fontSize = 12.sp, fontFamily = fonts.cn)
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(end = 3.dp, bottom = 3.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each chip removes its tag from the working copy only. List minus removes the
                // first equal entry, and the add button keeps entries unique.
                tags.value.forEach { tag ->
                    CategoryChip("$tag ×", false, colors, fonts) { tags.value = tags.value - tag }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.weight(1f).height(44.dp).pixelCard(colors.card, colors.border, shadow = false)
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The Box stacks the placeholder under the text field, and the placeholder is
                    // shown only while the field is empty.
                    if (newTag.isEmpty()) Text("新标签", color = colors.textDim, fontSize = 13.sp, fontFamily = fonts.cn)
                    BasicTextField(
                        value = newTag, onValueChange = { newTag = it }, modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = colors.text, fontSize = 13.sp, fontFamily = fonts.cn),
                        singleLine = true,
                    )
                }
                SheetButton("添加", colors.card, colors.text, colors, fonts) {
                    // Trims the input, so "  cat " becomes "cat". An empty result or a tag already
                    // in the list is ignored, but the field is cleared either way.
                    val tag = newTag.trim()
                    if (tag.isNotEmpty() && tag !in tags.value) tags.value = tags.value + tag
                    newTag = ""
                }
            }
            // Same close as swiping the sheet away, so the tags are saved the same way.
            SheetButton("完成", colors.card2, colors.text, colors, fonts, Modifier.fillMaxWidth(), onClick = close)
        }
    }
}

/**
 * A 44dp-tall pixel-card button. The caller's modifier comes first, so a weight or fillMaxWidth
 * set by the caller applies before the height and padding.
 */
@Composable
private fun SheetButton(
    text: String,
    background: Color,
    foreground: Color,
    colors: PixelColors,
    fonts: PixelFonts,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier.height(44.dp).pixelCard(background, colors.border).pixelClickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = foreground, fontSize = 14.sp, fontFamily = fonts.cn)
    }
}
