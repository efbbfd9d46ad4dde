/*
 * Renders one cell of a grid of PartSpec items, looked up by index in the captured list. Every
 * spec whose text equals currentValue is drawn as selected. Tapping a cell passes that spec to
 * onTap. Colours and the kaomoji font come from the injected palettes.
 */
package ink.lss.meow.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.lss.meow.data.PartSpec

private class SpecGridItemContent(
    private val items: List<PartSpec>,
    private val currentValue: String,
    private val colors: PixelColors,
    private val onTap: (PartSpec) -> Unit,
    private val fonts: PixelFonts,
) {

    // 单个构件格子：当前值高亮，空文本显示为 ␣，点击回调 onTap
    @Composable
    fun LazyGridItemScope.Item(index: Int) {
        val spec = items[index]
        // Selection compares text only, so duplicate texts all highlight together.
        val selected = spec.text == currentValue
        Box(
            Modifier.height(56.dp)
                .background(if (selected) colors.sky else colors.card, RoundedCornerShape(4.dp))
                .border(
                    (if (selected) 3 else 2).dp,
                    if (selected) colors.accent else colors.border,
                    RoundedCornerShape(4.dp),
                )
                .pixelClickable { onTap(spec) },
            contentAlignment = Alignment.Center,
        ) {
            // Empty text shows a placeholder glyph, so the cell is never blank. Text is limited to
            // one line.
            Text(
                spec.text.ifEmpty { "\u2423" }, color = colors.text, fontSize = 18.sp,
                fontFamily = fonts.kaomoji, maxLines = 1,
            )
        }
    }
}
