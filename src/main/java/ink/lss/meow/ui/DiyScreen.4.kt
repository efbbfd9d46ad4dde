/*
 * Helpers for the DIY screen: composable wrappers that pass their arguments unchanged to Led,
 * SpecGrid, UndoButton, DiySaveSheet and DiyScreen, plus plain setters and a reader for Compose
 * state holders. Each setter writes `.value`, so any composable reading that state recomposes.
 * Saving runs diySaveSheetAction in a coroutine on the caller's scope, so the tap that starts it
 * returns at once.
 */
package ink.lss.meow.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.vector.ImageVector
import ink.lss.meow.data.DexNumberAllocator
import ink.lss.meow.data.MeowDao
import ink.lss.meow.data.MojiPackEntity
import ink.lss.meow.data.SlotKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    searchText: String,
    setSearchText: () -> Unit,
    selected: MutableState<String>,
    entities: State<List<MojiPackEntity>>,
    query: MutableState<String>,
    selectedEntityId: MutableState<String>,
    show: MutableState<String>,
) {
    // launch returns at once and the action runs later on the scope; if that scope is cancelled,
    // the pending save is cancelled with it.
    scope.launch { diySaveSheetAction(dao, allocator, searchText, setSearchText, selected, entities, query, selectedEntityId, show) }
}

@Composable
private fun ledRestart(on: Long, colors: PixelColors) = Led(on, colors)

/**
 * Arguments reach SpecGrid in the same order they are received.
 */
@Composable
private fun specGridRestart(
    specs: List<PartSpec>,
    highlight: String,
    colors: PixelColors,
    fonts: PixelFonts,
    highlightColor: String,
    onTap: (PartSpec) -> Unit,
) = SpecGrid(specs, highlight, colors, fonts, highlightColor, onTap)

/**
 * Same forwarding as specGridRestart, with an identical parameter list.
 */
@Composable
private fun specGridRestartAlt(
    specs: List<PartSpec>,
    highlight: String,
    colors: PixelColors,
    fonts: PixelFonts,
    highlightColor: String,
    onTap: (PartSpec) -> Unit,
) = SpecGrid(specs, highlight, colors, fonts, highlightColor, onTap)

@Composable
private fun undoButtonRestart(vector: ImageVector, enabled: Boolean, colors: PixelColors, onClick: () -> Unit) =
    UndoButton(vector, enabled, colors, onClick)

@Composable
private fun diySaveSheetRestart(
    text: String,
    dao: MeowDao,
    action: () -> Unit,
    otherAction: () -> Unit,
) = DiySaveSheet(text, dao, action, otherAction)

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
