/*
 * Defines the four navigation destinations, each pairing a label with a Material icon, in
 * declaration order.
 */
package ink.lss.meow.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class Dest(val label: String, val icon: ImageVector) {
    /**
     * Uses the auto-mirrored book icon, so it flips in right-to-left layouts.
     */
    Dex("图鉴", Icons.AutoMirrored.Filled.MenuBook),
    Diy("DIY", Icons.Default.AutoFixHigh),
    Favorites("收藏", Icons.Default.Favorite),
    Settings("设置", Icons.Default.Settings),
}
