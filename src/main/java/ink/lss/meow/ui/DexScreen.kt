/*
 * Shows the kaomoji dex screen. It collects packs and all items from the DAO as Compose state,
 * filters them by the chosen chip, and shows either a two-column card grid or, in reorder mode, a
 * list of draggable rows. During a long-press drag, rows are drawn from a local working copy held
 * in MutableState holders. onDragMove reorders that copy one neighbor swap at a time, and
 * onDragEnd writes each changed position back through the DAO. A LaunchedEffect drops the copy
 * once the filtered list changes again. Deleting and viewing details go through a confirm dialog
 * and a detail sheet, and both launch their DAO work on the screen's coroutine scope.
 */
package ink.lss.meow.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import ink.lss.meow.data.MeowDao
import ink.lss.meow.data.MojiItemEntity
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** DIY 筛选项的固定标识 */
private const val DIY_FILTER = "__diy__"

/** 图鉴: 字包筛选 + 颜文字网格. */
@Composable
fun DexScreen(dao: MeowDao, onOpenSearch: () -> Unit) {
    // Theme colors, fonts and a coroutine scope tied to this composable; that scope runs every DAO
    // write below and the scroll calls made during drags.
    val colors = pixelColors()
    val fonts = rememberPixelFonts()
    val scope = rememberCoroutineScope()

    // Both flows start as empty lists, so until the DAO first emits there are no pack chips, no
    // cards, no DIY chip, and the subtitle reads No.000.
    val packs by dao.observePacks().collectAsState(initial = emptyList())
    val allItems by dao.observeAllItems().collectAsState(initial = emptyList())
    // null means the 全部 filter, DIY_FILTER means the DIY filter, and any other value is a pack id
    // compared against each item's packId.
    var selectedPackId by remember { mutableStateOf<String?>(null) }
    // A non-null detailItem opens the detail sheet, and a non-null confirmDelete opens the delete
    // dialog; setting either back to null closes it.
    var detailItem by remember { mutableStateOf<MojiItemEntity?>(null) }
    var reorderMode by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf<MojiItemEntity?>(null) }

    // 全部/DIY 保持数据库顺序, 字包按 order 再按编号排序
    val items = remember(allItems, selectedPackId) {
        // For a pack, items with order 0, 0, 1 and dexNumber 5, 2, 1 come out as dexNumber 2, 5,
        // then 1: order decides first and dexNumber only breaks ties.
        when (selectedPackId) {
            null -> allItems
            DIY_FILTER -> allItems.filter { it.isDiy }
            else -> allItems.filter { it.packId == selectedPackId }
                .sortedWith(compareBy({ it.order }, { it.dexNumber }))
        }
    }

    // 拖拽期间维护本地工作副本, 松手后再写回数据库
    val workingOrderState = remember { mutableStateOf<List<MojiItemEntity>?>(null) }
    // Raw MutableState holders are kept beside the delegates because onDragMove and onDragEnd take
    // the holders themselves and write through them from gesture callbacks.
    val draggingIdState = remember { mutableStateOf<String?>(null) }
    val dragOffsetState = remember { mutableStateOf(0f) }
    var workingOrder by workingOrderState
    var draggingId by draggingIdState
    var dragOffset by dragOffsetState
    // A row's gesture outlives recompositions (it is keyed on the id), so a drag starts from this
    // latest list, not the one the row first saw.
    val latestItems by rememberUpdatedState(items)
    // 数据库更新后收敛回真实列表 (拖完落库或改了筛选都会触发)
    LaunchedEffect(items) { if (draggingId == null) workingOrder = null }

    val listState = rememberLazyListState()
    // While a drag runs, and after release until the filtered list changes, rows come from the
    // working copy, so they do not snap back to the old order before the DAO emits.
    val display = workingOrder ?: items
    // %03d pads the count of all items, not the filtered ones: 7 becomes No.007, while 1234 prints
    // in full. Edit mode instead counts the current filtered list.
    val subtitle = if (reorderMode) {
        "EDIT MODE  排序 · ${items.size} 项"
    } else {
        "KAOMOJI DEX  No.%03d".format(allItems.size)
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // 标题 + 排序切换 + 搜索入口
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = "颜文字图鉴",
                    color = colors.text,
                    fontFamily = fonts.cn,
                    fontSize = 24.sp,
                )
                Text(
                    text = subtitle,
                    color = colors.accent,
                    fontFamily = fonts.en,
                    fontSize = 9.sp,
                )
            }
            // Takes the remaining width, pushing the two buttons to the right edge.
            Spacer(Modifier.weight(1f))

            // Flips reorderMode; while it is on, the button uses the accent background and shows a
            // check instead of the tune icon.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .pixelCard(if (reorderMode) colors.accent else colors.card, colors.border)
                    .pixelClickable(onClick = { reorderMode = !reorderMode }),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = if (reorderMode) Icons.Default.Check else Icons.Default.Tune,
                    contentDescription = null,
                    tint = if (reorderMode) colors.accentText else colors.text,
                    modifier = Modifier.size(20.dp),
                )
            }
            Spacer(Modifier.size(10.dp))
            // The search button has no local state; it only calls onOpenSearch.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .pixelCard(colors.card, colors.border)
                    .pixelClickable(onClick = onOpenSearch),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Search, contentDescription = null, tint = colors.text, modifier = Modifier.size(22.dp))
            }
        }

        // 筛选栏: 全部 + DIY(有自建项时) + 各字包
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(end = 3.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each chip's highlight compares its own value with selectedPackId, so the chip
            // matching the current filter is drawn as selected.
            CategoryChip("全部", selectedPackId == null, colors, fonts) {
                selectedPackId = null
            }
            // DIY 筛选: 至少存在一条自建项时显示
            if (allItems.any { it.isDiy }) {
                // The DIY chip is hidden when no DIY item remains; if DIY_FILTER was selected at
                // that moment, it stays selected, and the list filters to empty with no chip
                // highlighted.
                CategoryChip("DIY", selectedPackId == DIY_FILTER, colors, fonts) {
                    selectedPackId = DIY_FILTER
                }
            }
            // One chip per pack, labeled with packageName, in the order the DAO emits the packs.
            for (pack in packs) {
                CategoryChip(pack.packageName, selectedPackId == pack.id, colors, fonts) {
                    selectedPackId = pack.id
                }
            }
        }

        // Only the reorder list reads display, so it follows the working copy; the grid always
        // reads items directly.
        if (reorderMode) {
            // 排序视图: 长按拖动换位, 结束后把新顺序写回数据库
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(end = 3.dp, bottom = 3.dp)
                    .pixelCard(colors.card, colors.border),
                state = listState,
            ) {
                // Keying by id makes Compose keep each row's state and gesture with its item as
                // the working copy reorders, not with its index.
                itemsIndexed(display, key = { _, item -> item.id }) { index, item ->
                    // 排序视图每行: 左拖把手 + 编号 + 综合标签 + 右删除
                    val isDragging = draggingId == item.id
                    // 56.dp is only the layout height; onDragMove reads the row's real pixel size
                    // from layoutInfo instead.
                    val rowHeight = 56.dp
                    // translationY moves only the drawing, so the dragged row floats under the
                    // finger while its layout slot stays where the working list puts it; zIndex 1
                    // draws it above its neighbors.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(rowHeight)
                            .zIndex(if (isDragging) 1f else 0f)
                            .graphicsLayer {
                                translationY = if (isDragging) dragOffset else 0f
                                // 放大浮层, 并轻微倾斜制造"拿起"的悬浮感
                                val scale = if (isDragging) 1.05f else 1f
                                scaleX = scale; scaleY = scale
                                rotationZ = if (isDragging) 1f else 0f
                                if (isDragging) {
                                    shadowElevation = 18f
                                    spotShadowColor = Color.Black
                                    ambientShadowColor = Color.Black
                                }
                            }
                            .background(if (isDragging) colors.accent else colors.card)
                            .border(2.dp, colors.border)
                            .padding(horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Only the handle carries the drag gesture, so a long press elsewhere on
                        // the row starts nothing, and the delete icon stays a plain tap.
                        Icon(
                            imageVector = Icons.Default.DragHandle,
                            contentDescription = null,
                            tint = if (isDragging) colors.accentText else colors.textDim,
                            modifier = Modifier
                                .size(22.dp)
                                .pointerInput(item.id) {
                                    // Dragging starts only after a long press. The start snapshots
                                    // latestItems into the working copy and zeroes the offset. End
                                    // and cancel both run onDragEnd, so a cancelled drag still
                                    // saves whatever order it had reached.
                                    detectDragGesturesAfterLongPress(
                                        onDragStart = {
                                            draggingId = item.id
                                            dragOffset = 0f
                                            workingOrder = latestItems
                                        },
                                        onDragEnd = { onDragEnd(scope, workingOrderState, draggingIdState, dragOffsetState, dao) },
                                        onDragCancel = { onDragEnd(scope, workingOrderState, draggingIdState, dragOffsetState, dao) },
                                        // 只处理以纵向为主的拖动
                                        onDrag = { _, p ->
                                            if (abs(p.y) > abs(p.x)) {
                                                // A move such as (3, -12) is applied because its
                                                // vertical part is larger, while (12, 3) is ignored
                                                // completely, including its offset.
                                                onDragMove(listState, dragOffsetState, workingOrderState, draggingIdState, p.y)
                                                // Each applied drag event also launches its own
                                                // coroutine that scrolls the list by the same
                                                // vertical amount.
                                                scope.launch { listState.scrollBy(p.y) }
                                            }
                                        },
                                    )
                                },
                        )
                        Spacer(Modifier.size(10.dp))
                        // The number follows the row's position in display, not dexNumber, so rows
                        // renumber live during a drag: index 0 shows #0001.
                        Text(
                            text = "#%04d".format(index + 1),
                            color = if (isDragging) colors.accentText else colors.textDim,
                            fontFamily = fonts.en,
                            fontSize = 14.sp,
                        )
                        Spacer(Modifier.size(12.dp))
                        // Text first, then tags and keywords without duplicates, on one line and
                        // cut off with an ellipsis.
                        Text(
                            text = combinedTagLine(item),
                            color = if (isDragging) colors.accentText else colors.text,
                            fontFamily = fonts.en,
                            fontSize = 14.sp,
                            // 标签可能很长, 占满剩余空间, 超出部分显示省略号
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // tagPalette must hold at least six colors. Tapping only sets
                        // confirmDelete; nothing is deleted until the dialog is confirmed.
                        Icon(
                            imageVector = Icons.Default.Delete,
                            contentDescription = null,
                            tint = colors.tagPalette[5],
                            modifier = Modifier
                                .size(22.dp)
                                .pixelClickable { confirmDelete = item },
                        )
                    }
                }
            }
        } else {
            // Two equal columns; tapping a card sets detailItem, which opens the detail sheet
            // below.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 0.dp, end = 3.dp, bottom = 3.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // 以 id 作为稳定 key
                items(items, key = { it.id }) { item ->
                    KaomojiCard(item = item, colors = colors, fonts = fonts) { detailItem = item }
                }
            }
        }
    }

    // 删除确认: 二次确认避免误删
    confirmDelete?.let { target ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = {
                Text("删除颜文字?", color = colors.text, fontFamily = fonts.cn)
            },
            text = {
                Text(
                    "${target.text ?: ""}\n此操作无法撤销, 确定要把它从图鉴中删除吗?",
                    color = colors.textDim,
                    fontFamily = fonts.cn,
                    fontSize = 13.sp,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = null
                        scope.launch(block = DeleteItemAction(dao, target))
                    },
                ) { Text("删除", color = colors.tagPalette[5], fontFamily = fonts.cn) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = null }) {
                    // Confirm clears confirmDelete first, which hides the dialog, and then runs
                    // DeleteItemAction as the coroutine body. Cancel and tapping outside only
                    // clear confirmDelete and leave the item in place.
                    Text("取消", color = colors.text, fontFamily = fonts.cn)
                }
            },
            containerColor = colors.bg,
        )
    }

    // liveItem is looked up again on every recomposition, so favorite or tag changes written
    // through the DAO show up in the open sheet. If the item is gone from allItems, the stale
    // selected copy is shown instead. Every callback acts on liveItem.
    detailItem?.let { selected ->
        // 用最新数据刷新所选实体, 找不到时沿用原实体
        val liveItem = allItems.firstOrNull { it.id == selected.id } ?: selected
        KaomojiDetailSheet(
            item = liveItem,
            colors = colors,
            fonts = fonts,
            onCopy = { scope.launch { dao.touch(liveItem) } },
            onToggleFavorite = { scope.launch(block = ToggleFavoriteAction(dao, liveItem)) },
            onTagsChanged = { newTags -> scope.launch(block = UpdateTagsAction(dao, liveItem, newTags)) },
            onDismiss = { detailItem = null },
        )
    }
}

