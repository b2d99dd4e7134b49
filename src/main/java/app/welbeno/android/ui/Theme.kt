/*
 * Supplies the app's light and dark Material colour schemes and a fixed colour for each key tint.
 * resolveDarkTheme turns an optional forced flag plus the local appearance setting into one dark
 * flag, which WelbenoTheme then uses to pick the scheme and the system-bar icon colours for its
 * content.
 */
package app.welbeno.android.ui

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import app.welbeno.android.data.AppearanceMode
import app.welbeno.android.net.KeyTint

internal val DarkColors = darkColorScheme(
    primary = Color(0xFF0A84FF),
    background = Color(0xFF101216),
    surface = Color(0xFF181B20),
    surfaceVariant = Color(0xFF22262C),
    onSurfaceVariant = Color(0xFFB9BEC6),
)

/**
 * Only three roles are overridden; every other role keeps lightColorScheme's defaults.
 */
internal val LightColors = lightColorScheme(
    primary = Color(0xFF0066CC),
    background = Color(0xFFF2F3F5),
    surface = Color.White,
)

/** The colour for this key tint. */
val KeyTint.color: Color
    get() = when (this) {
        KeyTint.GRAPHITE -> Color(0xFF292929)
        KeyTint.BLUE -> Color(0xFF0A84FF)
        KeyTint.PURPLE -> Color(0xFFBF5AF2)
        KeyTint.TEAL -> Color(0xFF40C8E0)
        KeyTint.GREEN -> Color(0xFF30D158)
        KeyTint.ORANGE -> Color(0xFFFF9F0A)
        KeyTint.PINK -> Color(0xFFFF375F)
        KeyTint.RED -> Color(0xFFFF453A)
    }

/** Resolve system / forced-dark / forced-light into the effective dark flag. */
@Composable
fun resolveDarkTheme(forcedDark: Boolean?, local: AppearanceMode): Boolean = when {
    // A non-null forced flag wins outright, e.g. forcedDark = false with local DARK yields false.
    forcedDark != null -> forcedDark
    local == AppearanceMode.SYSTEM -> isSystemInDarkTheme()
    local == AppearanceMode.DARK -> true
    else -> false
}

@Composable
fun WelbenoTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // Drive the system-bar icon colours off the effective theme so they stay legible
    // when the app's light/dark appearance differs from the system one.
    val view = LocalView.current
    if (!view.isInEditMode) {
        SideEffect {
            // If the context is not an Activity, there is no window to adjust, so the effect does
            // nothing.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            WindowCompat.getInsetsController(window, view).apply {
                // A light bar appearance draws dark icons, so the flag is inverted: a dark theme
                // gets light icons.
                isAppearanceLightStatusBars = !darkTheme
                isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
