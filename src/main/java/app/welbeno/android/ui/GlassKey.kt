package app.welbeno.android.ui

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.welbeno.android.Haptics
import app.welbeno.android.net.DeckKey
import app.welbeno.android.net.KeyOverride
import app.welbeno.android.net.KeyTint

/** Corner shape shared by keys, empty slots and the glass surface. */
val KeyShape = RoundedCornerShape(22.dp)

/** A logical key's tint, honouring the theme's "tint keys with accent" toggle. */
@Composable
fun keyTintColor(key: DeckKey): Color {
    val accent = LocalThemeAccent.current
    val tintKeysWithAccent = LocalThemeTintKeys.current
    // Only GRAPHITE keys take the accent. Other tints keep their own colour.
    return if (key.tint == KeyTint.GRAPHITE && tintKeysWithAccent) accent else key.tint.color
}

/**
 * The glass treatment of a key: frosted depth, a tint wash, a white inner
 * reflection and a crisp specular rim. [pressed] dims the reflection and
 * [elevation] sets its drop shadow.
 */
fun Modifier.glassKeySurface(tint: Color, pressed: Boolean, elevation: Dp): Modifier = this
    .shadow(elevation, KeyShape, clip = false, ambientColor = Color.Black, spotColor = Color.Black)
    .clip(KeyShape)
    .background(Color(0xCC15161A)) // the frosted base
    .background(Brush.linearGradient(listOf(tint.copy(alpha = 0.30f), tint.copy(alpha = 0.10f))))
    .background(
        Brush.verticalGradient(
            0f to Color.White.copy(alpha = if (pressed) 0.10f else 0.28f),
            0.45f to Color.White.copy(alpha = 0.02f),
            0.5f to Color.Transparent,
        )
    )
    .border(
        1.dp,
        Brush.linearGradient(listOf(Color.White.copy(alpha = 0.55f), Color.White.copy(alpha = 0.06f))),
        KeyShape,
    )

/**
 * One glass physical key with a tappable face. It shrinks and brightens while held
 * and fires [onPress] on release. The icon is sized at 0.4 of the key's short edge,
 * kept between 22 dp and 46 dp.
 *
 * [override] supplies an edited label / symbol; [displayLabel], when given, is shown
 * on the face instead of either label.
 */
@Composable
fun GlassKey(
    key: DeckKey,
    override: KeyOverride? = null,
    displayLabel: String? = null,
    modifier: Modifier = Modifier,
    onPress: () -> Unit,
) {
    var pressed by remember { mutableStateOf(false) }
    // Because pointerInput is keyed only on key.id, the gesture coroutine is not restarted when
    // onPress changes. Reading it through this state makes a release call the latest callback.
    val currentOnPress by rememberUpdatedState(onPress)
    val scale by animateFloatAsState(if (pressed) 0.93f else 1f, spring(dampingRatio = 0.62f, stiffness = 400f), label = "keyScale")
    val dim by animateFloatAsState(if (pressed) 0.08f else 0f, spring(dampingRatio = 0.62f, stiffness = 400f), label = "keyBrightness")
    val shadowElevation by animateDpAsState(if (pressed) 2.dp else 8.dp, label = "keyShadow")

    val label = displayLabel ?: override?.label ?: key.label
    val symbolName = override?.symbol ?: key.symbol
    val tint = keyTintColor(key)

    // Modifier order matters here. graphicsLayer comes first, so the press scale shrinks the
    // shadow and rim too. The dim wash sits after glassKeySurface's clip, so it stays inside
    // KeyShape. Padding comes last, so the 8 dp inset reaches only the content and not the
    // tappable area.
    BoxWithConstraints(
        modifier = modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .glassKeySurface(tint, pressed, shadowElevation)
            .background(Color.White.copy(alpha = dim)) // pressed wash, atop the shared fill
            .pointerInput(key.id) {
                // tryAwaitRelease returns false when the gesture is cancelled, for example by a
                // drag off the key. The key still un-presses and plays the release haptic, but
                // onPress does not fire.
                detectTapGestures(onPress = {
                    pressed = true
                    Haptics.pressDown()
                    val released = tryAwaitRelease()
                    pressed = false
                    Haptics.pressUp()
                    if (released) currentOnPress()
                })
            }
            .padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // maxWidth and maxHeight are measured inside the 8 dp padding. For a 100×120 dp key that
        // is 84×104, and 84 × 0.4 = 33.6 dp. A 40 dp key gives 24 × 0.4 = 9.6, which is raised to
        // 22 dp.
        val iconSize = (minOf(maxWidth, maxHeight) * 0.40f).coerceIn(22.dp, 46.dp)
        KeyContent(label, symbolName, key.imageBase64, iconSize)
    }
}

