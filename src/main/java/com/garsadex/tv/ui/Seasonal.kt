/*
 * Draws the seasonal and national theme layers for the TV UI from the look that Season.look()
 * returns: a full-screen backdrop, an animated particle overlay, a flag or text badge, a small hat
 * over the logo and a greeting line. Every composable first reads Season and returns early when no
 * look is active, so callers can place all of them without their own checks. Backdrop and overlay
 * both choose their motif by string keys. They take colours from the look's palette, indexed by
 * shape or particle number modulo its size. All scattered positions come from rnd, a pure hash of
 * index and seed, so the same layout is rebuilt on every frame without stored state, and motion
 * comes only from elapsed seconds fed into those formulas.
 */
package com.garsadex.tv.ui

import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlin.math.cos
import kotlin.math.sin

/**
 * Seasonal and national theming drawn with Compose Canvas primitives:
 *   • SeasonBackdrop  — gradient base + per-theme motif or national flag
 *   • SeasonEffect    — animated particle overlay
 *   • SeasonBadge     — mini flag chip or text badge
 *   • SeasonLogoHat   — mini Santa hat over the logo
 *   • SeasonGreeting  — one-line greeting text
 * Particles are skipped when Season.animOn is off.
 */

private fun darken(c: Color, f: Float) = Color(c.red * f, c.green * f, c.blue * f)

// ── Backdrop ──────────────────────────────────────────────────────────────

@Composable
fun SeasonBackdrop() {
    // Returns without drawing when no look is active. The custom-photo branch runs before the
    // gradient check, so an uploaded image shows even when the look has no gradient colours.
    val L = Season.look() ?: return
    val image = Season.image
    // Custom upload → cover photo.
    if (Season.key == "custom" && image != null) {
        AsyncImage(image, contentDescription = null,
            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // Drawn after the image in the same parent, this layer covers the photo and darkens it.
        // The early return skips the gradient, motif and tint entirely.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f))) // dim overlay
        return
    }
    // With no gradient colours no canvas is created, so neither motif nor flag is drawn.
    if (L.bg.isEmpty()) return
    // Layers are painted in order, each over the previous one: gradient, the motif for the key,
    // then a uniform 25% black tint over everything.
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width; val h = size.height
        // 1. gradient base
        drawRect(Brush.linearGradient(L.bg, start = Offset.Zero,
            end = Offset(w, h)))
        // 2. per-theme motif
        when (Season.key) {
            "halloween" -> halloweenBack(this)
            "christmas" -> christmasBack(this)
            "valentine" -> repeat(9) { i ->
                val x = rnd(i, 1) * w; val y = rnd(i, 2) * h
                // Seeds 1, 2 and 3 give independent x, y and size for the same index, with the
                // size scale s between 40 and 130. The palette must be non-empty because its size
                // is used as a modulus.
                val s = 40f + rnd(i, 3) * 90f
                heart(this, Offset(x, y), s, L.palette[i % L.palette.size].copy(alpha = 0.1f))
            }
            "easter" -> easterBack(this, L)
            "carnival" -> carnivalBack(this, L)
            "emancipation" -> raysBack(this, L)
            "newyear" -> repeat(120) { i -> // starfield
                drawCircle(Color.White.copy(alpha = 0.25f + rnd(i, 3) * 0.5f),
                    radius = 1f + rnd(i, 4) * 2f,
                    center = Offset(rnd(i, 1) * w, rnd(i, 2) * h * 0.8f))
            }
            else -> L.flag?.let { f ->
                // flag at 62% width, right-aligned and vertically centred
                val fw = w * 0.62f; val fh = fw * 0.55f
                // With w = 1920 and h = 1080 the flag is 1190.4 × 654.7, placed at left 729.6 and
                // top 212.6. drawFlag draws from its own origin, so this translate alone positions
                // it.
                translate(left = w - fw, top = (h - fh) / 2) {
                    // After the flag, a horizontal gradient with four evenly spaced stops covers
                    // the whole width. Its first two stops are equal, so the left third stays
                    // uniformly dark and the fade changes only across the right two thirds, where
                    // the flag lies.
                    drawFlag(f, Size(fw, fh))
                }
                // dark fade from the left over the flag
                drawRect(Brush.horizontalGradient(listOf(Color(0xF2060606), Color(0xF2060606),
                    Color(0xB3060606), Color(0x8C060606)), endX = w))
            }
        }
        // Applies in every branch, flags included, after the motif.
        drawRect(Color.Black.copy(alpha = 0.25f)) // overall dark tint
    }
}

