package app.welbeno.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

import app.welbeno.android.data.FaceplateStyle

/**
 * The screen-surface faceplate for a [FaceplateStyle]. An ambient backdrop:
 *   - CARBON    — dark weave panel with a faint accent glow from the corners.
 *   - SLATE     — flat dark panel with a faint accent glow.
 *   - AURORA    — layered accent wash over a deep near-black base.
 *   - GRAPHITE  — vertical charcoal gradient with an accent glow.
 *
 * Purely decorative. Kept to cheap, single-draw-pass brushes on a one-shot
 * (non-animated) Canvas.
 */
@Composable
fun Faceplate(style: FaceplateStyle, accent: Color, modifier: Modifier = Modifier) {
    when (style) {
        FaceplateStyle.CARBON -> CarbonFaceplate(accent, modifier)
        FaceplateStyle.SLATE -> Box(
            modifier = modifier
                .fillMaxSize()
                .background(Color(0xFF121212)),
            contentAlignment = Alignment.TopStart
        ) {
            AccentGlow(accent)
        }
        FaceplateStyle.AURORA -> AuroraFaceplate(accent, modifier)
        FaceplateStyle.GRAPHITE -> Box(
            modifier = modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(Color(0xFF212121), Color(0xFF0A0A0A))
                    )
                ),
            contentAlignment = Alignment.TopStart
        ) {
            AccentGlow(accent)
        }
    }
}

/** A faint accent glow pooled in the top-left and bottom-right corners — shared atmosphere across styles. */
@Composable
private fun AccentGlow(accent: Color) {
    Canvas(Modifier.fillMaxSize()) {
        // The radius is a fixed 500dp, not scaled to the canvas. Beyond it the gradient ends
        // transparent, so each full-canvas rect only tints its own corner.
        val r = 500.dp.toPx()
        drawRect(Brush.radialGradient(listOf(accent.copy(alpha = 0.16f), Color.Transparent), center = Offset.Zero, radius = r))
        drawRect(
            Brush.radialGradient(
                listOf(accent.copy(alpha = 0.12f), Color.Transparent),
                center = Offset(size.width, size.height), radius = r
            )
        )
    }
}

/** CARBON — dark weave panel: woven-lattice cells and a faint accent glow
 *  over a near-black base. */
@Composable
private fun CarbonFaceplate(accent: Color, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF0F0F10)),
        contentAlignment = Alignment.TopStart
    ) {
        CarbonLattice()
        // Box draws children in order, so the glow lands on top of the lattice.
        AccentGlow(accent)
    }
}

/** CARBON weave: faint diamond outlines tiled on a square grid. */
@Composable
private fun CarbonLattice() {
    Canvas(Modifier.fillMaxSize()) {
        val cell = 90.dp.toPx()
        val ink = Color.White.copy(alpha = 0.045f)
        // Every diamond goes into this one path, so the whole lattice is stroked in a single draw
        // call.
        val path = Path()
        // Starting one cell before the origin and stopping one cell past the far edge over-covers
        // the canvas, so the tiling reaches every edge at any size.
        var y = -cell
        while (y < size.height + cell) {
            var x = -cell
            while (x < size.width + cell) {
                // The vertices sit at 0.2, 0.5 and 0.8 of the cell. With a 90dp cell, each diamond
                // is 54dp wide with a 36dp gap to its neighbour.
                path.moveTo(x + cell * 0.2f, y + cell * 0.5f)
                path.lineTo(x + cell * 0.5f, y + cell * 0.2f)
                path.lineTo(x + cell * 0.8f, y + cell * 0.5f)
                path.lineTo(x + cell * 0.5f, y + cell * 0.8f)
                path.close()
                x += cell
            }
            y += cell
        }
        drawPath(path, ink, style = Stroke(width = 1.2.dp.toPx()))
    }
}

/** AURORA — two large accent washes over a deep near-black base. */
@Composable
private fun AuroraFaceplate(accent: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.fillMaxSize().background(Color(0xFF0D0D0F))) {
        val r = 500.dp.toPx()
        // This matches the AccentGlow geometry with stronger alphas (0.25 and 0.20 versus 0.16 and
        // 0.12).
        drawRect(Brush.radialGradient(listOf(accent.copy(alpha = 0.25f), Color.Transparent), center = Offset.Zero, radius = r))
        drawRect(
            Brush.radialGradient(
                listOf(accent.copy(alpha = 0.20f), Color.Transparent),
                center = Offset(size.width, size.height),
                radius = r
            )
        )
    }
}
