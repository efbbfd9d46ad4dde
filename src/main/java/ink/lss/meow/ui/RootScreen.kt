/*
 * Shows either a full-screen search view or a tabbed layout made of a content area for the current
 * destination and a bottom navigation row built from Dest.entries. Both choices live in remembered
 * state: DexScreen's onOpenSearch sets showSearch, and SearchScreen's onBack or the system back
 * gesture clears it. Tapping a tab replaces currentDest, and that tab's icon is drawn on a filled
 * pixel card.
 */
package ink.lss.meow.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.lss.meow.data.MeowDao

@Composable
fun RootScreen(dao: MeowDao) {
    val c = pixelColors()
    val f = rememberPixelFonts()
    var currentDest by remember { mutableStateOf(Dest.Dex) }
    var showSearch by remember { mutableStateOf(false) }

    // The early return skips the tabbed layout but keeps currentDest, so closing search brings
    // back the same tab. BackHandler is registered only in this branch, so system back closes
    // search here and is not intercepted elsewhere.
    if (showSearch) {
        BackHandler { showSearch = false }
        Box(Modifier.fillMaxSize().background(c.bg).statusBarsPadding()) {
            SearchScreen(dao, onBack = { showSearch = false })
        }
        return
    }

    Column(Modifier.fillMaxSize().background(c.bg).statusBarsPadding()) {
        // Weight 1f gives the screen content all the height the navigation row leaves over.
        Box(Modifier.weight(1f)) {
            when (currentDest) {
                Dest.Dex -> DexScreen(dao, onOpenSearch = { showSearch = true })
                Dest.Diy -> DiyScreen(dao)
                Dest.Favorites -> FavoritesScreen(dao)
                Dest.Settings -> SettingsScreen(dao)
            }
        }
        // 底部导航 像素块 + 8bit 小字号 + 像素图标
        Row(
            Modifier.fillMaxWidth()
                .background(c.card)
                .topBorder(c.border)
                .padding(start = 8.dp, top = 10.dp, end = 8.dp, bottom = 6.dp)
                .navigationBarsPadding(),
            verticalAlignment = Alignment.Top,
        ) {
            // Tabs follow the enum's declaration order, and each takes an equal share of the
            // width. A new Dest entry adds a tab here but also needs a branch in the when above.
            Dest.entries.forEach { d ->
                val selected = d == currentDest
                Column(
                    modifier = Modifier.weight(1f)
                        .pixelClickable { currentDest = d },
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Unselected icons keep the same 44 by 32 box so the labels stay aligned
                    // whatever is selected.
                    var iconBase = Modifier.size(44.dp, 32.dp)
                    if (selected) iconBase = iconBase.pixelCard(fill = c.accent, border = c.border, shadow = false)
                    Box(iconBase, contentAlignment = Alignment.Center) {
                        Icon(d.icon, null, Modifier.size(19.dp),
                            tint = if (selected) c.accentText else c.textDim)
                    }
                    Text(d.label, color = if (selected) c.text else c.textDim, fontSize = 11.sp, fontFamily = f.cn)
                }
            }
        }
    }
}

/**
 * Paints a 2 dp strip across the top of the row over its background. The strip is drawn at the
 * row's outer edge because the padding is applied after this modifier.
 */
private fun Modifier.topBorder(color: Color): Modifier =
    this.then(Modifier.drawBehind { drawRect(color, size = Size(size.width, 2.dp.toPx())) })
