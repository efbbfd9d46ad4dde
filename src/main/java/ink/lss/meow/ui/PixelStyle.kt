/*
 * Supplies two fixed color schemes, the pixel font set and drawing modifiers. pixelColors first
 * initializes AppearanceStore with the current context, then returns PixelDark or PixelLight from
 * its mode; SYSTEM follows the device dark setting. pixelCard paints behind its content as stacked
 * native round-rect fills: an optional offset shadow, a full-size border, then an inset fill.
 */
package ink.lss.meow.ui

import android.graphics.Paint

import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Both schemes share this list, so tag colors stay the same in light and dark mode.
 */
private val TagColors = listOf(
    Color(0xFF4ECDC4),
    Color(0xFFF38BBA),
    Color(0xFF7BC96F),
    Color(0xFFFFC93C),
    Color(0xFFCBB7F0),
    Color(0xFFFF6B6B),
)

val PixelLight = PixelColors(
    bg = Color(0xFFF3F0E7),
    card = Color(0xFFFFFFFF),
    card2 = Color(0xFFE8E3D5),
    border = Color(0xFF1A1A2E),
    text = Color(0xFF1A1A2E),
    textDim = Color(0xFF6E6E82),
    accent = Color(0xFFE59400),
    accentText = Color(0xFFFFFFFF),
    starYellow = Color(0xFFFFC93C),
    grass = Color(0xFF93D06F),
    sky = Color(0xFFA8D8F0),
    tagPalette = TagColors,
)

val PixelDark = PixelColors(
    bg = Color(0xFF2C2C40),
    card = Color(0xFF21212F),
    card2 = Color(0xFF2A2A3C),
    border = Color(0xFF46466E),
    text = Color(0xFFECECF4),
    textDim = Color(0xFF9A9AB0),
    accent = Color(0xFFFFD23F),
    accentText = Color(0xFF1A1A2E),
    starYellow = Color(0xFFFFC93C),
    grass = Color(0xFF3A5A3A),
    sky = Color(0xFF2E4A66),
    tagPalette = TagColors,
)

/** Theme picked by [AppearanceStore] (SYSTEM reads isSystemInDarkTheme). */
@Composable
fun pixelColors(): PixelColors {
    AppearanceStore.init(LocalContext.current)
    val dark = when (AppearanceStore.mode) {
        AppearanceMode.DARK -> true
        AppearanceMode.LIGHT -> false
        AppearanceMode.SYSTEM -> isSystemInDarkTheme()
    }
    return if (dark) PixelDark else PixelLight
}

@Composable
fun rememberPixelFonts(): PixelFonts {
    val ctx = LocalContext.current
    // remember has no keys, so the fonts load once per composition position, and a later context
    // change does not reload them.
    return remember { PixelFonts(ctx) }
}

/** Clickable with no press indication. */
fun Modifier.pixelClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    this.clickable(
        interactionSource = null,
        indication = null,
        enabled = enabled,
        onClick = onClick,
    )

/**
 * Card with a 2dp border and an offset hard shadow, drawn with non-anti-aliased
 * native fills so the edges stay crisp.
 */
fun Modifier.pixelCard(
    fill: Color,
    border: Color,
    shadow: Boolean = true,
    shadowColor: Color = border,
): Modifier = drawBehind {
    // The inner fill's radius is cr - bw, floored at 0, so a border wider than the corner radius
    // cannot give a negative radius.
    val cr = 4.dp.toPx()
    val bw = 2.dp.toPx()
    // The shadow shifts right and down by 3dp and is drawn past the modifier's bounds. Without a
    // shadow, off is 0 and the shadow block is skipped.
    val off = if (shadow) 3.dp.toPx() else 0f
    val p = drawContext.canvas.nativeCanvas
    if (shadow) {
        p.drawRoundRect(off, off, size.width + off, size.height + off, cr, cr, Paint().apply {
            isAntiAlias = false
            color = shadowColor.toArgb()
            style = Paint.Style.FILL
        })
    }
    // The border is a full-size fill, and the inset fill drawn next covers all but a bw-wide rim.
    // For example, a 100px-wide card with bw of 4px gets its fill from x 4 to 96.
    p.drawRoundRect(0f, 0f, size.width, size.height, cr, cr, Paint().apply {
        isAntiAlias = false
        color = border.toArgb()
        style = Paint.Style.FILL
    })
    p.drawRoundRect(bw, bw, size.width - bw, size.height - bw,
        (cr - bw).coerceAtLeast(0f), (cr - bw).coerceAtLeast(0f),
        Paint().apply {
            isAntiAlias = false
            color = fill.toArgb()
            style = Paint.Style.FILL
        })
}
