/*
 * Turns drag events on one list row into updates of shared state. Drag start marks this item as
 * dragging, zeroes the offset and seeds the working list from the displayed snapshot. Each move
 * passes the vertical change to onDragMove, and end and cancel both go to onDragEnd with the scope
 * and dao. detectDragGestures runs start before any move, so the helpers find the working list
 * already set.
 */
package ink.lss.meow.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import ink.lss.meow.data.MeowDao
import ink.lss.meow.data.MojiItemEntity
import kotlinx.coroutines.CoroutineScope

internal class DragGestureHandler(
    private val item: MojiItemEntity,
    private val displayed: List<MojiItemEntity>,
    private val draggingId: MutableState<String?>,
    private val dragOffset: MutableState<Float>,
    private val workingList: MutableState<List<MojiItemEntity>?>,
    private val scope: CoroutineScope,
    private val dao: MeowDao,
    private val listState: LazyListState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            {
                setDraggingId(draggingId, item.id)
                setDragOffset(dragOffset, 0f)
                setWorkingList(workingList, displayed)
            },
            {
                onDragEnd(scope, workingList, draggingId, dragOffset, dao)
            },
            // a cancelled drag is finished the same way as a completed one
            {
                onDragEnd(scope, workingList, draggingId, dragOffset, dao)
            },
            { change, offset ->
                change.consume()
                // offset.y is this event's vertical change only, not the distance since the drag
                // began.
                onDragMove(listState, dragOffset, workingList, draggingId, offset.y)
            },
        )
    }
}