/**
 * Paints a pale ridge along the bottom and four trees near the side edges. rnd(i, 7) gives each
 * hump its own height, so the skyline is identical from frame to frame.
 */
private fun christmasBack(d: DrawScope) = d.run {
    val w = size.width; val h = size.height
    val ridge = Path().apply {
        moveTo(0f, h); lineTo(0f, h * 0.9f)
        var x = 0f; var i = 0
        // Each step spans a sixth of the width, giving about six humps. The control point sits
        // mid-step between 0.84h and 0.90h, while every hump ends back on the 0.9h baseline.
        while (x < w) { val nx = x + w / 6
            quadraticTo(x + w / 12, h * (0.84f + rnd(i, 7) * 0.06f), nx, h * 0.9f); x = nx; i++ }
        lineTo(w, h); close()
    }
    drawPath(ridge, Color.White.copy(alpha = 0.18f))
    // Pairs are (x fraction, height fraction): two trees on the left and two on the right.
    // Even-indexed trees stand on 0.95h and odd-indexed ones lower, on 0.97h.
    listOf(0.05f to 0.22f, 0.12f to 0.15f, 0.93f to 0.24f, 0.86f to 0.14f).forEachIndexed { k, (xs, hs) ->
        christmasTree(this, xs * w, h * (if (k % 2 == 0) 0.95f else 0.97f), h * hs)
    }
}
/**
 * Stacks three triangles, each 0.55 × height tall. The apex rises 0.35 × height per tier while the
 * half-width shrinks from 0.5 to 0.3 × height. For baseY 1000 and height 100, the apexes are at
 * 945, 910 and 875 and the bases at 1000, 965 and 930, so the tiers overlap.
 */
private fun christmasTree(d: DrawScope, cx: Float, baseY: Float, height: Float) = d.run {
    for (i in 0 until 3) {
        val tier = baseY - height * (0.55f + i * 0.35f)
        val wHalf = height * (0.5f - i * 0.1f)
        drawPath(Path().apply { moveTo(cx, tier); lineTo(cx - wHalf, tier + height * 0.55f)
            lineTo(cx + wHalf, tier + height * 0.55f); close() },
            Color(0xFF0E3B1E).copy(alpha = 0.65f))
    }
}
/**
 * Draws a ridge of two quadratic curves and a row of seven eggs whose bottoms rest on the 0.9h
 * line.
 */
private fun easterBack(d: DrawScope, L: Season.Look) = d.run {
    val w = size.width; val h = size.height
    // grassy ridge
    val g = Path().apply { moveTo(0f, h); lineTo(0f, h * 0.88f)
        quadraticTo(w * 0.3f, h * 0.8f, w * 0.6f, h * 0.88f)
        quadraticTo(w * 0.8f, h * 0.93f, w, h * 0.86f); lineTo(w, h); close() }
    drawPath(g, Color(0xFF2E5D2E).copy(alpha = 0.5f))
    // eggs
    for (i in 0 until 7) {
        // Eggs start at 0.08w and step 0.14w, so the last begins at 0.92w. Height eh is 34 to 54
        // px, and the oval is eh wide and 1.3·eh tall, with its top at 0.9h − 1.3·eh.
        val x = w * (0.08f + i * 0.14f); val eh = 34f + rnd(i, 2) * 20f
        drawOval(L.palette[i % L.palette.size].copy(alpha = 0.55f),
            Offset(x, h * 0.9f - eh * 1.3f), Size(eh, eh * 1.3f))
        // A white band crosses each egg at half its height, inset 3 px from both sides.
        drawLine(Color.White.copy(alpha = 0.5f), Offset(x + 3f, h * 0.9f - eh * 0.65f),
            Offset(x + eh - 3f, h * 0.9f - eh * 0.65f), strokeWidth = 4f)
    }
}
/**
 * Six S-shaped ribbons from 0.15h to 0.90h, drawn as 46 px round-capped strokes. Each bends 120 px
 * up, then 140 px down, and ends 40 px above its start. palette[i] is indexed directly, so the
 * look needs at least six colours.
 */
