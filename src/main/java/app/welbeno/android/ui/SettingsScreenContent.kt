/*
 * Builds the settings panel in Jetpack Compose: a header with demo mode, connection status and
 * whether a deck profile has arrived, then rows for layout, orientation, appearance and faceplate.
 * SettingsContent reads three State holders and passes plain values to private helpers that only
 * draw. Picker choices go straight back into the AppSettings object through index callbacks from
 * OptionPicker. Each index is mapped to an enum entry by its position in that enum's entries list.
 * The appearance row turns read-only, showing the deck theme's colours, whenever the theme fixes
 * its own appearance.
 */
package app.welbeno.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AllInclusive
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.welbeno.android.data.AppSettings
import app.welbeno.android.data.AppearanceMode
import app.welbeno.android.data.FaceplateStyle
import app.welbeno.android.data.OrientationMode
import app.welbeno.android.net.ConnectionManager
import app.welbeno.android.net.DeckProfile
import app.welbeno.android.net.DeckTheme
import app.welbeno.android.net.ThemeAppearance

@Composable
internal fun SettingsContent(
    settings: AppSettings,
    isDemoState: State<Boolean>,
    statusState: State<ConnectionManager.Status>,
    profileState: State<DeckProfile?>,
) {
    // Delegating with `by` reads each State during composition, so a change to the demo flag,
    // status or profile recomposes this content.
    val isDemo by isDemoState
    val status by statusState
    val profile by profileState

    SettingsHeader(isDemo, status, profile)
    HorizontalDivider()
    SettingsRow(
        "Layout",
        {
            Text(
                text = "Provided by the host",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
    ) {
        SettingsRowProfile(profile)
    }
    HorizontalDivider()
    // The chip titles and the selected index both come from OrientationMode.entries in the same
    // order, so index 2 always means entries[2]. The callback is remembered keyed on settings, so
    // a new lambda is built only when a different settings object is passed.
    OptionPicker(
        "Orientation",
        OrientationMode.entries.map { it.title },
        OrientationMode.entries.indexOf(settings.orientation),
        remember(settings) { { index: Int -> settings.orientation = OrientationMode.entries[index] } },
    )
    HorizontalDivider()
    // While profile is null, DeckTheme.DEFAULT decides whether the appearance picker or the fixed
    // theme row is shown.
    val theme = profile?.theme ?: DeckTheme.DEFAULT
    // The appearance can only be chosen locally when the deck theme follows the system.
    if (theme.appearance == ThemeAppearance.SYSTEM) {
        OptionPicker(
            "Appearance",
            AppearanceMode.entries.map { it.title },
            AppearanceMode.entries.indexOf(settings.appearance),
            remember(settings) { { index: Int -> settings.appearance = AppearanceMode.entries[index] } },
        )
    } else {
        // In this branch the row shows only the theme's swatches and name, and settings.appearance
        // is neither shown nor changed.
        SettingsRow("Appearance") {
            SettingsRowTheme(theme)
        }
    }
    HorizontalDivider()
    // Uses the same index-to-entry mapping as the orientation picker, here over
    // FaceplateStyle.entries.
    OptionPicker(
        "Faceplate",
        FaceplateStyle.entries.map { it.title },
        FaceplateStyle.entries.indexOf(settings.faceplate),
        remember(settings) { { index: Int -> settings.faceplate = FaceplateStyle.entries[index] } },
    )
}

@Composable
private fun SettingsHeader(
    isDemo: Boolean,
    status: ConnectionManager.Status,
    profile: DeckProfile?,
) {
    Row(
        modifier = Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // An AllInclusive icon marks demo mode, and a Computer icon is shown otherwise.
        Icon(
            imageVector = if (isDemo) Icons.Filled.AllInclusive else Icons.Filled.Computer,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(text = "Welbeno", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // This `when` is an expression with no else branch, so it must cover every Status
            // case. Adding a new Status type stops compilation here until it is handled. Connected
            // shows the bare host name, Connecting wraps it in a message, and Searching is matched
            // as a single value.
            val hostName = when (status) {
                is ConnectionManager.Status.Connected -> status.hostName
                is ConnectionManager.Status.Connecting -> "Connecting to ${status.hostName}…"
                ConnectionManager.Status.Searching -> "Searching…"
            }
            Text(
                text = hostName,
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // This icon reflects only whether a profile exists, not the connection status. It is a
        // primary-tinted Wifi icon once a profile arrives and a muted WifiOff icon while the
        // profile is null.
        Icon(
            imageVector = if (profile != null) Icons.Filled.Wifi else Icons.Filled.WifiOff,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (profile != null) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
    }
}

@Composable
private fun SettingsRowProfile(profile: DeckProfile?) {
    // Shows "Detecting…" until a profile arrives, and keeps long names to one line.
    Text(
        text = profile?.name ?: "Detecting…",
        fontSize = 12.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 1,
    )
}

@Composable
private fun SettingsRowTheme(theme: DeckTheme) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The accent colour comes first, then the background colour.
        Swatch(argb = theme.accent)
        Swatch(argb = theme.background)
        Spacer(Modifier.width(6.dp))
        Text(
            text = theme.name,
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
    }
}

@Composable
private fun Swatch(argb: Int) {
    // Color(argb) reads the Int as packed alpha, red, green and blue bytes. Clipping before
    // background makes the fill circular rather than square.
    Spacer(
        Modifier
            .size(18.dp)
            .clip(CircleShape)
            .background(Color(argb)),
    )
}

/** A titled settings row: the title (and [subtitle]) on the left, [content] at the end. */
@Composable
internal fun SettingsRow(
    title: String,
    subtitle: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // weight(1f) gives the text column all leftover width, which pushes content to the row's
        // end.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, fontSize = 15.sp)
            subtitle?.invoke()
        }
        content()
    }
}

/** A titled choice of [options]; tapping one calls [onSelect] with its index. */
@Composable
internal fun OptionPicker(
    title: String,
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
) {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(text = title, fontSize = 15.sp)
        // Horizontal scrolling keeps every chip reachable when the options are wider than the
        // screen.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip is selected only when its position equals selectedIndex, so an index of -1
            // leaves none selected. onSelect receives the position within options, so callers must
            // list options in the same order they use to map indices back to values.
            options.forEachIndexed { index, option ->
                FilterChip(
                    selected = index == selectedIndex,
                    onClick = { onSelect(index) },
                    label = { Text(option) },
                )
            }
        }
    }
}
