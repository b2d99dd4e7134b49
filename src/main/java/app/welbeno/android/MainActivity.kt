/*
 * Starts the connection and hosts the Compose root, which shows a connect screen until a profile
 * exists and a deck screen after. The profile's theme, or the default one, sets dark mode, an
 * accent color and tint keys for every screen below. The accent is recomputed from a clock while
 * RGB cycling is on. A small string back stack layers connections or settings over the base
 * screen, and the back gesture pops it only while it holds entries.
 */
package app.welbeno.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.welbeno.android.data.AppSettings
import app.welbeno.android.net.ConnectionManager
import app.welbeno.android.net.DeckTheme
import app.welbeno.android.ui.ConnectScreen
import app.welbeno.android.ui.ConnectionsScreen
import app.welbeno.android.ui.DeckScreen
import app.welbeno.android.ui.WelbenoTheme
import app.welbeno.android.ui.Faceplate
import app.welbeno.android.ui.SettingsScreen
import app.welbeno.android.ui.accentColor
import app.welbeno.android.ui.forcedDark
import app.welbeno.android.ui.LocalThemeAccent
import app.welbeno.android.ui.LocalThemeTintKeys
import app.welbeno.android.ui.resolveDarkTheme

/** The launcher activity: starts discovery and shows [WelbenoRoot]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Haptics, settings and the started connection are ready before setContent, so the first
        // composition reads a connection that is already running.
        Haptics.init(this)
        val settings = AppSettings.get(this)
        val connection = ConnectionManager.get(this)
        connection.start()
        setContent { WelbenoRoot(connection, settings) }
    }
}

@Composable
fun WelbenoRoot(connection: ConnectionManager, settings: AppSettings) {
    val profile by connection.profile.collectAsState()
    // An empty stack means only the base screen is shown; each entry is a Screens constant.
    val backStack = remember { mutableStateListOf<String>() }   // "connections" | "settings"

    val theme = profile?.theme ?: DeckTheme.DEFAULT

    // RGB-cycle clock, ticking at most every 50 ms while cycling.
    var nowMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on rgbCycle, so the loop is cancelled and relaunched when cycling toggles. When
    // cycling is off, the clock is set once and the accent holds still.
    LaunchedEffect(theme.rgbCycle) {
        if (theme.rgbCycle) {
            var last = 0L
            // Frame times of 1000, 1016, 1033 and 1050 update the clock at 1000 and 1050 only,
            // which limits recomposition to about 20 per second.
            while (true) withFrameMillis { frame ->
                if (frame - last >= 50L) { last = frame; nowMillis = System.currentTimeMillis() }
            }
        } else nowMillis = System.currentTimeMillis()
    }
    // Reading nowMillis here makes the accent recompute on each clock tick.
    val accent = theme.accentColor(nowMillis)

    WelbenoTheme(darkTheme = resolveDarkTheme(theme.forcedDark(), settings.appearance)) {
        CompositionLocalProvider(
            LocalThemeAccent provides accent,
            LocalThemeTintKeys provides theme.tintKeys
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Theme faceplate behind every screen: decks, connect, connections
                // and settings all sit on it.
                Faceplate(style = settings.faceplate, accent = accent)
                // Force white content color for the deck and connect screens
                // regardless of the app theme.
                CompositionLocalProvider(LocalContentColor provides Color.White) {
                    // A null profile means there is nothing to show yet, so the connect screen is
                    // shown.
                    when (val c = profile) {
                        null -> ConnectScreen(connection)
                        else -> DeckScreen(
                            connection = connection,
                            settings = settings,
                            profile = c,
                            onOpenConnections = { backStack.add(Screens.CONNECTIONS) },
                            onOpenSettings = { backStack.add(Screens.SETTINGS) }
                        )
                    }
                }
                // The overlay is composed after the base inside the Box, so it draws on top. Only
                // the topmost entry is composed.
                when (backStack.lastOrNull()) {
                    // Pops one entry, so settings, then connections, then back returns to
                    // settings.
                    Screens.CONNECTIONS -> ConnectionsScreen(connection, onBack = { backStack.removeAt(backStack.lastIndex) })
                    // onDone clears the whole stack and returns straight to the base screen.
                    Screens.SETTINGS -> SettingsScreen(
                        connection, settings,
                        onManageConnections = { backStack.add(Screens.CONNECTIONS) },
                        onDone = { backStack.clear() }
                    )
                    else -> Unit
                }
                // When the stack is empty, this handler is disabled, so back falls through to the
                // default handling.
                BackHandler(enabled = backStack.isNotEmpty()) { backStack.removeAt(backStack.lastIndex) }
            }
        }
    }
}
