/*
 * A no-argument callback that, when invoked, hands its item and the confirmation state to
 * setConfirmDelete.
 */
package ink.lss.meow.ui

import androidx.compose.runtime.MutableState
import ink.lss.meow.data.MojiItemEntity

private class DeleteConfirmAction(
    private val item: MojiItemEntity,
    private val confirmDelete: MutableState<MojiItemEntity?>,
) : () -> Unit {
    override fun invoke() {
        setConfirmDelete(confirmDelete, item)
    }
}
