/*
 * Draws a glass-styled slider for a deck key, running vertically or horizontally, and reports its
 * fraction through onChange. Drag and tap gestures on the track turn a pointer position into a
 * fraction with valueAt. That fraction goes through updateValue, which clamps it, ticks haptics on
 * each new 5% step and reports it with false. Drag end, drag cancel and tap then report the
 * current value again with true. The value and last step are remembered per key id, and both the
 * fill bar and the knob offset are derived from that single value.
 */
package app.welbeno.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.welbeno.android.Haptics
import app.welbeno.android.net.DeckKey
import app.welbeno.android.net.KeyTint

@Composable
fun GlassSlider(
    key: DeckKey,
    vertical: Boolean,
    modifier: Modifier = Modifier,
    onChange: (Float, Boolean) -> Unit,
) {
    // Starts at the midpoint rather than from any value on the key, and remember(key.id) resets it
    // to 0.5 whenever the id changes.
    var value by remember(key.id) { mutableFloatStateOf(0.5f) }
    // Starting at 10 matches the step of the initial 0.5 (0.5 / 0.05 = 10), so small moves around
    // the midpoint do not tick straight away.
    var lastDetent by remember(key.id) { mutableIntStateOf(10) }
    // The pointerInput blocks restart only when vertical or key.id change, so their lambdas read
    // the newest callback through this state rather than one captured earlier.
    val latestOnChange by rememberUpdatedState(onChange)
    // Example: 0.37 stays 0.37 and gives detent 7 (7.4 truncated), and 1.2 clamps to 1.0 and gives
    // detent 20. A tick fires only when the detent differs from the last one, so repeated moves
    // inside one step stay silent.
    val updateValue: (Float) -> Unit = { fraction: Float ->
        val clamped = fraction.coerceIn(0f, 1f)
        // One haptic tick per 5% step
        val detent = (clamped / 0.05f).toInt()
        if (detent != lastDetent) {
            lastDetent = detent
            Haptics.ratchet(clamped)
        }
        value = clamped
        latestOnChange(value, false)
    }
    val accent = keyTintColor(key)
    // A blank symbol becomes null before the lookup, and the icon row is drawn only when the
    // lookup returns an icon.
    val icon = SymbolMap.icon(key.symbol.takeIf { it.isNotEmpty() })

    Column(
        modifier = modifier
            .glassKeySurface(KeyTint.GRAPHITE.color, false, 8.dp)
            .padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(24.dp), tint = Color.White)
        }
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .pointerInput(vertical, key.id) {
                    // onDragStart applies the press point at once, so the value jumps under the
                    // finger before any movement. Consuming each change keeps the move from also
                    // reaching other handlers.
                    detectDragGestures(
                        onDragStart = { updateValue(valueAt(it, size, vertical)) },
                        onDragEnd = { latestOnChange(value, true) },
                        onDragCancel = { latestOnChange(value, true) },
                        onDrag = { change, _ ->
                            change.consume()
                            updateValue(valueAt(change.position, size, vertical))
                        },
                    )
                }
                .pointerInput(vertical, key.id) {
                    // A tap is never followed by a drag end, so it sets the value and then reports
                    // it as final itself.
                    detectTapGestures(
                        onTap = { tap ->
                            updateValue(valueAt(tap, size, vertical))
                            latestOnChange(value, true)
                        },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            if (vertical) {
                val h = 24.dp
                val w = 42.dp
                // Travel leaves out the knob height, so at value 1 the knob's top meets the box
                // top. Example: maxHeight 200.dp gives 176.dp of travel, and value 0.5 lifts the
                // knob 88.dp.
                val travel = maxHeight - h
                Box(
                    Modifier
                        .width(28.dp)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(50))
                        .background(Color.Black.copy(alpha = 0.38f))
                        .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(50)),
                ) {
                    // The fill is anchored to the bottom and grows upward, matching valueAt, which
                    // treats the bottom as 0.
                    Box(
                        Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .fillMaxHeight(value)
                            .background(Brush.verticalGradient(listOf(accent.copy(alpha = 0.95f), accent.copy(alpha = 0.55f)))),
                    )
                }
                GlassKnob(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .offset(y = -(travel * value))
                        .size(w, h),
                )
            } else {
                val w = 24.dp
                val h = 42.dp
                // Travel leaves out the 24.dp knob width, so at value 1 the knob's right edge
                // meets the track end.
                val travel = maxWidth - w
                Box(
                    Modifier
                        .height(28.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(50))
                        .background(Color.Black.copy(alpha = 0.38f))
                        .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(50)),
                ) {
                    Box(
                        Modifier
                            .align(Alignment.CenterStart)
                            .fillMaxHeight()
                            .fillMaxWidth(value)
                            .background(Brush.horizontalGradient(listOf(accent.copy(alpha = 0.55f), accent.copy(alpha = 0.95f)))),
                    )
                }
                GlassKnob(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .offset(x = travel * value)
                        .size(w, h),
                )
            }
        }
        if (key.label.isNotEmpty()) {
            Text(
                key.label,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Pill-shaped knob with a fixed light gradient; the caller's modifier supplies its size and
 * position.
 */
@Composable
private fun GlassKnob(modifier: Modifier = Modifier) {
    Box(
        modifier
            .clip(RoundedCornerShape(50))
            .background(Brush.verticalGradient(listOf(Color(0xFFF4F5F7), Color(0xFFB8BCC4))))
            .border(1.dp, Color.White.copy(alpha = 0.65f), RoundedCornerShape(50)),
    )
}

/**
 * Fractions are measured against the whole pointer box. Vertical inverts y so the bottom is 0, for
 * example y 50 in height 200 gives 0.75. A zero size returns 0 instead of dividing by zero, and
 * points outside the box are left for updateValue to clamp.
 */
private fun valueAt(point: Offset, size: IntSize, vertical: Boolean): Float =
    if (vertical) {
        if (size.height <= 0) 0f else 1f - (point.y / size.height)
    } else {
        if (size.width <= 0) 0f else point.x / size.width
    }
