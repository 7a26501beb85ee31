/*
 * Draws the brand mark on a Compose Canvas and sets it beside a two-colour text wordmark.
 * RyPosLogo scales a fixed 120-unit design to the canvas and paints its shapes in order: an
 * optional dark rounded background, the receipt paper, the stroked R and a gold band. Later shapes
 * cover earlier ones, so the drawing order matters. RyPosWordmark puts that logo in a row next to
 * the styled text, and both use the palette below.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Brand palette
private val Ink = Color(0xFF0B0A08)       // near-black
private val Paper = Color(0xFFF2EDE1)     // off-white
val RyGold = Color(0xFFD6A93F)            // brand gold
private val GoldDeep = Color(0xFFB07D1E)
private val GoldShade = Color(0xFF7A5A18)

/**
 * The RyPOS mark — a receipt with an "R" and a gold band, designed on a
 * 120-unit grid and drawn in Compose so it is crisp at any size.
 */
@Composable
fun RyPosLogo(size: Dp, withBackground: Boolean = true) {
    Canvas(modifier = Modifier.size(size)) {
        // minDimension keeps the mark square on a non-square canvas; a 48 px canvas gives s = 0.4,
        // so the 120-unit design spans 48 px.
        val s = this.size.minDimension / 120f            // scale 120-unit design to canvas
        // With the pivot at Offset.Zero, the design's origin stays at the canvas's top-left, so
        // extra width or height is left empty on the right or bottom; every coordinate below is in
        // design units.
        withTransform({ scale(s, s, pivot = Offset.Zero) }) {

            if (withBackground) {
                drawRoundRect(
                    color = Ink,
                    size = Size(120f, 120f),
                    cornerRadius = CornerRadius(26f, 26f)
                )
            }

            // Receipt paper with a zig-zag bottom edge
            val paper = Path().apply {
                moveTo(34f, 32f)
                lineTo(86f, 32f)
                lineTo(86f, 92f)
                // Eight steps of 6.5 take x from 86 to exactly 34, the left edge; even steps dip
                // to 98 to form teeth, and step 7 lands on (34, 92), so close() returns straight
                // up to (34, 32).
                var x = 86f
                for (i in 0 until 8) {
                    x -= 6.5f
                    lineTo(x, if (i % 2 == 0) 98f else 92f)
                }
                close()
            }
            drawPath(paper, Paper)

            // "R" glyph
            val rStroke = Stroke(width = 7f, miter = 10f, join = StrokeJoin.Miter)
            val rUp = Path().apply {
                // Stem and bowl form one open path, going up the stem and around chamfered corners
                // back to it at y 59.5; the miter join keeps those corners sharp.
                moveTo(49.25f, 83.5f); lineTo(49.25f, 40f)
                lineTo(61.75f, 40f); lineTo(68.75f, 47f); lineTo(68.75f, 52.5f)
                lineTo(61.75f, 59.5f); lineTo(49.25f, 59.5f)
            }
            drawPath(rUp, Ink, style = rStroke)
            // The leg is a separate path so it can take the deeper gold; it starts inside the bowl
            // so the two strokes overlap.
            val rLeg = Path().apply { moveTo(60.25f, 56.5f); lineTo(70.75f, 83.5f) }
            drawPath(rLeg, GoldDeep, style = Stroke(width = 7f))

            // Gold band across the top of the receipt
            drawRoundRect(
                brush = Brush.verticalGradient(
                    colors = listOf(Color(0xFFF6DC8E), RyGold, Color(0xFF9C7020)),
                    startY = 24f, endY = 37f
                ),
                topLeft = Offset(22f, 24f), size = Size(76f, 13f),
                cornerRadius = CornerRadius(6.5f, 6.5f)
            )
            // A thin darker strip across the band at y 30 to 33.
            drawRoundRect(
                color = GoldShade,
                topLeft = Offset(30f, 30f), size = Size(60f, 3f),
                cornerRadius = CornerRadius(1.5f, 1.5f)
            )
        }
    }
}

/** Logo mark next to the "RyPOS" wordmark. */
@Composable
fun RyPosWordmark(size: Dp = 40.dp, fontSize: TextUnit = 28.sp,
                  ryColor: Color = Paper, posColor: Color = RyGold) {
    Row(horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        // withBackground is not passed here, so the wordmark always shows the dark rounded square.
        RyPosLogo(size = size)
        Spacer(Modifier.width(10.dp))
        Text(
            text = buildAnnotatedString {
                // ryColor defaults to the off-white, so on a light surface a different colour must
                // be passed in for "Ry" to show.
                withStyle(SpanStyle(color = ryColor)) { append("Ry") }
                withStyle(SpanStyle(color = posColor)) { append("POS") }
            },
            fontSize = fontSize, fontWeight = FontWeight.Bold
        )
    }
}
