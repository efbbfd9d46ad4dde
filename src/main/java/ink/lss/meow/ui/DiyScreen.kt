/*
 * Builds the DIY screen, where the user assembles a kaomoji slot by slot and can add the result to
 * the collection. A remembered RecipeEditor holds the per-slot values, the undo and redo history
 * and the rendered string. Every control writes into it, and the preview, tags and buttons re-read
 * it on each recomposition. The selected slot, the input mode, the keyboard draft and the
 * save-sheet flag are local Compose state. Text from preset parts, typed input or symbols always
 * goes into whichever slot is selected. Saving goes through DiySaveSheet, which gets the dao and
 * clears the editor only on success.
 */
package ink.lss.meow.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.lss.meow.data.DiyLibrary
import ink.lss.meow.data.MeowDao
import ink.lss.meow.data.SlotKind

/**
 * Fixed dark text colour for slot tags, used instead of c.text because tag backgrounds come from
 * the cycling tag palette rather than the card colour.
 */
private val TagTextColor = Color(0xFF1A1A2E)

/**
 * Stateful screen entry point; dao is not read here and is only handed on to the save sheet.
 */
@Composable
fun DiyScreen(dao: MeowDao) {
    val c = pixelColors()
    val f = rememberPixelFonts()
    val ctx = LocalContext.current
    // Both objects are created once per composition and kept across recompositions, so the recipe
    // and its undo history survive every state change below.
    val lib = remember { DiyLibrary(ctx) }
    val editor = remember { RecipeEditor() }
    // LEFT_FACE is the default slot, and it is selected again after a template is loaded or a
    // recipe is saved.
    var slot by remember { mutableStateOf(SlotKind.LEFT_FACE) }
    var mode by remember { mutableStateOf(InputMode.PARTS) }
    // Keyboard draft kept outside the editor, so typing changes no slot and adds no undo step
    // until the set button is pressed.
    var kbText by remember { mutableStateOf("") }
    var showCraft by remember { mutableStateOf(false) }

    // Writes text into the currently selected slot
    fun setSlot(text: String, fromPart: Boolean) {
        // fromPart is passed through unchanged: the parts grid and the keyboard both pass true,
        // and only the symbols grid passes false.
        editor.setSlot(slot, text, fromPart)
    }

    Column(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // 标题 + 撤销/重做
        Row(Modifier.fillMaxWidth().padding(top=12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("拼一个", color = c.text, fontSize = 24.sp, fontFamily = f.cn)
                Text("DIY LAB", color = c.accent, fontSize = 9.sp, fontFamily = f.en)
            }
            Spacer(Modifier.weight(1f))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each button is enabled by the editor's canUndo or canRedo flag, so it reflects
                // the current history position after every edit.
                UndoButton(Icons.AutoMirrored.Filled.Undo, editor.canUndo, c) { editor.undo() }
                UndoButton(Icons.AutoMirrored.Filled.Redo, editor.canRedo, c) { editor.redo() }
            }
        }

        // 预览舞台
        Column(
            Modifier.fillMaxWidth().pixelCard(c.card, c.border).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("PREVIEW", color = c.textDim, fontSize = 7.sp, fontFamily = f.en)
                Spacer(Modifier.weight(1f))
                Led(c.tagPalette[5], c); Spacer(Modifier.size(5.dp)); Led(c.starYellow, c)
            }
            // Fixed 16.5:8.5 shape, about 1.94:1, so a 330dp-wide stage is about 170dp tall.
            Box(
                Modifier.fillMaxWidth().aspectRatio(16.5f / 8.5f)
                    .background(c.grass, RoundedCornerShape(4.dp))
                    .border(3.dp, c.border, RoundedCornerShape(4.dp))
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                val composed = editor.rendered
                // The placeholder depends on the rendered string being empty, while the dimmed
                // colour depends on editor.isEmpty; the two checks are made separately.
                val shown = if (composed.isEmpty()) "( ´ ω ` )" else composed
                Text(shown, color = if (editor.isEmpty) c.text.copy(alpha = 0.35f) else c.text,
                    fontSize = 26.sp, fontFamily = f.kaomoji,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // 槽位状态标签
            if (!editor.isEmpty) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The index comes from SlotKind.entries, not from the filled slots, so a slot
                    // keeps the same colour whichever slots are filled; i modulo the palette size
                    // wraps, so with n colours slot n reuses colour 0. Tapping a tag clears only
                    // that slot.
                    SlotKind.entries.forEachIndexed { i, s ->
                        val part = editor.slots[s]
                        if (part != null) {
                            Text(part, color = TagTextColor, fontSize = 12.sp, fontFamily = f.kaomoji,
                                modifier = Modifier
                                    .pixelCard(c.tagPalette[i % c.tagPalette.size], c.border, false)
                                    .pixelClickable { editor.clearSlot(s) }
                                    .padding(horizontal = 8.dp, vertical = 4.dp))
                        }
                    }
                }
            }
        }

        // 模板条
        if (editor.isEmpty && lib.templates.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(end=3.dp,bottom=3.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                lib.templates.forEach { t ->
                    Column(
                        Modifier.pixelCard(c.card, c.border, false).pixelClickable { editor.loadTemplate(t); slot = SlotKind.LEFT_FACE }
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(t.rendered, color = c.text, fontSize = 14.sp, fontFamily = f.kaomoji, maxLines = 1)
                        Text(t.name, color = c.textDim, fontSize = 10.sp, fontFamily = f.cn)
                    }
                }
            }
        }

        // 当前槽位
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // One tab per SlotKind entry, each with weight 1f so they share the row width equally;
            // tapping a tab only changes which slot later input goes to.
            SlotKind.entries.forEach { s ->
                val sel = s == slot
                Column(
                    Modifier.weight(1f).pixelCard(if (sel) c.accent else c.card, c.border)
                        .pixelClickable { slot = s }
                        .padding(horizontal = 4.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(s.displayName, color = if (sel) c.accentText else c.text, fontSize = 13.sp, fontFamily = f.cn)
                    Text(s.en, color = if (sel) c.accentText else c.textDim, fontSize = 6.sp, fontFamily = f.en)
                }
            }
        }

        // 输入模式选择（构件 / 键盘 / 符号）
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Switching mode only swaps the picker shown below; it leaves the editor and the
            // keyboard draft untouched.
            InputMode.entries.forEach { m ->
                val sel = m == mode
                Box(Modifier.weight(1f).pixelCard(if (sel) c.accent else c.card, c.border, false)
                    .pixelClickable { mode = m }.padding(vertical = 7.dp),
                    contentAlignment = Alignment.Center) {
                    Text(m.label, color = if (sel) c.accentText else c.text, fontSize = 13.sp, fontFamily = f.cn)
                }
            }
        }

        // 取词区
        Box(Modifier.weight(1f)) {
            when (mode) {
                InputMode.PARTS -> {
                    // Parts are looked up for the selected slot, so changing slot reloads the
                    // grid, and the slot's current value is passed in with them; an empty list
                    // shows the hint text instead.
                    val items = lib.parts(slot)
                    SpecGrid(items, editor.slots[slot], c, f, emptyHint = "该部位暂无预设构件, 试试键盘或符号") {
                        setSlot(it.text, true)
                    }
                }
                InputMode.KEYBOARD ->
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            Box(
                                Modifier.weight(1f).height(44.dp).pixelCard(c.card, c.border, false).padding(horizontal = 12.dp),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                // The hint is drawn under the text field in the same Box and only
                                // while the draft is empty, because BasicTextField draws no
                                // placeholder itself.
                                if (kbText.isEmpty()) Text("给「${slot.displayName}」打字…", color = c.textDim, fontSize = 13.sp, fontFamily = f.cn)
                                BasicTextField(
                                    value = kbText, onValueChange = { kbText = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    textStyle = TextStyle(color = c.text, fontSize = 14.sp, fontFamily = f.kaomoji),
                                    singleLine = true,
                                )
                            }
                            Box(
                                Modifier.height(44.dp).pixelCard(c.accent, c.border, false).pixelClickable(enabled = kbText.isNotEmpty()) {
                                    setSlot(kbText, true); kbText = ""
                                }.padding(horizontal = 14.dp),
                                contentAlignment = Alignment.Center,
                            ) { Text("设为", color = c.accentText, fontSize = 13.sp, fontFamily = f.cn) }
                        }
                        Text("输入的内容会替换当前选中部位的值。", color = c.textDim, fontSize = 11.sp, fontFamily = f.cn)
                    }
                InputMode.SYMBOLS -> {
                    val items = lib.symbols
                    // Symbols are written with fromPart false, and an empty emptyHint is passed.
                    SpecGrid(items, editor.slots[slot], c, f, emptyHint = "") { setSlot(it.text, false) }
                }
            }
        }

        // 操作行
        Row(Modifier.fillMaxWidth().padding(bottom=4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Randomize takes the library so it can draw from the same parts the grids show; it is
            // always enabled, even on an empty recipe.
            Box(Modifier.weight(1f).height(50.dp).pixelCard(c.card, c.border).pixelClickable { editor.randomize(lib) },
                contentAlignment = Alignment.Center) { Text("随机生成", color = c.text, fontSize = 15.sp, fontFamily = f.cn) }
            Box(
                Modifier.weight(1f).height(50.dp).pixelCard(if (editor.isEmpty) c.card2 else c.accent, c.border)
                    .pixelClickable(enabled = !editor.isEmpty) { showCraft = true },
                contentAlignment = Alignment.Center,
            ) { Text("加入图鉴", color = if (editor.isEmpty) c.textDim else c.accentText, fontSize = 14.sp, fontFamily = f.cn) }
        }
    }

    // The sheet is placed after the Column so it is drawn over the screen. The first callback
    // clears the editor, resets the slot and closes the sheet. The second only closes it, which
    // keeps the recipe and its undo history.
    if (showCraft) {
        // After saving, reset the editor and go back to the first slot
        DiySaveSheet(editor.rendered, dao,
            { editor.clear(); slot = SlotKind.LEFT_FACE; showCraft = false },
            { showCraft = false })
    }
}