private fun carnivalBack(d: DrawScope, L: Season.Look) = d.run {
    val w = size.width; val h = size.height
    for (i in 0 until 6) {
        val y = h * (0.15f + i * 0.15f)
        drawPath(Path().apply { moveTo(0f, y); cubicTo(w * 0.3f, y - 120f, w * 0.6f, y + 140f, w, y - 40f) },
            L.palette[i].copy(alpha = 0.16f), style = Stroke(width = 46f, cap = StrokeCap.Round))
    }
}
/**
 * Fans eighteen wedges out from a centre 0.05h below the bottom edge. Angles run from π to just
 * under 2π, which with y pointing down is the upper half, so the rays point upward.
 */
private fun raysBack(d: DrawScope, L: Season.Look) = d.run {
    val w = size.width
    val cx = size.width / 2; val cy = size.height * 1.05f; val n = 18
    for (i in 0 until n) {
        // Each wedge fills only half of its π/18 slot, leaving equal gaps; the first covers π to π
        // + π/36. Wedges are w long, and colours cycle through palette[0..2], so the look needs
        // three colours.
        val a0 = i * Math.PI / n + Math.PI; val a1 = a0 + Math.PI / n * 0.5
        drawPath(Path().apply { moveTo(cx, cy)
            lineTo(cx + (cos(a0) * w).toFloat(), cy + (sin(a0) * w).toFloat())
            lineTo(cx + (cos(a1) * w).toFloat(), cy + (sin(a1) * w).toFloat()); close() },
            L.palette[i % 3].copy(alpha = 0.07f))
    }
    // A disc of radius 0.2h on the same centre. Since that centre lies below the bottom edge, only
    // its upper part falls inside the canvas.
    drawCircle(Color(0xFFFFD600).copy(alpha = 0.18f), radius = size.height * 0.2f, center = Offset(cx, cy))
}
/**
 * A translucent disc in the upper right and a black skyline. Its one raised feature, between 0.10w
 * and 0.16w, climbs to a peak at (0.13w, 0.70h).
 */
private fun halloweenBack(d: DrawScope) = d.run {
    val w = size.width; val h = size.height
    drawCircle(Color(0xFFFFB74D).copy(alpha = 0.22f), radius = h * 0.16f,
        center = Offset(w * 0.82f, h * 0.22f))
    drawPath(Path().apply { moveTo(0f, h); lineTo(0f, h * 0.86f)
        lineTo(w * 0.10f, h * 0.83f); lineTo(w * 0.10f, h * 0.76f); lineTo(w * 0.13f, h * 0.70f)
        lineTo(w * 0.16f, h * 0.76f); lineTo(w * 0.16f, h * 0.83f); lineTo(w * 0.70f, h * 0.88f)
        lineTo(w, h * 0.84f); lineTo(w, h); close() }, Color.Black.copy(alpha = 0.55f))
}

/**
 * s scales the shape. The point is at c.y + 0.35s and the notch at c.y − 0.3s. Two mirrored cubics
 * have control points at ±0.9s and up to c.y − 0.85s, and the curves stay within those bounds.
 */
private fun heart(d: DrawScope, c: Offset, s: Float, col: Color) = d.run {
    val path = Path().apply {
        moveTo(c.x, c.y + s * 0.35f)
        cubicTo(c.x - s * 0.9f, c.y - s * 0.25f, c.x - s * 0.35f, c.y - s * 0.85f, c.x, c.y - s * 0.3f)
        cubicTo(c.x + s * 0.35f, c.y - s * 0.85f, c.x + s * 0.9f, c.y - s * 0.25f, c.x, c.y + s * 0.35f)
        close()
    }
    drawPath(path, col)
}

