package app.welbeno.android.ui

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import app.welbeno.android.net.DeckTheme
import app.welbeno.android.net.ThemeAppearance
import kotlin.math.max

/**
 * Live accent/theme-colour computation:
 *
 * * `timeSinceReferenceDate` = `currentTimeMillis/1000 - REFERENCE_EPOCH`
 *   (reference date 2001-01-01 == Unix 978307200).
 * * `phase` = `t mod period / period`, period `max(2, cycleSeconds)`.
 * * the RGB-cycle hue is `hsb(phase, 0.82, 1.0)`.
 * * the "constant" accent parses `#RRGGBB` / `#RRGGBBAA`, falling back to 50% grey.
 */
object ThemeColor {

    /** Brightness of the RGB-cycled accent. */
    const val CYCLE_BRIGHTNESS = 1.0f

    /** Saturation of the RGB-cycled accent. */
    const val CYCLE_SATURATION = 0.82f

    /** Seconds between the Unix epoch (1970) and the reference date (2001-01-01). */
    const val REFERENCE_EPOCH_SECONDS = 978_307_200.0

    /** Seconds since the 2001-01-01 reference date for [nowMillis]. */
    fun timeIntervalSinceReferenceDate(nowMillis: Long = System.currentTimeMillis()): Double =
        nowMillis / 1000.0 - REFERENCE_EPOCH_SECONDS

    /**
     * Parse a `#RRGGBB` / `#RRGGBBAA` / `RRGGBB` string into a [Color].
     * Returns 50 % grey on malformed input.
     */
    fun colorFromHex(hexString: String): Color {
        // Surrounding whitespace is ignored, and a single leading '#' is optional.
        var s = hexString.trim()
        if (s.startsWith("#")) s = s.substring(1)
        // The whole string is parsed before the length check, so any non-hex character gives grey,
        // as does a value too long to fit a Long.
        val value = s.toLongOrNull(16) ?: return Color(0.5f, 0.5f, 0.5f, 1f)

        // The length is counted after '#' is removed. For example, "#4F8DFF" has 6 digits, so red
        // is 0x4F/255, about 0.31.
        return when (s.length) {
            6 -> Color(
                ((value shr 16) and 0xFF) / 255f,
                ((value shr 8) and 0xFF) / 255f,
                (value and 0xFF) / 255f,
                1f,
            )
            // Eight digits are read as RRGGBBAA with alpha last, unlike Compose's ARGB Long order.
            8 -> Color(
                ((value shr 24) and 0xFF) / 255f,
                ((value shr 16) and 0xFF) / 255f,
                ((value shr 8) and 0xFF) / 255f,
                (value and 0xFF) / 255f,
            )
            else -> Color(0.5f, 0.5f, 0.5f, 1f)
        }
    }

    /**
     * Cycle phase for [nowMillis]: `0..1` that advances one full deterministic loop per
     * [cycleSeconds] (at least 2 s).
     */
    fun phase(nowMillis: Long, cycleSeconds: Double): Double {
        // The 2-second floor keeps the divisor positive, so zero or negative cycleSeconds cannot
        // divide by zero.
        val period = max(2.0, cycleSeconds)
        val t = timeIntervalSinceReferenceDate(nowMillis)
        // mod, not rem, keeps the result in 0 until period even for times before 2001. With period
        // 10 and t 25, the phase is 0.5.
        val within = t.mod(period)
        return within / period
    }

    /**
     * HSB (HSV) → opaque [Color]; the hue wraps into `0..1`.
     */
    fun hsb(hue: Float, saturation: Float, brightness: Float): Color {
        // The double rem wraps any hue into 0..1. For example, -0.25 becomes 0.75 and 1.0 becomes
        // 0.
        val h = (hue.rem(1f) + 1f).rem(1f)
        // The % 6 catches h*6 rounding up to 6 when h is just below 1.
        val i = (h * 6f).toInt() % 6
        val f = h * 6f - (h * 6f).toInt()
        val p = brightness * (1f - saturation)
        val q = brightness * (1f - f * saturation)
        val t = brightness * (1f - (1f - f) * saturation)
        val (r, g, b) = when (i) {
            0 -> Triple(brightness, t, p)
            1 -> Triple(q, brightness, p)
            2 -> Triple(p, brightness, t)
            3 -> Triple(p, q, brightness)
            4 -> Triple(t, p, brightness)
            else -> Triple(brightness, p, q)
        }
        return Color(r, g, b, 1f)
    }
}

/** The live accent colour for the deck; defaults to `#4F8DFF`. */
val LocalThemeAccent = compositionLocalOf { ThemeColor.colorFromHex("#4F8DFF") }

/** Whether surfaces are tinted from the live theme accent; defaults to `true`. */
val LocalThemeTintKeys = compositionLocalOf { true }

/** Convenience: the live accent colour for this theme at [nowMillis]. */
fun DeckTheme.accentColor(nowMillis: Long = System.currentTimeMillis()): Color =
    if (rgbCycle) {
        val p = ThemeColor.phase(nowMillis, cycleSeconds)
        ThemeColor.hsb(p.toFloat(), ThemeColor.CYCLE_SATURATION, ThemeColor.CYCLE_BRIGHTNESS)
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
