/*
 * Builds the settings overlay on Overlay, with a Done action that calls onDone. It passes the
 * demo, status and profile states on to SettingsContent, then adds a Haptics switch bound to
 * settings.hapticsEnabled and a row that opens the connections overlay through
 * onManageConnections.
 */
package app.welbeno.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier

import app.welbeno.android.data.AppSettings
import app.welbeno.android.net.ConnectionManager

/** The settings overlay: the deck settings, haptics, and the way to the connections. */
@Composable
fun SettingsScreen(
    connection: ConnectionManager,
    settings: AppSettings,
    onManageConnections: () -> Unit,
    onDone: () -> Unit,
) {
    Overlay(
        title = "Settings",
        action = { TextButton(onClick = onDone) { Text("Done") } },
    ) {
        // The collected State holders are passed rather than their values, so SettingsContent
        // reads them when it draws.
        SettingsContent(
            settings,
            connection.isDemo.collectAsState(),
            connection.status.collectAsState(),
            connection.profile.collectAsState(),
        )
        HorizontalDivider()
        SettingsRow("Haptics") {
            // The switch writes straight to the settings object; DeckTest checks that turning it
            // off persists.
            Switch(checked = settings.hapticsEnabled, onCheckedChange = { settings.hapticsEnabled = it })
        }
        HorizontalDivider()
        // The Box makes the whole row, label and arrow alike, open the connections overlay.
        Box(Modifier.clickable(onClick = onManageConnections)) {
            SettingsRow("Manage connections") {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
            }
        }
    }
}