// five-pointed star path centred on (cx, cy)
private fun star(cx: Float, cy: Float, r: Float): Path {
    // Ten vertices step 36° and alternate between radius r on even i and 0.4r on odd i. The −π/2
    // offset puts vertex 0 straight above the centre at (cx, cy − r).
    val path = Path()
    for (i in 0 until 10) {
        val a = i * Math.PI / 5 - Math.PI / 2
        val rad = (if (i % 2 == 0) r else 0.4f * r).toDouble()
        val x = (cos(a) * rad).toFloat() + cx
        val y = (rad * sin(a)).toFloat() + cy
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    return path
}

// closed polygon from x, y pairs
private fun poly(vararg p: Float): Path {
    // Coordinates come as flat x, y pairs. p[0] and p[1] are read unconditionally, so at least one
    // pair is required, and the count must be even because p[i + 1] is read for each later pair.
    val path = Path()
    path.moveTo(p[0], p[1])
    for (i in 2 until p.size step 2) path.lineTo(p[i], p[i + 1])
    path.close()
    return path
}

// ── flags ─────────────────────────────────────────────────────────────────

fun DrawScope.drawFlag(f: String, s: Size) {
    // Draws one flag into a w × h box at the current origin, chosen by its string key; any other
    // key draws nothing. Everything is clipped to that box, so overshooting shapes such as the
    // diagonal strokes stay inside it.
    val w = s.width; val h = s.height
    clipRect(0f, 0f, w, h) {
        // diamond used on the "vc" flag
        fun dia(r: Float, x: Float, y: Float) {
            // Diamond with half-height r and half-width 0.65r, centred on (x, y).
            val rx = r * 0.65f
            drawPath(poly(x, y - r, x + rx, y, x, y + r, x - rx, y), Color(0xFF009E60))
        }
        when (f) {
            "ht" -> {
                drawRect(Color(0xFF00209F), size = Size(w, h / 2))
                drawRect(Color(0xFFD21034), topLeft = Offset(0f, h / 2), size = Size(w, h / 2))
                // A white panel 30% wide and 36% tall is centred over the two halves. The shapes
                // that follow are placed as fractions of this panel, with the ground strip at 80%
                // of its height.
                val pw = w * 0.3f; val ph = h * 0.36f
                val px = (w - pw) / 2; val py = (h - ph) / 2
                drawRect(Color.White, topLeft = Offset(px, py), size = Size(pw, ph))
                val groundY = py + ph * 0.8f
                drawRect(Color(0xFF2E7D32), topLeft = Offset(px + pw * 0.15f, groundY),
                    size = Size(pw * 0.7f, ph * 0.12f))
                val cx = w / 2
                val topY = py + ph * 0.3f
                val trunk = pw * 0.04f
                drawLine(Color(0xFF6D4C41), Offset(cx, groundY), Offset(cx, topY), strokeWidth = trunk)
                // Each frond is the same upright oval, centred on the trunk and rotated about the
                // trunk top, so the four angles fan it out symmetrically.
                for (deg in listOf(-60f, -25f, 25f, 60f)) {
                    rotate(deg, Offset(cx, topY)) {
                        drawOval(Color(0xFF2E7D32), topLeft = Offset(cx - trunk, py + ph * 0.06f),
                            size = Size(pw * 0.08f, ph * 0.25f))
                    }
                }
                // Two poles start near the ground at 20% and 80% of the panel width and lean
                // inward to the 40% and 60% points higher up.
                val lowY = py + ph * 0.78f
                val highY = py + ph * 0.6f
                val poleWidth = pw * 0.03f
                drawLine(Color(0xFF00209F), Offset(px + pw * 0.2f, lowY), Offset(px + pw * 0.4f, highY),
                    strokeWidth = poleWidth)
                drawLine(Color(0xFFD21034), Offset(px + pw * 0.8f, lowY), Offset(px + pw * 0.6f, highY),
                    strokeWidth = poleWidth)
            }
            "vc" -> {
                // Three vertical bands: the outer quarters and a middle band that starts at band
                // and is cx = w/2 wide, ending at 0.75w.
                val band = w / 4
                drawRect(Color(0xFF0072C6), size = Size(band, h))
                val cx = w / 2
                drawRect(Color(0xFFFCD022), topLeft = Offset(band, 0f), size = Size(cx, h))
                drawRect(Color(0xFF009E60), topLeft = Offset(w * 0.75f, 0f), size = Size(band, h))
                // Three diamonds form a V: two at 0.38h set 0.9r either side of centre, and one
                // below them at 0.62h. With h = 100, r = 13, so the upper pair sits at cx ± 11.7.
                val r = h * 0.13f; val dx = r * 0.9f; val y = h * 0.38f
                dia(r, cx - dx, y)
                dia(r, cx + dx, y)
                dia(r, cx, h * 0.62f)
            }
            "tt" -> {
                drawRect(Color(0xFFCE1126), size = s)
                // The diagonal runs 5% past both corners, so the butt-ended thick stroke covers
                // them fully before the clip trims it.
                val x0 = -w * 0.05f; val y0 = -h * 0.05f
                val x1 = w * 1.05f; val y1 = h * 1.05f
                // Black over a wider white stroke on the same line leaves a white edge of (0.42 −
                // 0.3)/2 = 0.06h on each side.
                drawLine(Color.White, Offset(x0, y0), Offset(x1, y1), strokeWidth = h * 0.42f)
                drawLine(Color.Black, Offset(x0, y0), Offset(x1, y1), strokeWidth = h * 0.3f)
            }
            "lc" -> {
                drawRect(Color(0xFF65CFFF), size = s)
                // Three triangles share the base at 0.9h and are painted back to front. White
                // comes first, then a narrower black one from 0.17h, then a coloured one covering
                // the part from 0.5h down.
                val cx = w / 2; val right = w * 0.66f; val base = h * 0.9f; val left = w * 0.34f
                drawPath(poly(cx, h * 0.1f, right, base, left, base), Color.White)
                drawPath(poly(cx, h * 0.17f, w * 0.63f, base, w * 0.37f, base), Color.Black)
                drawPath(poly(cx, h * 0.5f, right, base, left, base), Color(0xFFFCD116))
            }
            "jm" -> {
                // Four triangles meet at the centre, coloured top and bottom and black at the
                // sides. Two corner-to-corner diagonals 0.17h wide are then stroked over them.
                val cx = w / 2; val cy = h / 2
                drawPath(poly(0f, 0f, w, 0f, cx, cy), Color(0xFF009B3A))
                drawPath(poly(0f, h, w, h, cx, cy), Color(0xFF009B3A))
                drawPath(poly(0f, 0f, 0f, h, cx, cy), Color.Black)
                drawPath(poly(w, 0f, w, h, cx, cy), Color.Black)
                val cross = h * 0.17f
                drawLine(Color(0xFFFED100), Offset(0f, 0f), Offset(w, h), strokeWidth = cross)
                drawLine(Color(0xFFFED100), Offset(0f, h), Offset(w, 0f), strokeWidth = cross)
            }
            "gy" -> {
                drawRect(Color(0xFF009E49), size = s)
                val cy = h / 2
                // Layered arrowheads from the hoist edge, each later path covering the earlier
                // ones. White reaches the far edge, the next is inset 4% and ends at 0.95w, black
                // reaches mid-width, and the last is inset inside the black.
                drawPath(poly(0f, 0f, w, cy, 0f, h), Color.White)
                drawPath(poly(0f, h * 0.04f, w * 0.95f, cy, 0f, h * 0.96f), Color(0xFFFCD116))
                drawPath(poly(0f, 0f, w / 2, cy, 0f, h), Color.Black)
                drawPath(poly(0f, h * 0.05f, w * 0.45f, cy, 0f, h * 0.95f), Color(0xFFCE1126))
            }
            "gd" -> {
                drawRect(Color(0xFFCE1126), size = s)
                // b is the border width. With w = 180 and h = 100 it is 14, leaving a 152 × 72
                // inner field split into four triangles that meet at its centre.
                val b = h * 0.14f
                val iw = w - 2 * b; val ih = h - 2 * b
                val right = b + iw; val bottom = b + ih
                val mx = b + iw / 2; val my = b + ih / 2
                drawPath(poly(b, b, right, b, mx, my), Color(0xFFFCD116))
                drawPath(poly(b, bottom, right, bottom, mx, my), Color(0xFFFCD116))
                drawPath(poly(b, b, b, bottom, mx, my), Color(0xFF007A5E))
                drawPath(poly(right, b, right, bottom, mx, my), Color(0xFF007A5E))
                // Three stars per border, at 0.3w, 0.5w and 0.7w, centred vertically in the top
                // and bottom borders.
                for (i in 0 until 3) {
                    val sx = w * (0.3f + i * 0.2f); val sy = b / 2; val sr = b * 0.38f
                    drawPath(star(sx, sy, sr), Color(0xFFFCD116))
                    drawPath(star(sx, h - sy, sr), Color(0xFFFCD116))
                }
                val cx = w / 2; val cy = h / 2
                // A disc with a star on it marks the centre, and two nested ovals sit near the
                // hoist side of the inner field.
                drawCircle(Color(0xFFCE1126), radius = ih * 0.16f, center = Offset(cx, cy))
                drawPath(star(cx, cy, ih * 0.12f), Color(0xFFFCD116))
                drawOval(Color(0xFFFCD116), topLeft = Offset(b + iw * 0.06f, cy - ih * 0.1f),
                    size = Size(iw * 0.08f, ih * 0.2f))
                drawOval(Color(0xFFCE1126), topLeft = Offset(b + iw * 0.075f, cy - ih * 0.07f),
                    size = Size(iw * 0.05f, ih * 0.14f))
            }
            "bb" -> {
                drawRect(Color(0xFF00267F), size = s)
                // Equal thirds with a different middle colour. The black emblem is built from a
                // shaft, a crossbar at 0.62h, a triangular tip from 0.18h to 0.32h and two side
                // prongs.
                val third = w / 3
                drawRect(Color(0xFFFFC726), topLeft = Offset(third, 0f), size = Size(third, h))
                val cx = w / 2
                drawRect(Color.Black, topLeft = Offset(cx - w * 0.012f, h * 0.3f), size = Size(w * 0.024f, h * 0.52f))
                drawRect(Color.Black, topLeft = Offset(cx - w * 0.04f, h * 0.62f), size = Size(w * 0.08f, h * 0.03f))
                val tipW = w * 0.03f; val tipY = h * 0.32f
                drawPath(poly(cx, h * 0.18f, cx - tipW, tipY, cx + tipW, tipY), Color.Black)
                // side −1 places the six-point prong left of centre and side 1 mirrors it to the
                // right, so both prongs share one definition.
                for (side in listOf(-1f, 1f)) {
                    val sw = side * w
                    val inner = cx + sw * 0.012f
                    drawPath(poly(inner, h * 0.6f, cx + sw * 0.1f, h * 0.55f, cx + sw * 0.11f, h * 0.24f,
                        cx + sw * 0.075f, h * 0.36f, cx + sw * 0.07f, h * 0.5f, inner, h * 0.53f), Color.Black)
                }
            }
        }
    }
}

// ── particle overlay ──────────────────────────────────────────────────────

@Composable
fun SeasonEffect() {
    // Only the time value changes between frames. Every particle is recomputed from rnd and that
    // time inside the draw lambda, so no particle list is kept.
    val L = Season.look() ?: return
    val effect = Season.effect()
    // Animation off, "none" and "rays" all return before any timer starts, so those cases do no
    // per-frame work.
    if (!Season.animOn || effect == "none" || effect == "rays") return
    // Keyed on effect, so switching effect restarts the clock at 0. The first frame time becomes
    // t0, and each later frame writes elapsed seconds. The loop ends only when the composable
    // leaves composition and its coroutine is cancelled. The infinite-animation form of the frame
    // wait lets Compose know this loop never settles (tests and the animation policy rely on it).
    val t = produceState(0f, effect) {
        val t0 = withInfiniteAnimationFrameNanos { it }
        while (true) {
            withInfiniteAnimationFrameNanos { now -> value = (now - t0) / 1_000_000_000f }
        }
    }
    // t.value is read inside the draw lambda, so each new frame time causes this canvas to redraw.
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width; val h = size.height; val tt = t.value
        when (effect) {
            "hearts" -> repeat(22) { i ->
                val sp = 20f + rnd(i, 2) * 35f
                // Hearts rise: the wrapped distance lies in [0, h + 60), so y runs from h + 30
                // down towards −30 and then jumps back. With h = 1080 that is 1110 to −30, using
                // both off-screen margins.
                val y = (h + 30f) - ((tt * sp + rnd(i, 3) * (h + 60f)) % (h + 60f))
                // sin(tt + i) sways each heart ±20 px horizontally, with a phase set by its index.
                val x = rnd(i, 1) * w + (sin(tt + i) * 20f)
                heart(this, Offset(x, y), 14f + rnd(i,4)*14f,
                    L.palette[i % L.palette.size].copy(alpha = 0.45f))
            }
            "snow" -> {
                // Christmas: pulsing light string along the top edge in the palette colours.
                if (Season.key == "christmas") {
                    // One bulb every 70 px starting at 20 px. With w = 1920 that gives 27 + 1 = 28
                    // bulbs, at 20 through 1910.
                    val n = (w / 70).toInt() + 1
                    repeat(n) { i ->
                        val fx = 20f + i * 70f
                        // Sag varies per bulb from −4 to 16 px. Pulse swings alpha between 0.45
                        // and 1.0 with a phase step of 1.7 per bulb, so neighbours blink out of
                        // step.
                        val sag = sin(i * 0.9f) * 10f + 6f
                        val pulse = 0.45f + 0.55f * (0.5f + 0.5f * sin(tt * 3f + i * 1.7f))
                        drawCircle(L.palette[i % L.palette.size].copy(alpha = pulse),
                            radius = 7f, center = Offset(fx, sag + 8f))
                    }
                }
                // 80 flakes fall at 25 to 80 px/s. y wraps over h + 10 and shifts by −5, so flakes
                // enter and leave just past the edges. For h = 1080, rnd 0.5, speed 50 and tt = 2:
                // (540 + 100) % 1090 − 5 = 635.
                repeat(80) { i ->
                    val sp = 25f + rnd(i, 2) * 55f
                    val y = ((rnd(i, 3) * h + tt * sp) % (h + 10f)) - 5f
                    // Adding w before % w keeps x non-negative when the sway pulls it left of 0,
                    // since Kotlin's % takes the sign of the dividend.
                    val x = (rnd(i, 1) * w + sin(tt * 0.7f + i) * 18f + w) % w
                    drawCircle(Color.White.copy(alpha = 0.35f + rnd(i,4)*0.5f),
                        radius = 1.5f + rnd(i,5)*3.5f, center = Offset(x, y))
                }
            }
            "leaves", "petals", "confetti" -> {
                // Confetti is denser and faster (70 pieces, 45 to 95 px/s) than leaves or petals
                // (40 pieces, 22 to 72 px/s). Wrapping works as for snow, with a 10 px margin.
                val count = if (effect == "confetti") 70 else 40
                repeat(count) { i ->
                    val sp = (if (effect == "confetti") 45f else 22f) + rnd(i, 2) * 50f
                    val y = ((rnd(i, 3) * h + tt * sp) % (h + 20f)) - 10f
                    val x = (rnd(i, 1) * w + sin(tt * 0.9f + i) * 30f + w) % w
                    val col = L.palette[i % L.palette.size].copy(alpha = if (effect == "confetti") 0.75f else 0.55f)
                    // Each piece spins at its own 60 to 180 degrees per second plus a fixed 40°
                    // per index, rotated about its own centre. Confetti then draws a 10 × 6
                    // rectangle, and leaves and petals a 16 × 8 oval.
                    val rot = tt * (60f + rnd(i, 4) * 120f) + i * 40f
                    rotate(rot, Offset(x, y)) {
                        if (effect == "confetti") drawRect(col, Offset(x - 5f, y - 3f), Size(10f, 6f))
                        else drawOval(col, Offset(x - 8f, y - 4f), Size(16f, 8f))
                    }
                }
            }
            "fireworks" -> repeat(4) { ri ->
                val phase = (tt + ri * 0.8f) % 3.2f / 3.2f
                // Each of four rockets repeats a 3.2 s cycle, offset by 0.8 s from the previous
                // one. phase is the fraction through the current cycle and burst counts completed
                // cycles, so burst * 7 + ri seeds a new position and colour every cycle. E.g. tt =
                // 4, ri = 1 gives 4.8 s, phase 0.5 and burst 1.
                val burst = ((tt + ri * 0.8f) / 3.2f).toInt()
                // Burst points stay within 15–85% of the width and 12–47% of the height.
                val bx = w * (0.15f + rnd(burst * 7 + ri, 1) * 0.7f)
                val by = h * (0.12f + rnd(burst * 7 + ri, 2) * 0.35f)
                val col = L.palette[(burst + ri) % L.palette.size]
                // The first quarter of the cycle, 0.8 s, is the ascent: a dot rises linearly from
                // the bottom edge to by.
                if (phase < 0.25f) {
                    val p = phase / 0.25f
                    drawCircle(col.copy(alpha = 0.8f), radius = 3f,
                        center = Offset(bx, h - (h - by) * p))
                } else {
                    // The rest is the spray: p goes from 0 to 1 and the ring radius grows from 40
                    // to 210 px while its 28 sparks fade and shrink. p² · 60 adds a sag that
                    // speeds up. For phase 0.5, p = 1/3 and the radius is about 96.7 px.
                    val p = (phase - 0.25f) / 0.75f
                    val sprayR = 40f + p * 170f
                    repeat(28) { k ->
                        val a = k * 2 * Math.PI / 28
                        val px = bx + (cos(a) * sprayR).toFloat()
                        val py = by + (sin(a) * sprayR).toFloat() + p * p * 60f
                        drawCircle(col.copy(alpha = (1f - p) * 0.9f), radius = 3.2f * (1f - p * 0.5f),
                            center = Offset(px, py))
                    }
                }
            }
        }
    }
}

