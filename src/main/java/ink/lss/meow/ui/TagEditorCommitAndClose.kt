package ink.lss.meow.ui

import androidx.compose.runtime.MutableState

/** Saves the current tag list if it changed, then dismisses the editor. */
internal fun commitAndClose(
    initialTags: List<String>,
    onSave: (List<String>) -> Unit,
    onDismiss: () -> Unit,
    tags: MutableState<List<String>>
) {
    val current = tags.value
    // List equality compares elements in order, so onSave runs only when the tag list differs from
    // the initial one.
    if (current != initialTags) onSave(current)
    onDismiss()
}
