/*
 * Draws a deck profile as a top bar and a grid of square key cells, and turns taps into local page
 * navigation or messages sent over the connection. DeckScreen remembers one DeckNavigation and
 * hands it to both DeckTopBar and DeckGrid, so the bar's arrows and the grid's navigation keys act
 * on the same page and folder position. It also collects the key overrides and demo flag from
 * ConnectionManager. DeckGrid gets its columns and rows from effectiveLayout, positions keys with
 * placeKeys, and draws placeholder slots for uncovered cells before the keys themselves.
 */
package app.welbeno.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AllInclusive
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.welbeno.android.Haptics
import app.welbeno.android.data.AppSettings
import app.welbeno.android.data.OrientationMode
import app.welbeno.android.net.ConnectionManager
import app.welbeno.android.net.DeckAction
import app.welbeno.android.net.DeckKey
import app.welbeno.android.net.DeckPage
import app.welbeno.android.net.DeckProfile
import app.welbeno.android.net.KeyKind
import app.welbeno.android.net.KeyOverride

/** The deck screen: a top bar (page navigation, folder breadcrumb, connection + settings buttons) and the key grid. */
@Composable
fun DeckScreen(
    connection: ConnectionManager,
    settings: AppSettings,
    profile: DeckProfile,
    onOpenConnections: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Navigation state is local to the screen.
    val navigation = remember { DeckNavigation() }
    // The overrides map is looked up in DeckGrid with each key id lowercased, so its keys are
    // expected in lowercase.
    val keyOverrides by connection.keyOverrides.collectAsState()
    val isDemo by connection.isDemo.collectAsState()

    // Clamp the navigation state to the profile whenever the profile changes.
    LaunchedEffect(profile) { navigation.clamp(profile) }

    // Safe-drawing insets keep both the bar and the grid clear of system bars and display cutouts
    // before the fixed padding is added.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        DeckTopBar(
            navigation = navigation,
            profile = profile,
            isDemo = isDemo,
            onOpenConnections = onOpenConnections,
            onOpenSettings = onOpenSettings,
        )

        // A null page shows a centred hint instead of the grid, so DeckGrid is only composed with
        // a real page.
        val page = navigation.currentPage(profile)
        if (page == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "This profile has no pages yet.\nAdd one in the Welbeno desktop app.",
                    color = Color.White.copy(alpha = 0.6f),
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            // The weight gives the grid all height left under the top bar, and DeckGrid's
            // BoxWithConstraints sizes its cells from that space.
            DeckGrid(
                connection = connection,
                settings = settings,
                profile = profile,
                page = page,
                navigation = navigation,
                keyOverrides = keyOverrides,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            )
        }
    }
}

/**
 * The bar's arrows use the same navigation.handle path as navigation keys in the grid, plus a
 * haptic tick after each tap.
 */
