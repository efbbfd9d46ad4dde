/*
 * Renders a fixed-height kaomoji keyboard panel with a scrollable tab strip, a grid of cells for
 * the chosen tab, and a bottom bar with collapse, backspace and send buttons. KeyboardScreen
 * observes packs, recent items and favorites from MeowDao as Compose state, keeps the selected
 * KbTab locally, and picks the list to show from that selection. buildRows packs the items into
 * rows of three slots, and slotCount gives each item one to three slots by its text length. Every
 * user action goes out through the callbacks, and this code only reads from the DAO.
 */
package ink.lss.meow.keyboard

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ink.lss.meow.data.MeowDao
import ink.lss.meow.data.MojiItemEntity
import ink.lss.meow.ui.PixelColors
import ink.lss.meow.ui.PixelFonts
import ink.lss.meow.ui.pixelCard
import ink.lss.meow.ui.pixelClickable
import ink.lss.meow.ui.pixelColors
import ink.lss.meow.ui.rememberPixelFonts

import kotlinx.coroutines.flow.flowOf

@Composable
fun KeyboardScreen(
    dao: MeowDao,
    onInsert: (MojiItemEntity) -> Unit,
    onDelete: () -> Unit,
    onCollapse: () -> Unit,
    onSend: () -> Unit,
) {
    val colors = pixelColors()
    val fonts = rememberPixelFonts()
    // Starts empty, so until packs load the strip shows only the Recent and Favorite tabs.
    val packs by dao.observePacks().collectAsState(initial = emptyList())
    // Null until the flow first emits, so a list not yet loaded is not taken for an empty one.
    val recent by dao.observeRecent(60).collectAsState(initial = null)
    val favorites by dao.observeFavorites().collectAsState(initial = emptyList())
    // Recomputed only when the packs list changes. Its order sets the order of the pack tabs and
    // decides which pack the auto-switch below picks.
    val enabledPacks = remember(packs) { packs.filter { it.isEnabled } }
    // The selection lives only in this composition, so it goes back to Recent whenever the screen
    // leaves composition and comes back.
    var selected by remember { mutableStateOf<KbTab>(KbTab.Recent) }
    // 默认落在 Recent；Recent 真的空了而且有可用的表情包，自动切到第一个
    LaunchedEffect(recent?.isEmpty(), enabledPacks) {
        // The effect is keyed on the emptiness flag rather than the list, so new recent items
        // don't restart it. It fires only while Recent is selected and recent has loaded as empty.
        // A null list gives null, not true, and a tab the user picked is never overridden.
        // Example: recent emits [] and enabledPacks is [A, B], so selected becomes the Pack tab
        // for A.
        if (selected is KbTab.Recent && recent?.isEmpty() == true && enabledPacks.isNotEmpty()) {
            selected = enabledPacks.first().let { KbTab.Pack(it.id, it.packageName) }
        }
    }
    // The flow is rebuilt only when selected changes, so each pack tab queries its own items.
    // Recent and Favorite get a one-shot empty flow, and packItems goes unused for them.
    val packItems by remember(selected) {
        (selected as? KbTab.Pack)?.let { dao.observeItemsForPack(it.id) } ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    // For Recent, a list that has not loaded yet maps to empty, so the empty-state message shows
    // until the first emission.
    val shown = when (selected) {
        KbTab.Recent -> recent.orEmpty()
        KbTab.Favorite -> favorites
        is KbTab.Pack -> packItems
    }
    // The panel is fixed at 300dp high. The tab strip and bottom bar take their natural height,
    // and the content area gets the rest through weight(1f).
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(300.dp)
            .background(colors.card2)
            .padding(top = 10.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp)
                .horizontalScroll(rememberScrollState())
                .padding(end = 3.dp, bottom = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Recent and Favorite always come first and are drawn with icons. Pack tabs pass a
            // null icon, which tabButton relies on to show the pack's name instead.
            tabButton(KbTab.Recent, selected, colors, fonts.cn, Icons.Default.History) { selected = it }
            tabButton(KbTab.Favorite, selected, colors, fonts.cn, Icons.Default.Star) { selected = it }
            enabledPacks.forEach { pack ->
                tabButton(KbTab.Pack(pack.id, pack.packageName), selected, colors, fonts.cn, null) { selected = it }
            }
        }
        // The message below depends on the tab, so an empty pack reads differently from an empty
        // Recent or Favorite list.
        if (shown.isEmpty()) {
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("(´･ω･`)", color = colors.textDim, fontSize = 26.sp, fontFamily = fonts.kaomoji)
                Text(
                    text = when (selected) {
                        KbTab.Recent -> "点过的颜文字会出现在这里"
                        KbTab.Favorite -> "收藏的颜文字会出现在这里"
                        is KbTab.Pack -> "这个表情包还是空的"
                    },
                    color = colors.textDim, fontSize = 12.sp, fontFamily = fonts.cn
                )
            }
        } else {
            // Rebuilt only when the shown list instance changes, not on every recomposition.
            val rows = remember(shown) { buildRows(shown) }
            LazyColumn(
                modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
                contentPadding = PaddingValues(bottom = 3.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Rows are addressed by index, with no stable keys.
                items(rows.size) { rowIndex ->
                    val row = rows[rowIndex]
                    Row(
                        modifier = Modifier.padding(end = 3.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Sum of the spans in this row, which buildRows keeps between 1 and 3.
                        var consumed = 0
                        row.forEach { (item, span) ->
                            KaomojiCell(
                                entity = item,
                                colors = colors,
                                fonts = fonts,
                                modifier = Modifier.weight(span.toFloat()),
                                onClick = { onInsert(item) }
                            )
                            consumed += span
                        }
                        // Each cell is weighted by its span and the spacer takes the unused slots,
                        // so a slot gets the same share of the width on every row. For example, a
                        // row holding only a span-2 item gets a spacer of weight 1 instead of
                        // stretching the item across the full width.
                        if (consumed < 3) Spacer(Modifier.weight((3 - consumed).toFloat()))
                    }
                }
            }
        }
        // Collapse and backspace sit at the start, and the weighted spacer pushes the send button
        // to the end.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PixelIconButton(Icons.Default.KeyboardArrowDown, colors.card, colors.text, colors, onCollapse)
            PixelIconButton(Icons.AutoMirrored.Filled.Backspace, colors.card, colors.text, colors, onDelete)
            Spacer(Modifier.weight(1f))
            Row(
                modifier = Modifier
                    .height(46.dp)
                    .pixelCard(colors.accent, colors.border)
                    .pixelClickable(onClick = onSend)
                    .padding(horizontal = 22.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.Send,
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = colors.accentText
                )
                Text("发送", color = colors.accentText, fontSize = 14.sp, fontFamily = fonts.cn)
            }
        }
    }
}