// 松手: 把工作副本的新顺序写回数据库
internal fun onDragEnd(
    scope: CoroutineScope,
    workingList: MutableState<List<MojiItemEntity>?>,
    draggingIdState: MutableState<String?>,
    dragOffsetState: MutableState<Float>,
    dao: MeowDao,
) {
    // The working list is read before anything is cleared. Clearing draggingId and the offset ends
    // the lifted look at once, but the working copy itself is kept, so rows hold the new order
    // until the LaunchedEffect in DexScreen sees the list change.
    val workingOrder by workingList
    var draggingId by draggingIdState
    var dragOffset by dragOffsetState
    val finalList = workingOrder
    draggingId = null
    dragOffset = 0f
    if (finalList != null) {
        scope.launch {
            // The index becomes the new order value, counted within the list that was shown (one
            // pack, DIY, or all), and only rows whose order differs are written. Moving the third
            // of orders 0, 1, 2 to the top writes all three as 0, 1, 2; swapping the last two
            // writes only those two.
            finalList.forEachIndexed { index, item ->
                if (item.order != index) dao.updateItem(item.copy(order = index))
            }
        }
    }
}

// 拖动中: 累计位移, 超过行高 60% 就与相邻项换位
internal fun onDragMove(
    listState: LazyListState,
    dragOffsetState: MutableState<Float>,
    workingList: MutableState<List<MojiItemEntity>?>,
    draggingIdState: MutableState<String?>,
    delta: Float,
) {
    var workingOrder by workingList
    val draggingId by draggingIdState
    var dragOffset by dragOffsetState
    // The offset keeps accumulating even when the function returns early below, so the distance
    // dragged while no swap is possible still counts later.
    dragOffset += delta
    val list = workingOrder ?: return
    val fromIndex = list.indexOfFirst { it.id == draggingId }
    if (fromIndex < 0) return
    // This is the measured pixel height of the dragged row. If that row is not currently laid out,
    // for example when it is scrolled off screen, no swap happens on this event.
    val itemHeight = listState.layoutInfo.visibleItemsInfo
        .firstOrNull { it.key == draggingId }?.size ?: return
    // The threshold is 60% of the row height. With a 100 px row, an offset of 65 moves the row
    // down one place, while 55 does nothing. The first and last rows cannot move past the ends,
    // and each call makes at most one swap even if the offset spans several rows.
    val toIndex = when {
        dragOffset > itemHeight * 0.6f && fromIndex < list.lastIndex -> fromIndex + 1
        dragOffset < -itemHeight * 0.6f && fromIndex > 0 -> fromIndex - 1
        else -> return
    }
    // Removing and reinserting moves the dragged item by one slot into a fresh list, and writing
    // that list recomposes the rows. To continue the example, 65 - 100 = -35: the row is now drawn
    // 35 px above its new slot, the same screen spot as 65 px below the old one.
    workingOrder = list.toMutableList().apply { add(toIndex, removeAt(fromIndex)) }
    // 列表重排后手指仍在同一屏幕位置, 扣掉越过的格数让浮层视觉不跳
    dragOffset -= (toIndex - fromIndex) * itemHeight
}

