/*
 * Holds one full color scheme for the UI; the shared tag colors are a list inside it.
 */
package ink.lss.meow.ui

import androidx.compose.ui.graphics.Color

data class PixelColors(
    val bg: Color,
    val card: Color,
    val card2: Color,
    val border: Color,
    val text: Color,
    val textDim: Color,
    val accent: Color,
    val accentText: Color,
    val starYellow: Color,
    val grass: Color,
    val sky: Color,
    val tagPalette: List<Color>,
)
