/*
 * A no-argument callback that passes its item and the detail state to setDetail when invoked.
 */
package ink.lss.meow.ui

import androidx.compose.runtime.MutableState
import ink.lss.meow.data.MojiItemEntity

internal class DetailOpenAction(
    private val item: MojiItemEntity,
    private val detail: MutableState<MojiItemEntity?>,
) : () -> Unit {
    override fun invoke() {
        setDetail(detail, item)
    }
}
