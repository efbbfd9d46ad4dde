/*
 * Graphics-layer block that shifts a row vertically by the stored drag offset, in pixels, without
 * moving its layout slot.
 */
package ink.lss.meow.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope

private class DragTranslationLayer(
    private val dragOffset: MutableState<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.translationY = getDragOffset(dragOffset)
    }
}