@Composable
private fun DeckTopBar(
    navigation: DeckNavigation,
    profile: DeckProfile,
    isDemo: Boolean,
    onOpenConnections: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val accent = LocalThemeAccent.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Page navigation pill (prev · n · next).
        GlassPill {
            Icon(
                Icons.Filled.ChevronLeft, "Previous page",
                tint = accent, modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .clickableNoIndication { navigation.handle(DeckAction.PreviousPage, profile); Haptics.navigate() },
            )
            // pageIndex is zero-based, so the first page reads "1".
            Text(
                (navigation.pageIndex + 1).toString(),
                color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(min = 22.dp),
            )
            Icon(
                Icons.Filled.ChevronRight, "Next page",
                tint = accent, modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .clickableNoIndication { navigation.handle(DeckAction.NextPage, profile); Haptics.navigate() },
            )
        }

        // Folder breadcrumb (only when inside a folder).
        navigation.folderStack.lastOrNull()?.let { folderId ->
            profile.pageWithId(folderId)?.let { folder ->
                GlassPill { Text(folder.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
            }
        }

        // The weighted spacer takes the free width, pushing the connections and settings pills to
        // the right edge.
        Spacer(Modifier.weight(1f))

        // Connections button (infinity icon in demo mode).
        GlassPill(onClick = onOpenConnections) {
            // The icon is the only visible difference between demo mode and a live connection
            // here.
            Icon(
                if (isDemo) Icons.Filled.AllInclusive else Icons.Filled.Wifi,
                "Connections",
                tint = accent,
                modifier = Modifier.size(20.dp),
            )
        }

        // Settings button.
        GlassPill(onClick = onOpenSettings) {
            Icon(Icons.Filled.Settings, "Settings", tint = accent, modifier = Modifier.size(20.dp))
        }
    }
}

/**
 * Resolves the grid dimensions, transposing the authored columns × rows when the Orientation setting asks for
 * a different layout than the profile was authored in. `transposed` tells the placer to swap each key's
 * row/column, so a 4×5 profile shown landscape renders as 5×4 rather than leaving the right
 * columns empty.
 */
private fun effectiveLayout(profile: DeckProfile, mode: OrientationMode, isLandscape: Boolean): GridLayout {
    // Sorting the dimensions into a wide side and a narrow side lets either orientation be built
    // from them: a 4-column, 5-row profile gives 5 and 4.
    val orientationSafeColumns = maxOf(profile.columns, profile.rows)
    val orientationSafeRows = minOf(profile.columns, profile.rows)
    // Only DYNAMIC depends on the screen; the other two modes ignore isLandscape.
    val wantLandscape = when (mode) {
        OrientationMode.DYNAMIC -> isLandscape
        OrientationMode.LANDSCAPE -> true
        OrientationMode.PORTRAIT -> false
    }
    val cols = if (wantLandscape) orientationSafeColumns else orientationSafeRows
    val rows = if (wantLandscape) orientationSafeRows else orientationSafeColumns
    // With 4 columns by 5 rows, landscape picks 5 columns, which differs from the authored 4, so
    // transposed is true; portrait keeps 4 and is false. A square profile is never transposed.
    val transposed = cols != profile.columns
    return GridLayout(cols, rows, transposed)
}

@Composable
@Suppress("LongMethod")
private fun DeckGrid(
    connection: ConnectionManager,
    settings: AppSettings,
    profile: DeckProfile,
    page: DeckPage,
    navigation: DeckNavigation,
    keyOverrides: Map<String, KeyOverride>,
    modifier: Modifier = Modifier,
) {
    // The grid follows the Orientation setting: Dynamic tracks the screen's aspect, Portrait and Landscape
    // force the narrow or the wide layout.
    val config = LocalConfiguration.current
    // Equal width and height count as portrait.
    val isLandscape = config.screenWidthDp > config.screenHeightDp
    val layout = effectiveLayout(profile, settings.orientation, isLandscape)

    BoxWithConstraints(modifier = modifier) {
        val gap = GRID_GAP
        // Each cell is the space left after the gaps, split evenly: 400dp wide with 5 columns and
        // a 14dp gap gives (400 - 56) / 5 = 68.8dp.
        val cellW = (maxWidth - gap * (layout.columns - 1)) / layout.columns
        val cellH = (maxHeight - gap * (layout.rows - 1)) / layout.rows
        // Taking the smaller of the two sizes keeps cells square, so one axis usually has spare
        // room.
        val cell = minOf(cellW, cellH) // keep square cells

        val gridW = cell * layout.columns + gap * (layout.columns - 1)
        val gridH = cell * layout.rows + gap * (layout.rows - 1)
        // The spare room is split evenly on both sides, centring the grid in the box.
        val originX = (maxWidth - gridW) / 2
        val originY = (maxHeight - gridH) / 2

        // Spans are already clamped by placeKeys, so the loops below never index past the occupied
        // array.
        val placed = placeKeys(profile, page, layout)
        // Mark occupied cells so the empty remainder gets placeholder slots.
        val occupied = Array(layout.rows) { BooleanArray(layout.columns) }
        placed.forEach { p ->
            for (r in p.row until p.row + p.rowSpan) {
                for (c in p.col until p.col + p.colSpan) occupied[r][c] = true
            }
        }

        // Empty cells underneath.
        for (r in 0 until layout.rows) {
            for (c in 0 until layout.columns) {
                // Placeholders are composed before the keys, so keys drawn later sit above them.
                if (!occupied[r][c]) {
                    EmptySlot(
                        Modifier
                            .offset(originX + (cell + gap) * c, originY + (cell + gap) * r)
                            .size(cell),
                    )
                }
            }
        }

        // Keys on top.
        placed.forEach { p ->
            val keyModifier = Modifier
                .offset(originX + (cell + gap) * p.col, originY + (cell + gap) * p.row)
                .size(width = cell * p.colSpan + gap * (p.colSpan - 1), height = cell * p.rowSpan + gap * (p.rowSpan - 1))

            // A slider is vertical when it spans more rows than columns; each value goes out with
            // its isFinal flag.
            if (p.key.kind == KeyKind.SLIDER) {
                val isVertical = p.rowSpan > p.colSpan
                GlassSlider(
                    key = p.key,
                    vertical = isVertical,
                    modifier = keyModifier,
                ) { value, isFinal -> connection.sendSlider(p.key.id, value, isFinal) }
            } else {
                // The page indicator label counts top-level pages, e.g. the second of five shows
                // "2/5"; other keys pass null.
                val displayLabel = if (p.key.action == DeckAction.PageIndicator) {
                    "${navigation.pageIndex + 1}/${profile.topLevelPages.size}"
                } else {
                    null
                }
                GlassKey(
                    key = p.key,
                    override = keyOverrides[p.key.id.lowercase()],
                    displayLabel = displayLabel,
                    modifier = keyModifier,
                ) {
                    // Local navigation actions never reach the connection; every other key sends
                    // its id as a key press.
                    if (p.key.action.isLocalNavigation) {
                        navigation.handle(p.key.action, profile)
                    } else {
                        connection.sendKeyPress(p.key.id)
                    }
                }
            }
        }
    }
}

/** Position each key on the grid. In a folder, slot 0 is reserved for the ←Back button. */
private fun placeKeys(profile: DeckProfile, page: DeckPage, layout: GridLayout): List<PlacedKey> {
    // Returns keys with grid positions and spans already fitted to the layout, in page order, with
    // a folder's back key first.
    val placed = mutableListOf<PlacedKey>()
    val isFolder = page.isFolder
    if (isFolder) {
        // The back key is created on the fly for each folder, with an id built from the page id,
        // and always takes the top-left cell.
        placed += PlacedKey(
            key = DeckKey(
                id = "back-${page.id}",
                slot = 0,
                label = "",
                symbol = "arrow.backward",
                action = DeckAction.CloseFolder,
            ),
            row = 0, col = 0, colSpan = 1, rowSpan = 1,
        )
    }
    // In a folder, any authored key in slot 0 is skipped so it cannot overlap the back key.
    page.keys.forEach { key ->
        if (isFolder && key.slot == 0) return@forEach // slot 0 reserved for back
        // Positions are authored for the profile's own columns; when the phone shows a transposed layout,
        // swap row/column so the whole grid fills the space.
        val authoredRow = key.row(profile.columns)
        val authoredCol = key.column(profile.columns)
        // Transposing swaps the position: with 4 authored columns, a key at row 1, column 3 lands
        // at row 3, column 1.
        val row = if (layout.transposed) authoredCol else authoredRow
        val col = if (layout.transposed) authoredRow else authoredCol
        // The spans swap along with the position, so a wide key becomes a tall one.
        val colSpan = if (layout.transposed) key.rowSpan else key.colSpan
        val rowSpan = if (layout.transposed) key.colSpan else key.rowSpan
        // Keys whose start falls outside the effective grid are dropped rather than moved.
        if (row < 0 || row >= layout.rows || col < 0 || col >= layout.columns) return@forEach
        // Spans are clamped to the cells left in the row or column, and zero or negative spans
        // become 1: column 3 of 5 with colSpan 4 gives 2.
        val cs = colSpan.coerceIn(1, layout.columns - col)
        val rs = rowSpan.coerceIn(1, layout.rows - row)
        placed += PlacedKey(key, row, col, cs, rs)
    }
    return placed
}

/**
 * The same gap is used in the cell-size maths and in every offset, so sizes and positions stay in
 * step.
 */
private val GRID_GAP = 14.dp

/** clickable without the default press ripple. */
@Composable
private fun Modifier.clickableNoIndication(onClick: () -> Unit): Modifier {
    // The interaction source is remembered so it survives recomposition, and a null indication
    // turns off the press ripple.
    val source = remember { MutableInteractionSource() }
    return clickable(interactionSource = source, indication = null, onClick = onClick)
}
