/*
 * Builds the grid for choosing design parts and the bottom sheet that saves a finished design into
 * a gacha pack. SpecGrid lays out PartSpec chips in four columns and reports taps through onPick,
 * while the caller keeps the selected text. DiySaveSheet keeps its pack choice and the new-pack
 * fields in local Compose state and reads the pack list live from the DAO. On confirm it launches
 * a coroutine that calls the allocator with the pack and the given name, upserts that pack, then
 * calls onSave.
 */
package ink.lss.meow.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.lss.meow.data.DexNumberAllocator
import ink.lss.meow.data.GachaPack
import ink.lss.meow.data.MeowDao
import ink.lss.meow.data.PartSpec
import kotlinx.coroutines.launch

/** 部件网格，空列表时显示提示文字 */
@Composable
private fun SpecGrid(
    specs: List<PartSpec>,
    selected: String,
    colors: PixelColors,
    fonts: PixelFonts,
    emptyText: String,
    onPick: (PartSpec) -> Unit,
) {
    // An empty list shows only emptyText and returns early, so no grid is composed.
    if (specs.isEmpty()) {
        Text(
            text = emptyText,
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
            PxChip(spec.text, spec.text == selected, colors, fonts) {
                onPick(spec)
            }
        }
    }
}

/** 存入图鉴的底部弹窗：新建图鉴或选择已有图鉴 */
@Composable
private fun DiySaveSheet(
    name: String,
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
    // The list is empty until the DAO flow emits, so at first only the new-pack chip shows.
    val packs by dao.observePacks().collectAsState(emptyList())
    // A null value means new-pack mode. In that mode the name and description inputs are shown,
    // and saving builds a fresh GachaPack.
    var selectedPackId by remember { mutableStateOf<String?>(null) }
    var newName by remember { mutableStateOf("") }
    var newDesc by remember { mutableStateOf("") }
    // 选了已有图鉴，或新建时填了名字，才能保存
    val canSave = selectedPackId != null || newName.isNotBlank()

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.bg) {
        Column(
            Modifier.padding(start = 18.dp, top = 4.dp, end = 18.dp, bottom = 24.dp),
        ) {
            Text(
                text = "存进哪本图鉴",
                color = colors.text,
                fontSize = 13.sp,
                fontFamily = fonts.cn,
            )
            Spacer(modifier = Modifier.height(9.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                PxChip("新建", selectedPackId == null, colors, fonts) {
                    selectedPackId = null
                }
                for (pack in packs) {
                    PxChip(pack.name, selectedPackId == pack.id, colors, fonts) {
                        selectedPackId = pack.id
                    }
                }
            }
            if (selectedPackId == null) {
                Spacer(modifier = Modifier.height(9.dp))
                PxInput(newName, { newName = it }, "图鉴名", colors, fonts)
                Spacer(modifier = Modifier.height(7.dp))
                PxInput(newDesc, { newDesc = it }, "描述 ↵", colors, fonts)
            }
            Spacer(modifier = Modifier.height(13.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                PxButton("取消", colors.panel, colors.textDim, colors, fonts, onClick = onDismiss)
                // The handler checks canSave again, so a tap while the button is dimmed does
                // nothing. For example, with new-pack mode and a blank name, nothing is saved.
                PxButton(
                    text = "存下 →",
                    background = if (canSave) colors.plastic else colors.plastic.copy(alpha = 0.4f),
                    foreground = colors.bg,
                    colors = colors,
                    fonts = fonts,
                    modifier = Modifier.weight(1f),
                    dim = !canSave,
                    onClick = {
                        if (canSave) {
                            if (selectedPackId == null) {
                                scope.launch {
                                    // The id is "pack_" followed by the millisecond clock, so two
                                    // packs created in the same millisecond would get the same id.
                                    val pack = GachaPack(
                                        id = "pack_${System.currentTimeMillis()}",
                                        name = newName,
                                        description = newDesc,
                                        createdAt = System.currentTimeMillis(),
                                    )
                                    // allocate runs before upsertPack, and the same pack object is
                                    // then stored.
                                    allocator.allocate(pack, name)
                                    dao.upsertPack(pack)
                                    // Selecting the new id leaves new-pack mode and hides the
                                    // inputs. Clearing the fields means a later new pack starts
                                    // blank.
                                    selectedPackId = pack.id
                                    newName = ""
                                    newDesc = ""
                                    onSave()
                                }
                            } else {
                                scope.launch {
                                    // The lookup uses the packs snapshot held when the coroutine
                                    // runs. If that id is absent, nothing is allocated or stored,
                                    // but onSave is still called.
                                    val target = packs.find { it.id == selectedPackId }
                                    if (target != null) {
                                        allocator.allocate(target, name)
                                        dao.upsertPack(target)
                                    }
                                    onSave()
                                }
                            }
                        }
                    },
                )
            }
        }
    }
}