/**
 * A key's icon + caption at [iconSize]: the bundled image [imageBase64] decoded if
 * present, else emoji text, else a scalable Material icon from [symbolName], else the
 * label's initial. The caption is 13 sp on one line.
 */
@Composable
private fun KeyContent(label: String, symbolName: String, imageBase64: String?, iconSize: Dp) {
    // Decode the image only when imageBase64 changes.
    val bitmap = remember(imageBase64) {
        // Invalid Base64 throws and bytes that are not an image make decodeByteArray return null.
        // Both leave bitmap null, so the symbol branches take over.
        imageBase64?.let {
            try {
                val bytes = Base64.decode(it, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            } catch (_: Exception) {
                null
            }
        }
    }
    val vector = SymbolMap.icon(symbolName.ifEmpty { null })
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The branches are checked in order, so a decoded image hides any symbol, and an emoji
        // symbol is never looked up in SymbolMap.
        when {
            bitmap != null -> Image(
                bitmap, null,
                Modifier.size(iconSize * 1.25f).clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Fit,
            )
            // The glyph size is given in sp, so it follows the user's font scale and can differ
            // from iconSize.
            isEmojiGlyph(symbolName) -> Text(symbolName, color = Color.White, fontSize = (iconSize.value * 0.92f).sp)
            vector != null -> Icon(vector, null, Modifier.size(iconSize), tint = Color.White)
            symbolName.isNotEmpty() -> {
                // An unknown symbol name shows the label's initial rather than the raw name.
                val initial = label.trim().firstOrNull()?.toString()?.uppercase()
                // initial is null only when the label is blank, and a plain rounded square is
                // shown instead.
                if (initial != null) {
                    Text(initial, color = Color.White, fontSize = (iconSize.value * 0.72f).sp, fontWeight = FontWeight.Bold)
                } else {
                    Box(Modifier.size(iconSize * 0.8f).background(Color.White.copy(alpha = 0.85f), RoundedCornerShape(6.dp)))
                }
            }
        }
        if (label.isNotEmpty()) {
            // Always one line: ellipsise rather than overflow.
            Text(label, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Any first code point above 127 counts, so an accented or non-Latin name is also shown as text.
 * codePointAt reads a surrogate pair as one code point.
 */
private fun isEmojiGlyph(glyph: String): Boolean = glyph.isNotEmpty() && glyph.codePointAt(0) > 127

/** An empty slot in the deck: a faint outlined key shape. */
@Composable
fun EmptySlot(modifier: Modifier = Modifier) {
    Box(
        modifier
            .clip(KeyShape)
            .background(Color.White.copy(alpha = 0.05f))
            .border(1.dp, Color.White.copy(alpha = 0.09f), KeyShape),
    )
}

/** A small frosted pill, clickable when [onClick] is given. */
@Composable
fun GlassPill(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // 50 is a percentage, so the ends are fully round at any height.
    val shape = RoundedCornerShape(50)
    Row(
        modifier
            .clip(shape)
            .background(Color.White.copy(alpha = 0.08f))
            .border(1.dp, Color.White.copy(alpha = 0.18f), shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
