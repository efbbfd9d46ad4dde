/*
 * Renders one row of a reorderable lazy list for a given index: a delete button, the item's text
 * and a drag handle. The row reads draggingId and dragOffset, the same states handed to the
 * DragGestureHandler on its handle. So the dragged row is lifted above its neighbours, shifted by
 * the offset and tinted, while other rows animate into their new places. Tapping the minus button
 * only stores the item in confirmDelete, and nothing is removed here.
 */
package ink.lss.meow.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import ink.lss.meow.data.MeowDao
import ink.lss.meow.data.MojiItemEntity
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything one row needs, so invoke can serve as indexed item content. Items is the list
 * indexed here, while displayed is passed on only to the drag handler.
 */
private class DexScreenItemsIndexedContent(
    private val items: List<MojiItemEntity>,
    private val colors: PixelColors,
    private val draggingId: MutableState<String?>,
    private val dragOffset: MutableState<Float>,
    private val fonts: PixelFonts,
    private val displayed: List<MojiItemEntity>,
    private val scope: CoroutineScope,
    private val dao: MeowDao,
    private val listState: LazyListState,
    private val confirmDelete: MutableState<MojiItemEntity?>,
    private val workingList: MutableState<List<MojiItemEntity>?>,
) {

    @Composable
    operator fun invoke(lazyScope: LazyItemScope, index: Int) {
        // Index must lie within items, and an out-of-range index throws.
        val item = items[index]
        // A row counts as dragged only while draggingId holds its id.
        val isDragging = item.id == draggingId.value
        // zIndex 1 keeps the dragged row drawn over its neighbours as it passes them.
        val rowModifier = Modifier
            .zIndex(if (isDragging) 1f else 0f)
            .let {
                // The dragged row follows the pointer instead of animating its placement.
                if (isDragging) it.graphicsLayer { translationY = dragOffset.value }
                else with(lazyScope) { it.animateItem() }
            }
            .background(if (isDragging) colors.card2 else colors.card)

        Column(rowModifier) {
            // A 1dp divider is drawn above every row but the first, so the list has no line at its
            // top.
            if (index > 0) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(colors.border.copy(alpha = 0.35f))
                )
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The delete button only records the item in confirmDelete, and any removal is
                // left to whatever reads that state.
                Box(
                    Modifier
                        .size(26.dp)
                        .pixelCard(colors.tagPalette[5], colors.border, false)
                        .pixelClickable { confirmDelete.value = item },
                    contentAlignment = Alignment.Center,
                ) { Text("−", color = Color.White, fontSize = 15.sp, fontFamily = fonts.cn) }
                // Items without text show a fixed placeholder label, and the text is cut to one
                // line within the remaining width, so the handle keeps its place.
                Text(
                    item.text ?: "(图片)",
                    Modifier.weight(1f),
                    color = colors.text,
                    fontSize = 15.sp,
                    fontFamily = fonts.kaomoji,
                    maxLines = 1,
                )
                // pointerInput is keyed on item.id, so the gesture restarts when a different item
                // lands in this row. It does not restart when only the handler's other arguments
                // change.
                Icon(
                    Icons.Default.DragHandle, null,
                    Modifier
                        .size(28.dp)
                        .pointerInput(
                            item.id,
                            DragGestureHandler(
                                item,
                                displayed,
                                draggingId,
                                dragOffset,
                                workingList,
                                scope,
                                dao,
                                listState,
                            )
                        ),
                    colors.textDim,
                )
            }
        }
    }
}
