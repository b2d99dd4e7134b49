/*
 * Turns dotted symbol names into Material icon vectors through one fixed lookup table, so callers
 * can draw a symbol chosen elsewhere. The table is built once, when SymbolMap is first touched. At
 * that point every listed icon property is read. After that, icon does only a map lookup and never
 * changes the table. Names without an entry give null, and the caller has to pick its own
 * fallback. Some entries use the AutoMirrored icon set, which Compose flips in right-to-left
 * layouts. That suits arrows, return and speaker glyphs, whose direction should follow the reading
 * order.
 */
package app.welbeno.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.KeyboardReturn
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeMute
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.BrightnessHigh
import androidx.compose.material.icons.filled.BrightnessLow
import androidx.compose.material.icons.filled.CenterFocusWeak
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.CropSquare
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.LooksOne
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.ui.graphics.vector.ImageVector

/** SF-symbol name → Material icon map. */
object SymbolMap {
    /**
     * Several names share one icon, so the mapping cannot be reversed to recover a name.
     * "arrow.backward.square" and "arrow.backward" both give ArrowBack, "app.badge.checkmark" and
     * "app.fill" both give Apps, and "speaker.wave.2.fill" and "speaker.wave.3.fill" both give
     * VolumeUp. The keys are all distinct. With mapOf, a repeated key would keep only its last
     * value, so a new entry must not reuse an existing name.
     */
    private val map: Map<String, ImageVector> = mapOf(
        "doc.on.doc" to Icons.Filled.ContentCopy,
        "doc.on.clipboard" to Icons.Filled.ContentPaste,
        "camera.viewfinder" to Icons.Filled.CenterFocusWeak,
        "return" to Icons.AutoMirrored.Filled.KeyboardReturn,
        "text.cursor" to Icons.Filled.EditNote,
        "textformat" to Icons.Filled.TextFields,
        "command.square.fill" to Icons.Filled.Keyboard,
        "arrow.forward.square" to Icons.AutoMirrored.Filled.ArrowForward,
        "arrow.backward.square" to Icons.AutoMirrored.Filled.ArrowBack,
        "arrow.backward" to Icons.AutoMirrored.Filled.ArrowBack,
        "folder.fill" to Icons.Filled.Folder,
        "folder.badge.plus" to Icons.Filled.CreateNewFolder,
        "rectangle.2.swap" to Icons.Filled.SwapHoriz,
        "number.square" to Icons.Filled.Tag,
        "1.square" to Icons.Filled.LooksOne,
        "play.rectangle.fill" to Icons.Filled.PlayCircle,
        "music.note" to Icons.Filled.MusicNote,
        "stop.fill" to Icons.Filled.Stop,
        "timer" to Icons.Filled.Timer,
        "moon.zzz.fill" to Icons.Filled.Bedtime,
        "globe" to Icons.Filled.Language,
        "arrow.up.doc" to Icons.Filled.FileOpen,
        "app.badge.checkmark" to Icons.Filled.Apps,
        "app.fill" to Icons.Filled.Apps,
        "xmark.square" to Icons.Filled.Close,
        "minus.square" to Icons.Filled.Remove,
        "eye.slash" to Icons.Filled.VisibilityOff,
        "power" to Icons.Filled.PowerSettingsNew,
        "playpause.fill" to Icons.Filled.PlayArrow,
        "forward.fill" to Icons.Filled.SkipNext,
        "backward.fill" to Icons.Filled.SkipPrevious,
        "speaker.wave.1.fill" to Icons.AutoMirrored.Filled.VolumeDown,
        "speaker.wave.2.fill" to Icons.AutoMirrored.Filled.VolumeUp,
        "speaker.wave.3.fill" to Icons.AutoMirrored.Filled.VolumeUp,
        "speaker.slash.fill" to Icons.AutoMirrored.Filled.VolumeMute,
        "sun.max.fill" to Icons.Filled.BrightnessHigh,
        "sun.min.fill" to Icons.Filled.BrightnessLow,
        "square.stack.3d.down.forward" to Icons.Filled.Layers,
        "square.dashed" to Icons.Filled.CropSquare,
    )

    /**
     * Lookup is exact and case-sensitive, with no trimming or partial matching. icon("globe")
     * returns Language, while icon("Globe"), icon("globe ") and icon(null) all return null.
     */
    fun icon(symbol: String?): ImageVector? = symbol?.let { map[it] }
}
