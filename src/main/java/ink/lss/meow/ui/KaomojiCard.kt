/*
 * Draws one fixed-height grid tile for a kaomoji: a small zero-padded dex number above the text on
 * a clickable pixel card. For favourites, a star badge is stacked in the outer Box on top of the
 * card's corner. It keeps no state of its own; the item, colours, fonts and click handler all come
 * from the caller.
 */
package ink.lss.meow.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.lss.meow.data.MojiItemEntity

/** 图鉴 / 搜索 / 收藏共用的网格卡片: 编号 + 颜文字, 收藏的带星标; 点击打开详情。 */
@Composable
fun KaomojiCard(item: MojiItemEntity, colors: PixelColors, fonts: PixelFonts, onClick: () -> Unit) {
    // The fixed 84dp height gives every tile in a grid row the same size, whatever its text.
    Box(Modifier.fillMaxWidth().height(84.dp)) {
        Column(
            Modifier.fillMaxSize().pixelCard(colors.card, colors.border).pixelClickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            // Pads to at least three digits: 7 becomes No.007, and 1234 stays No.1234.
            Text("No.%03d".format(item.dexNumber), color = colors.textDim, fontSize = 8.sp, fontFamily = fonts.en)
            // A null text shows as empty. Long kaomoji are cut to one line with an ellipsis
            // instead of growing the tile.
            Text(
                item.text ?: "", color = colors.text, fontSize = 18.sp, fontFamily = fonts.kaomoji,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 10.dp),
            )
        }
        // Drawn after the Column, so the badge sits on top of the card. The offset of 2dp right
        // and 5dp up pushes it partly past the top-end corner.
        if (item.isFavorite) {
            Box(
                Modifier.align(Alignment.TopEnd).offset(x = 2.dp, y = (-5).dp).size(18.dp)
                    .pixelCard(colors.starYellow, colors.border, false),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Star, contentDescription = "已收藏", modifier = Modifier.size(10.dp), tint = colors.border)
            }
        }
    }
}
