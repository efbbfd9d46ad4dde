package ink.lss.meow.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ink.lss.meow.data.SlotKind

/**
 * Slot-based text recipe with its own undo/redo history.
 */
class RecipeEditor {
    /** One entry per slot. Ordered only when joined via [rendered]. */
    var slots by mutableStateOf<Map<SlotKind, String>>(emptyMap())
        private set

    var undoStack by mutableStateOf<List<Map<SlotKind, String>>>(emptyList())
        private set
    var redoStack by mutableStateOf<List<Map<SlotKind, String>>>(emptyList())
        private set

    /**
     * The output order follows the SlotKind declaration order, not the order in which slots were
     * set.
     */
    val rendered: String get() = SlotKind.entries.mapNotNull { slots[it] }.joinToString("")
    val isEmpty: Boolean get() = rendered.isEmpty()
    val canUndo: Boolean get() = undoStack.isNotEmpty()
    val canRedo: Boolean get() = redoStack.isNotEmpty()

    private fun mutate(next: Map<SlotKind, String>) {
        // Every change pushes the previous map and clears redo, so a redo branch is lost after any
        // new edit.
        undoStack = undoStack + listOf(slots)
        redoStack = emptyList()
        slots = next
    }

    /** Place/replace the content at [slot]. Empty [text] clears the slot. */
    fun set(text: String, slot: SlotKind) {
        // Even if the slot already holds this text, an undo entry is still recorded.
        mutate(if (text.isEmpty()) slots - slot else slots + (slot to text))
    }

    fun clearSlot(slot: SlotKind) {
        // These guards skip no-op changes so they do not add empty undo steps.
        if (slot in slots) mutate(slots - slot)
    }

    fun clear() {
        if (slots.isNotEmpty()) mutate(emptyMap())
    }

    /** Replace all slots; the prior state goes onto the undo history. */
    fun load(newSlots: Map<SlotKind, String>) = mutate(newSlots)

    fun undo() {
        // On an empty history this returns without doing anything; undo and redo move the current
        // map between the two stacks.
        val prev = undoStack.lastOrNull() ?: return
        undoStack = undoStack.dropLast(1)
        redoStack = redoStack + listOf(slots)
        slots = prev
    }

    fun redo() {
        val next = redoStack.lastOrNull() ?: return
        redoStack = redoStack.dropLast(1)
        undoStack = undoStack + listOf(slots)
        slots = next
    }
}
