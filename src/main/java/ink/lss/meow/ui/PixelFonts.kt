package ink.lss.meow.ui

import android.content.Context

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

/** Pixel font families loaded from assets.
 *  [cn]: DotGothic16, [en]: PressStart2P, [kaomoji]: Noto Sans JP. */
class PixelFonts(context: Context) {
    /**
     * Each font is loaded from the APK assets when the object is built, so a missing file fails
     * right there.
     */
    val cn = FontFamily(Font("fonts/DotGothic16-Regular.ttf", context.assets))
    val en = FontFamily(Font("fonts/PressStart2P-Regular.ttf", context.assets))
    val kaomoji = FontFamily(Font("fonts/NotoSansJP-Regular.ttf", context.assets))
}