// ── badge / hat ───────────────────────────────────────────────────────────

@Composable
fun SeasonBadge() {
    // A flag, when the look has one, takes precedence as a 54 × 32 dp chip. Otherwise a non-empty
    // badge text is shown, except "hat", which SeasonLogoHat draws instead. The let block yields
    // Unit, never null, so the elvis branch runs only when flag is null.
    val L = Season.look() ?: return
    L.flag?.let { f ->
        Canvas(
            Modifier.padding(start = 10.dp).size(54.dp, 32.dp)
        ) { drawFlag(f, size) }
    } ?: if (L.badge.isNotEmpty() && L.badge != "hat")
        Text(L.badge, fontSize = 26.sp, modifier = Modifier.padding(start = 8.dp)) else Unit
}

@Composable
fun SeasonLogoHat(modifier: Modifier) {
    val L = Season.look() ?: return
    // Only the "hat" badge draws anything, and the caller's modifier positions the 38 × 29 dp
    // canvas.
    if (L.badge != "hat") return
    Canvas(modifier.size(38.dp, 29.dp)) {
        // The whole hat is tilted −18° about the canvas centre. The body curves from the lower
        // left to a tip at the upper right, the rounded white brim covers the bottom 28%, and a
        // white ball sits at the tip.
        withTransform({ rotate(degrees = -18f, pivot = Offset(size.width / 2, size.height / 2)) }) {
            val w = size.width; val h = size.height
            drawPath(Path().apply { moveTo(w * 0.1f, h * 0.85f); quadraticTo(w * 0.35f, h * 0.0f, w * 0.85f, h * 0.15f)
                lineTo(w * 0.9f, h * 0.85f); close() }, Color(0xFFD50000))
            drawRoundRect(Color.White, topLeft = Offset(0f, h * 0.72f),
                size = Size(w, h * 0.28f),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(h * 0.14f))
            drawCircle(Color.White, radius = h * 0.15f, center = Offset(w * 0.88f, h * 0.15f))
        }
    }
}

@Composable
fun SeasonGreeting() {
    // Shown only while Season is active and the greeting has non-whitespace text, kept to one
    // line.
    val g = Season.greeting
    if (!Season.active || g.isBlank()) return
    Text(g, color = CV.yellow, fontSize = 17.sp, maxLines = 1,
        modifier = Modifier.padding(start = 28.dp, bottom = 4.dp))
}

// deterministic hash noise in [0, 1)
private fun rnd(i: Int, s: Int): Float { val x = (i * 374761393 + s * 668265263); val y = (x xor (x ushr 13)) * 1274126177; return ((y xor (y ushr 16)) and 0xFFFFFF) / 16777216f }
