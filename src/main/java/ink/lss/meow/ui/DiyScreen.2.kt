/*
 * Helpers for a recipe-editing screen that read and write Compose MutableState holders for the
 * selected slot, input mode, entry text and boolean flags, and that push text into a RecipeEditor.
 * The caller owns every state holder and passes it in, so each action reads the current slot at
 * the moment it runs. Two small composables draw a bordered status dot and a square icon button.
 */
package ink.lss.meow.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import ink.lss.meow.data.DiyLibrary
import ink.lss.meow.data.RecipeTemplate
import ink.lss.meow.data.SlotKind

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
    if (advance) selectedSlot(slotState).next?.let { kind -> setSlot(slotState, kind) }
}

private fun loadTemplate(
    editor: RecipeEditor,
    template: RecipeTemplate,
    slotState: MutableState<SlotKind>
) {
    editor.load(template.slots)
    // After a template loads, the selection is always reset to LEFT_EYE, whatever slot was
    // selected before.
    setSlot(slotState, SlotKind.LEFT_EYE)
}

private fun selectKind(kind: SlotKind, slotState: MutableState<SlotKind>) = setSlot(slotState, kind)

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
