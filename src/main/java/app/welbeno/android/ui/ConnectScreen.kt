/*
 * Shows the connection state held by ConnectionManager, as the base screen before a deck loads and
 * as a full-screen connections overlay. Both screens collect the manager's flows and recompose
 * when they change. They share statusText for the status line and HostList for the discovered
 * hosts. A tap on a host row calls connect, and the demo buttons call startDemo or exitDemo; the
 * overlay then also calls onBack to close itself. Overlay is the shell with a title bar, and
 * SettingsScreen also draws through it.
 */
package app.welbeno.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.welbeno.android.net.ConnectionManager

/** The base screen while no deck is loaded: the status, the hosts found, and the demo. */
@Composable
fun ConnectScreen(connection: ConnectionManager) {
    // Each flow is collected as Compose state, so a new status or host list recomposes this
    // screen.
    val status by connection.status.collectAsState()
    val hosts by connection.discovered.collectAsState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Welbeno", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        // No deck is ever shown behind this screen, so a Connected status reads as still waiting
        // for the deck.
        Text(statusText(status, deckShown = false), fontSize = 15.sp, textAlign = TextAlign.Center)
        // Passing null means no row carries the check mark here.
        HostList(connection, hosts, connectedName = null)
        // No onBack call is needed here, because this is the base screen rather than an overlay.
        Button(onClick = { connection.startDemo() }) { Text("Try the demo") }
    }
}

/** The connections overlay: the status, the hosts found (the connected one marked), and the demo. */
@Composable
fun ConnectionsScreen(connection: ConnectionManager, onBack: () -> Unit) {
    val status by connection.status.collectAsState()
    val hosts by connection.discovered.collectAsState()
    val isDemo by connection.isDemo.collectAsState()
    val profile by connection.profile.collectAsState()
    // A host is marked only outside the demo and only while the status is Connected; for example,
    // Connected with hostName "Alpha" and isDemo false gives "Alpha", so the Alpha row gets the
    // check.
    val connectedName = if (!isDemo) (status as? ConnectionManager.Status.Connected)?.hostName else null
    Overlay(
        title = "Connections",
        navigation = {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
        },
    ) {
        // deckShown is true once a profile is loaded, so Connected with a null profile still says
        // it is waiting for the deck.
        Text(statusText(status, deckShown = profile != null), fontSize = 15.sp, modifier = Modifier.padding(horizontal = 16.dp))
        HostList(connection, hosts, connectedName)
        if (isDemo) {
            // The demo state is changed first and the overlay closed after, so the screen that
            // returns already reflects the exit.
            Button(onClick = { connection.exitDemo(); onBack() }, Modifier.padding(16.dp)) { Text("Exit demo") }
        } else {
            Button(onClick = { connection.startDemo(); onBack() }, Modifier.padding(16.dp)) { Text("Try the demo") }
        }
    }
}

/** One line for the connection status; connected with no deck yet, it waits for the deck. */
private fun statusText(status: ConnectionManager.Status, deckShown: Boolean): String = when (status) {
    // The when covers the three Status cases with no else branch, so a new Status case stops this
    // from compiling until it is handled.
    ConnectionManager.Status.Searching -> "Searching…"
    is ConnectionManager.Status.Connecting -> "Connecting to ${status.hostName}…"
    is ConnectionManager.Status.Connected ->
        if (deckShown) "Connected to ${status.hostName}" else "Connected to ${status.hostName}, waiting for the deck…"
}

/** The hosts found on the LAN; a tap connects to one. */
@Composable
private fun HostList(connection: ConnectionManager, hosts: List<ConnectionManager.DiscoveredHost>, connectedName: String?) {
    Column(Modifier.fillMaxWidth()) {
        // With an empty list only this hint is drawn, since the forEach below then draws no rows.
        if (hosts.isEmpty()) {
            Text("No hosts found yet.", fontSize = 13.sp, modifier = Modifier.padding(16.dp))
        }
        // Rows follow the order of the list as given; any sorting has to happen in the manager.
        hosts.forEach { host ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { connection.connect(host) }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Icon(Icons.Filled.Computer, null, Modifier.size(22.dp))
                // The weight lets the name take the free width, which pushes the check icon to the
                // right end.
                Text(host.name, fontSize = 16.sp, modifier = Modifier.weight(1f))
                // Hosts are matched to the connection by name, so two hosts that share a name
                // would both show the check.
                if (host.name == connectedName) Icon(Icons.Filled.Check, "Connected", Modifier.size(20.dp))
            }
        }
    }
}

/** An opaque full-screen overlay with a title bar, drawn over the deck. */
@Composable
internal fun Overlay(
    title: String,
    navigation: @Composable () -> Unit = {},
    action: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The Surface paints the theme background over the full size, which hides the deck beneath the
    // overlay.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The insets padding sits outside the scroll, so content scrolls within the safe area; the
        // title row is inside the scrolled column and scrolls away with the content.
        Column(
            Modifier
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState()),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The navigation and action slots default to empty, and the weighted title fills
                // the width between them.
                navigation()
                Text(
                    title,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp),
                )
                action()
            }
            content()
        }
    }
}
