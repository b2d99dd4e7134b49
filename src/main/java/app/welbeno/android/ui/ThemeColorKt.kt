@file:JvmName("ThemeColorKt")

package app.welbeno.android.ui

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import app.welbeno.android.net.DeckTheme
import app.welbeno.android.net.ThemeAppearance

/** The live accent colour for the deck; defaults to `#4F8DFF`. */
val LocalThemeAccent = compositionLocalOf { ThemeColor.colorFromHex("#4F8DFF") }

/** Whether surfaces are tinted from the live theme accent; defaults to `true`. */
val LocalThemeTintKeys = compositionLocalOf { true }

/** Convenience: the live accent colour for this theme at [nowMillis]. */
fun DeckTheme.accentColor(nowMillis: Long = System.currentTimeMillis()): Color =
    if (rgbCycle) {
        val p = ThemeColor.phase(nowMillis, cycleSeconds)
        // These match ThemeColor's private CYCLE_SATURATION and CYCLE_BRIGHTNESS, so change both
        // together.
        ThemeColor.hsb(p.toFloat(), 0.82f, 1.0f)
    } else {
        // A malformed accentHex shows 50% grey instead of failing.
        ThemeColor.colorFromHex(accentHex)
    }

/** Map the hub's desktop appearance to the app's forced dark flag (`null` = follow system). */
fun DeckTheme.forcedDark(): Boolean? = when (appearance) {
    ThemeAppearance.SYSTEM -> null
    ThemeAppearance.DARK -> true
    ThemeAppearance.LIGHT -> false
}

/** The ARGB of [DeckTheme.accentHex]. */
val DeckTheme.accent: Int get() = ThemeColor.colorFromHex(accentHex).toArgb()

/** The ARGB background of the scheme this theme forces (dark unless it forces light). */
val DeckTheme.background: Int
    get() = (if (forcedDark() == false) LightColors else DarkColors).background.toArgb()

/** The appearance's display name. */
val DeckTheme.name: String get() = appearance.title