@Composable
private fun tabButton(
    tab: KbTab,
    selected: KbTab,
    colors: PixelColors,
    cn: FontFamily,
    icon: ImageVector?,
    onSelect: (KbTab) -> Unit
) {
    // Selection is matched with ==, and pack tabs are built anew on each recomposition.
    // Highlighting a pack therefore relies on KbTab.Pack equality comparing its fields.
    val isSelected = tab == selected
    Row(
        modifier = Modifier
            .height(40.dp)
            .pixelCard(if (isSelected) colors.accent else colors.card, colors.border)
            .pixelClickable { onSelect(tab) }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = if (isSelected) colors.accentText else colors.text
            )
        } else {
            // Precondition: a null icon is passed only for pack tabs. Any other KbTab reaching
            // this cast would throw a ClassCastException.
            val pack = tab as KbTab.Pack
            Text(
                text = pack.name,
                color = if (isSelected) colors.accentText else colors.text,
                fontSize = 14.sp,
                fontFamily = cn
            )
        }
    }
}

@Composable
private fun PixelIconButton(
    icon: ImageVector,
    background: Color,
    tint: Color,
    colors: PixelColors,
    onClick: () -> Unit
) {
    // A square 46dp button, matching the 46dp height of the send button in the same bar.
    Box(
        modifier = Modifier
            .size(46.dp)
            .pixelCard(background, colors.border)
            .pixelClickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
    }
}

@Composable
private fun KaomojiCell(
    entity: MojiItemEntity,
    colors: PixelColors,
    fonts: PixelFonts,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The outer box holds the card and lets the star badge overlap its top-end corner.
    Box(modifier = modifier.height(52.dp), contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pixelCard(colors.card, colors.border)
                .pixelClickable(onClick = onClick)
                .padding(horizontal = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            // A null text shows an empty cell. Long text is cut to one line with an ellipsis
            // rather than wrapping.
            Text(
                text = entity.text ?: "",
                color = colors.text,
                fontSize = 15.sp,
                fontFamily = fonts.kaomoji,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        if (entity.isFavorite) {
            // Shifted 2dp right and 5dp up, so the badge sits partly outside the cell's corner.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 2.dp, y = (-5).dp)
                    .size(16.dp)
                    .pixelCard(colors.starYellow, colors.border, false),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.Star,
                    contentDescription = null,
                    modifier = Modifier.size(9.dp),
                    tint = colors.border
                )
            }
        }
    }
}

/**
 * Maps text length, as String.length, to how many of a row's three slots the item takes. The
 * thresholds are strict: up to 8 gives 1, 9 to 15 gives 2, and 16 or more gives 3. A null text
 * counts as length 0 and takes one slot.
 */
private fun slotCount(entity: MojiItemEntity): Int {
    val length = entity.text?.length ?: 0
    return when {
        length > 15 -> 3
        length > 8 -> 2
        else -> 1
    }
}

/** 把条目装箱成若干「3 格行」：短颜文字三个一排，中等长度的占两格、最长的独占一排 */
private fun buildRows(items: List<MojiItemEntity>): List<List<Pair<MojiItemEntity, Int>>> {
    val rows = mutableListOf<List<Pair<MojiItemEntity, Int>>>()
    var row = mutableListOf<Pair<MojiItemEntity, Int>>()
    // Free slots left in the row being filled.
    var remaining = 3
    items.forEach { item ->
        val span = slotCount(item)
        // Items keep their input order. One that doesn't fit closes the current row with its gap
        // left open and starts a new row. Example spans [2, 2]: the first leaves 1 slot free and
        // the second needs 2, so the rows are [2] and [2], each padded later by a spacer.
        if (span > remaining) {
            if (row.isNotEmpty()) rows.add(row)
            row = mutableListOf(item to span)
            remaining = 3 - span
        } else {
            row.add(item to span)
            remaining -= span
        }
        // A row that fills exactly is closed at once. Tracing spans [1, 2, 2, 1, 3] gives the rows
        // [1, 2], [2, 1] and [3].
        if (remaining == 0) {
            rows.add(row)
            row = mutableListOf()
            remaining = 3
        }
    }
    // Flushes the last partly filled row. An empty input gives no rows, and the caller shows the
    // empty-state message instead.
    if (row.isNotEmpty()) rows.add(row)
    return rows
}
