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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.lss.meow.data.DexNumberAllocator
import ink.lss.meow.data.DiyLibrary
import ink.lss.meow.data.MeowDao
import ink.lss.meow.data.MojiPackEntity
import ink.lss.meow.data.PartSpec
import ink.lss.meow.data.RecipeTemplate
import ink.lss.meow.data.SlotKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    val slotState = remember { mutableStateOf(SlotKind.LEFT_FACE) }
    var slot by slotState
    var mode by remember { mutableStateOf(InputMode.PARTS) }
    // Keyboard draft kept outside the editor, so typing changes no slot and adds no undo step
    // until the set button is pressed.
    var kbText by remember { mutableStateOf("") }
    var showCraft by remember { mutableStateOf(false) }

    // Writes text into the currently selected slot
    fun setSlot(text: String, fromPart: Boolean) {
        // fromPart is passed through unchanged: the parts grid and the keyboard both pass true,
        // and only the symbols grid passes false; with true the selection moves to the next slot.
        applySlot(editor, slotState, text, fromPart)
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
                        Modifier.pixelCard(c.card, c.border, false).pixelClickable { editor.load(t.slots); slot = SlotKind.LEFT_FACE }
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
            Box(Modifier.weight(1f).height(50.dp).pixelCard(c.card, c.border).pixelClickable { randomizeParts(editor, lib) },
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

/*
 * Helpers for a recipe-editing screen that read and write Compose MutableState holders for the
 * selected slot, input mode, entry text and boolean flags, and that push text into a RecipeEditor.
 * The caller owns every state holder and passes it in, so each action reads the current slot at
 * the moment it runs. Two small composables draw a bordered status dot and a square icon button.
 */
private fun selectedSlot(state: MutableState<SlotKind>) = state.value

private fun inputMode(state: MutableState<InputMode>) = state.value

private fun currentText(state: MutableState<String>) = state.value

private fun flag(state: MutableState<Boolean>) = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Writes the text into the selected slot and, if asked, moves the selection to the following slot.
private fun applySlot(editor: RecipeEditor, slotState: MutableState<SlotKind>, text: String, advance: Boolean) {
    editor.set(text, selectedSlot(slotState))
    // The slot is read again here, before any change, so advancing starts from the slot just
    // written; when next is null the selection stays where it is.
    if (advance) selectedSlot(slotState).next?.let { kind -> setSlotKind(slotState, kind) }
}

private fun loadTemplate(
    editor: RecipeEditor,
    template: RecipeTemplate,
    slotState: MutableState<SlotKind>
) {
    editor.load(template.slots)
    // After a template loads, the selection is always reset to LEFT_EYE, whatever slot was
    // selected before.
    setSlotKind(slotState, SlotKind.LEFT_EYE)
}

private fun selectKind(kind: SlotKind, slotState: MutableState<SlotKind>) = setSlotKind(slotState, kind)

private fun selectMode(mode: InputMode, modeState: MutableState<InputMode>) = setInputMode(modeState, mode)

private fun commitEntry(
    editor: RecipeEditor,
    textState: MutableState<String>,
    slotState: MutableState<SlotKind>
) {
    // The text is read before it is cleared, so the clear below never affects the value written.
    editor.set(currentText(textState), selectedSlot(slotState))
    setText(textState, "")
}

// Picks a random library part for every slot; slots without parts are left out.
private fun randomizeParts(editor: RecipeEditor, library: DiyLibrary) {
    val values = listOf(
        SlotKind.LEFT_FACE,
        SlotKind.LEFT_EYE,
        SlotKind.MOUTH,
        SlotKind.RIGHT_EYE,
        SlotKind.RIGHT_FACE
    ).mapNotNull { kind -> library.parts(kind).randomOrNull()?.let { part -> kind to part.text } }.toMap()
    // The map is empty only when every listed slot has no parts, and then the editor is left
    // untouched.
    if (values.isNotEmpty()) editor.load(values)
}

@Composable
private fun Led(color: Color, colors: PixelColors) {
    Box(
        Modifier
            .size(8.dp)
            .background(color, CircleShape)
            .border(1.dp, colors.border, CircleShape)
    )
}

@Composable
private fun UndoButton(
    icon: ImageVector,
    enabled: Boolean,
    colors: PixelColors,
    onClick: () -> Unit
) {
    Box(
        Modifier.size(40.dp).pixelCard(colors.card, colors.border).pixelClickable(enabled, onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = if (enabled) colors.text else colors.textDim.copy(alpha = 0.5f)
        )
    }
}

/*
 * Builds the grid for choosing design parts and the bottom sheet that saves a finished design into
 * a pack. SpecGrid lays out PartSpec chips in four columns and reports taps through onPick,
 * while the caller keeps the selected text. DiySaveSheet keeps its pack choice, the new-pack name
 * and the keywords in local Compose state, reads the pack list live from the DAO and shows them
 * through DiySaveSheetContent, whose save button stores the kaomoji with saveDiyItem.
 */
/** 部件网格，空列表时显示提示文字 */
@Composable
private fun SpecGrid(
    specs: List<PartSpec>,
    selected: String?,
    colors: PixelColors,
    fonts: PixelFonts,
    emptyHint: String,
    onPick: (PartSpec) -> Unit,
) {
    // An empty list shows only emptyHint and returns early, so no grid is composed.
    if (specs.isEmpty()) {
        Text(
            text = emptyHint,
            modifier = Modifier.padding(top = 24.dp).fillMaxWidth(),
            color = colors.textDim,
            fontSize = 13.sp,
            fontFamily = fonts.cn,
        )
        return
    }
    LazyVerticalGrid(
        columns = GridCells.Fixed(4),
        contentPadding = PaddingValues(end = 3.dp, bottom = 3.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Items are keyed by text, and lazy grid keys must be unique, so spec texts must be
        // distinct. A chip counts as selected when its text equals selected.
        items(specs, key = { it.text }) { spec ->
            CategoryChip(spec.text, spec.text == selected, colors, fonts) {
                onPick(spec)
            }
        }
    }
}

/** 存入图鉴的底部弹窗：新建图鉴或选择已有图鉴 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DiySaveSheet(
    kaomoji: String,
    dao: MeowDao,
    onSave: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = pixelColors()
    val fonts = rememberPixelFonts()

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one allocator for as long as the sheet stays in composition.
    val allocator = remember { DexNumberAllocator(context) }
    // The list is empty until the DAO flow emits, so at first no pack chip shows.
    val packs = dao.observePacks().collectAsState(emptyList())
    // A null value means new-pack mode, where the name input is shown.
    val selectedPackId = remember { mutableStateOf<String?>(null) }
    val newName = remember { mutableStateOf("") }
    val keywords = remember { mutableStateOf("") }
    // 选了已有图鉴，或新建时填了名字，才能保存
    val canSave = selectedPackId.value != null || newName.value.isNotBlank()

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.bg) {
        DiySaveSheetContent(
            colors, fonts, canSave, scope, packs, dao, allocator, kaomoji, onSave,
            selectedPackId, newName, keywords,
        )
    }
}

/*
 * Helpers for the DIY screen: composable wrappers that pass their arguments unchanged to Led,
 * SpecGrid, UndoButton, DiySaveSheet and DiyScreen, plus plain setters and a reader for Compose
 * state holders. Each setter writes `.value`, so any composable reading that state recomposes.
 * Saving runs saveDiyItem in a coroutine on the caller's scope, so the tap that starts it
 * returns at once.
 */
// Tapping the already selected pack clears the selection; otherwise it selects the pack.
private fun toggleSelection(entity: MojiPackEntity, selectedEntityId: MutableState<String?>) {
    // With "a" selected, tapping "a" stores null and tapping "b" stores "b"; only an equal id
    // clears.
    selectedEntityId.value = if (selectedEntityId.value == entity.id) null else entity.id
}

private fun saveSheetLaunch(
    scope: CoroutineScope,
    dao: MeowDao,
    allocator: DexNumberAllocator,
    rendered: String,
    onSaved: () -> Unit,
    selectedPackId: MutableState<String?>,
    packs: State<List<MojiPackEntity>>,
    newPackName: MutableState<String>,
    keywordsText: MutableState<String>,
) {
    // launch returns at once and the action runs later on the scope; if that scope is cancelled,
    // the pending save is cancelled with it.
    scope.launch { saveDiyItem(dao, allocator, rendered, onSaved, selectedPackId, packs, newPackName, keywordsText) }
}

@Composable
private fun ledRestart(color: Long, colors: PixelColors) = Led(Color(color), colors)

/**
 * Arguments reach SpecGrid in the same order they are received.
 */
@Composable
private fun specGridRestart(
    specs: List<PartSpec>,
    selected: String,
    colors: PixelColors,
    fonts: PixelFonts,
    emptyHint: String,
    onTap: (PartSpec) -> Unit,
) = SpecGrid(specs, selected, colors, fonts, emptyHint, onTap)

/**
 * Same forwarding as specGridRestart, with an identical parameter list.
 */
@Composable
private fun specGridRestartAlt(
    specs: List<PartSpec>,
    selected: String,
    colors: PixelColors,
    fonts: PixelFonts,
    emptyHint: String,
    onTap: (PartSpec) -> Unit,
) = SpecGrid(specs, selected, colors, fonts, emptyHint, onTap)

@Composable
private fun undoButtonRestart(icon: ImageVector, enabled: Boolean, colors: PixelColors, onClick: () -> Unit) =
    UndoButton(icon, enabled, colors, onClick)

@Composable
private fun diySaveSheetRestart(
    kaomoji: String,
    dao: MeowDao,
    onSave: () -> Unit,
    onDismiss: () -> Unit,
) = DiySaveSheet(kaomoji, dao, onSave, onDismiss)

@Composable
private fun diyScreenRestart(dao: MeowDao) = DiyScreen(dao)

/**
 * Writes go through the snapshot state, so readers of the state pick up the new value on their
 * next recomposition.
 */
private fun setInputMode(state: MutableState<InputMode>, value: InputMode) {
    state.value = value
}

private fun setSelectedEntityId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSlotKind(state: MutableState<SlotKind>, value: SlotKind) {
    state.value = value
}

/**
 * Reading `.value` during composition subscribes the caller to later list changes.
 */
private fun entitiesOf(entities: State<List<MojiPackEntity>>): List<MojiPackEntity> {
    return entities.value
}

private fun setTitleText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSearchText(state: MutableState<String>, value: String) {
    state.value = value
}

/*
 * Renders the form for saving one kaomoji string to the database, either into an existing pack or
 * into a newly created one. The caller owns the form state as MutableState holders. Chip taps
 * write targetPackId, the two text fields write newPackName and keywords, and the save button
 * reads all three inside a coroutine launched on the given scope (saveDiyItem). When no pack is
 * chosen, the save path inserts a new pack first, so the moji row can carry that pack's id, then
 * inserts the moji and calls onClose.
 */
// Bottom sheet body: preview, target pack choice or new pack name, keywords and the save button.
@Composable
private fun ColumnScope.DiySaveSheetContent(
    colors: PixelColors,
    fonts: PixelFonts,
    canSave: Boolean,
    scope: CoroutineScope,
    packs: State<List<MojiPackEntity>>,
    dao: MeowDao,
    allocator: DexNumberAllocator,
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
            // The keyword text is kept as typed here; saveDiyItem splits it on ',' and '，' into
            // the item's keywords.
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
                    fill = if (canSave) colors.accent else colors.card2,
                    border = colors.border,
                )
                .pixelClickable(canSave, onClick = {
                    // The state values are read when the coroutine runs, not when the composable
                    // was drawn, so the latest typed values are the ones saved.
                    scope.launch { saveDiyItem(dao, allocator, kaomoji, onClose, targetPackId, packs, newPackName, keywords) }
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