/** 排序行的综合标签: 颜文字本身, 再接它的标签与关键词 */
internal fun combinedTagLine(item: MojiItemEntity): String =
    (listOfNotNull(item.text) + (item.tags + item.keywords).distinct()).joinToString("  ")

/**
 * This and the helpers below write or read the holder's value directly, so any composable that
 * reads that state recomposes.
 */
internal fun setDraggingId(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setDragOffset(state: MutableState<Float>, value: Float) {
    state.value = value
}

internal fun getDragOffset(state: MutableState<Float>) = state.value

internal fun setWorkingList(state: MutableState<List<MojiItemEntity>?>, value: List<MojiItemEntity>?) {
    state.value = value
}

internal fun setConfirmDelete(state: MutableState<MojiItemEntity?>, value: MojiItemEntity?) {
    state.value = value
}

internal fun setDetail(state: MutableState<MojiItemEntity?>, value: MojiItemEntity?) {
    state.value = value
}

/**
 * Draws one filter chip: a pixel card that switches to the accent background and accentText when
 * selected and calls onClick on tap; the caller decides what being selected means.
 */
@Composable
fun CategoryChip(
    label: String,
    selected: Boolean,
    colors: PixelColors,
    fonts: PixelFonts,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .pixelCard(if (selected) colors.accent else colors.card, colors.border)
            .pixelClickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (selected) colors.accentText else colors.text, fontFamily = fonts.cn, fontSize = 14.sp)
    }
}
