/*
 * Draws the parts of an overlay menu onto an Android Canvas: gold-trimmed labels, buttons and
 * chips, key-hint tags, rulers, radial glows, framed bitmaps, two-line wrapped text and a
 * full-screen choice dialog. Every drawing method takes an alpha for fading, and most return early
 * when it is near zero. Otherwise the alpha is turned into the colour's alpha byte through
 * lerpScaleOffset, and the RGB bits are kept. Larger elements are built from a few primitives
 * (fillRect, fillRoundRect, drawText, drawHorizontalLine), and the measure methods use the same
 * sizes as their draw counterparts, so callers can lay out before drawing. All methods share
 * mutable Paint, RectF and Path objects, so calls must not overlap.
 */
package app.cheats

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import app.bridge.AppHelpers
import app.bridge.CheatUtils
import app.lorbetix.EmuHelpers
import app.lorbetix.Sentinel
import app.util.concatTwo
import app.util.lerpScaleOffset
import com.rallezo.emu.EmuActivity
import kotlin.math.max
import kotlin.math.min

class MenuRenderer(val activity: EmuActivity) {
    /**
     * Each font is looked up in a static slot on EmuHelpers and loaded only when that slot is
     * null, so later renderers reuse the same Typeface; pickFont reads the same fallbackFont slot.
     */
    val fontBody = EmuHelpers.fallbackFont ?: EmuHelpers.loadFont(activity, "menu-fonts/NotoSansSC-450.ttf", 450).also { f -> EmuHelpers.fallbackFont = f }
    val fontPrimary = EmuHelpers.getMenuFont(activity)
    val fontDisplay = EmuHelpers.uiFont ?: EmuHelpers.loadFont(activity, "menu-fonts/MuseumDisplay.ttf", 700).also { f -> EmuHelpers.uiFont = f }
    val fontPixel = EmuHelpers.titleFont ?: EmuHelpers.loadFont(activity, "menu-fonts/MuseumPixel.otf", 400).also { f -> EmuHelpers.titleFont = f }

    /**
     * Shared by measureText, drawText and getLayout; each of them sets the typeface, size or
     * colour it needs before use.
     */
    val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * Scratch objects reused by fillRoundRect, drawBitmap and drawArrow instead of being allocated
     * on each draw; they carry no meaning between calls.
     */
    val tempRect = RectF()
    val tempPath = Path()
    /**
     * Keyed by RGB only, so glows of the same hue but different alpha share one RadialGradient;
     * alpha is applied through glowPaint instead.
     */
    val gradientCache = HashMap<Int, Shader>()
    val dashEffect = DashPathEffect(floatArrayOf(4f, 4f), 0f)
    @Suppress("UNCHECKED_CAST")
    val layoutCache = StaticLayoutCache(8, 0.75f, true) as MutableMap<String, StaticLayout>
    /**
     * When non-null, drawText and drawWrappedText append one Sentinel per text they actually draw;
     * selectionMarks gets one per selected choice in drawChoiceScreen. Null turns the recording
     * off.
     */
    var textMarks: MutableList<Sentinel>? = null
    var selectionMarks: MutableList<Sentinel>? = null
    var lineGradient: LinearGradient? = null

    var frameTime = 0L

    fun fillRect(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, color: Int, alpha: Float){
        if (alpha <= 0.003f) return
        // The alpha byte is lerpScaleOffset of alpha against the colour's own alpha; the lower 24
        // bits are copied unchanged.
        fillPaint.color = (lerpScaleOffset(alpha, 0f, 1f, Color.alpha(color).toFloat(), 0.5f).toInt() shl 24) or (color and 0x00FFFFFF)
        canvas.drawRect(x, y, x + w, y + h, fillPaint)
    }

    fun fillRoundRect(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, color: Int, alpha: Float, r: Float){
        if (alpha <= 0.003f) return
        fillPaint.color = (color and 0x00FFFFFF) or (lerpScaleOffset(alpha, 0f, 1f, Color.alpha(color).toFloat(), 0.5f).toInt() shl 24)
        tempRect.set(x, y, x + w, y + h)
        canvas.drawRoundRect(tempRect, r, r, fillPaint)
    }

    /**
     * Returns the drawn width including scale, or 0 when nothing is drawn, so callers can advance
     * a pen position. Alignment shifts x by the scaled width: CENTER with w = 80 and scale 1.08
     * starts at x − 43.2.
     */
    fun drawText(canvas: Canvas, x: Float, y: Float, text: String, font: Typeface, size: Float, color: Int, alpha: Float = 1f, scale: Float = 1f, align: TextAlign = TextAlign.LEFT, letterSpacing: Float = 0f): Float {
        if (text.isEmpty() || alpha <= 0.003f) return 0f
        // This call also sets textPaint's typeface, size and letter spacing, which the drawText
        // calls below rely on; the paint is never set to the font anywhere else in this method.
        val w = measureText(text, font, size, letterSpacing)
        val ax = when (align) {
            TextAlign.LEFT -> x
            TextAlign.CENTER -> x - w * scale * 0.5f
            TextAlign.RIGHT -> x - w * scale
        }
        textPaint.color = (color and 0x00FFFFFF) or (lerpScaleOffset(alpha, 0f, 1f, Color.alpha(color).toFloat(), 0.5f).toInt() shl 24)
        val fm = textPaint.fontMetrics
        // y is the vertical centre of the text
        val baseline = -(fm.ascent + fm.descent) * 0.5f
        textMarks?.add(Sentinel())
        // The scaled path translates to (ax, y) first, so scaling grows the text around that
        // anchor and keeps it vertically centred on y.
        if (scale == 1f) {
            canvas.drawText(text, ax, y + baseline, textPaint)
        } else {
            canvas.save()
            canvas.translate(ax, y)
            canvas.scale(scale, scale)
            canvas.drawText(text, 0f, baseline, textPaint)
            canvas.restore()
        }
        return w * scale
    }

    fun measureText(text: String, font: Typeface, size: Float, letterSpacing: Float): Float {
        textPaint.typeface = font
        textPaint.textSize = size
        // Paint.letterSpacing is in ems, so the pixel value is divided by the size: 2 px at size
        // 16 becomes 0.125.
        textPaint.letterSpacing = letterSpacing / size
        return textPaint.measureText(text)
    }

    /**
     * One-character glyphs get a fixed 30 px cell, so a cell with radius 15 in drawGlyphCell is a
     * circle. Longer names are their width at 14 px plus 18 px padding.
     */
    fun measureGlyph(glyph: String): Float = if (glyph.length <= 1) 30f else measureText(glyph, fontPrimary, 14f, 0f) + 18f

    /** A key cell's width, as [measureGlyph]. */
    fun keyWidth(key: String): Float = measureGlyph(key)

    // Shortens the text with a trailing ellipsis until it fits maxWidth.
    fun ellipsize(text: String, font: Typeface, size: Float, maxWidth: Float): String {
        // Text that is empty or already fits comes back unchanged, without an ellipsis.
        if (text.isEmpty() || measureText(text, font, size, 0f) <= maxWidth) return text
        var length = text.length
        // The scan starts at full length and drops one character per step, measuring each
        // candidate. It stops at length 1 even if that candidate still overflows.
        while (length > 1) {
            if (measureText(concatTwo(text.substring(0, length).trim(), "\u2026"), font, size, 0f) <= maxWidth) break
            length--
        }
        // Whitespace before the ellipsis is trimmed, so "Hello world" cut after the space gives
        // "Hello…".
        return concatTwo(text.substring(0, length).trim(), "\u2026")
    }

    fun drawRuler(canvas: Canvas, x0: Float, x1: Float, y: Float, alpha: Float, main: Boolean){
        if (alpha <= 0.01f) return
        // Smoothstep of the clamped alpha: the line grows from x0 towards x1 as alpha rises, with
        // alpha 0.5 drawing exactly half.
        val reveal = AppHelpers.clampFloat(alpha, 0f, 1f).let { it * it * (3f - 2f * it) }
        val right = x0 + (x1 - x0) * reveal
        drawHorizontalLine(x0, right, y, alpha * if (main) 0.70f else 0.24f, 0xFFDCB96A.toInt(), canvas)
        if (!main) return
        // Ticks are 8 px apart and grow along with the line. Every fifth tick (each 40 px) is
        // major: 7 px long at 0.60 alpha, against 3.5 px at 0.34 for the others.
        var x = x0; var i = 0
        while (x <= right) {
            val major = i % 5 == 0
            drawBar(x, y, y + if (major) 7f else 3.5f, alpha * if (major) 0.60f else 0.34f, 0xFFDCB96A.toInt(), canvas)
            x += 8f; i++
        }
    }

    fun drawHorizontalLine(x0: Float, x1: Float, y: Float, alpha: Float, color: Int, canvas: Canvas) {
        fillRect(canvas, x0, y, x1 - x0, 1f, color, alpha)
    }

    fun drawBar(x: Float, y0: Float, y1: Float, alpha: Float, color: Int, canvas: Canvas) {
        fillRect(canvas, x, y0, 1f, y1 - y0, color, alpha)
    }

    /**
     * The bitmap sits in a 5 px black mat with a gold outline around the mat. Inactive bitmaps are
     * dimmed to 30% and struck through.
     */
    fun drawFramedBitmap(canvas: Canvas, bitmap: Bitmap, x: Float, y: Float, w: Float, h: Float, alpha: Float, inactive: Boolean, pixelated: Boolean){
        if (alpha <= 0.01f) return
        fillRect(canvas, x - 5f, y - 5f, w + 10f, h + 10f, 0xFF000000.toInt(), alpha * 0.70f)
        drawBitmap(canvas, bitmap, x, y, w, h, alpha * if (inactive) 0.30f else 1f, pixelated)
        // The strike runs diagonally from the bottom-left corner to the top-right corner.
        if (inactive) drawSeparator(canvas, x, y + h, x + w, y, alpha * 0.80f)
        drawOutline(canvas, x - 5f, y - 5f, w + 10f, h + 10f, 0xFFDCB96A.toInt(), alpha * 0.85f, false)
    }

    fun drawLabel(canvas: Canvas, screenW: Float, label: String){
        val innerPad = 12f
        val textW = measureText(label, fontPrimary, 16f, 0f)
        val w = textW + innerPad * 2f
        // The right edge is pinned 20 px from the screen edge: x + w = screenW − 20 − textW − 24 +
        // textW + 24. With textW = 100, the label spans screenW − 144 to screenW − 20.
        val x = screenW - 20f - textW - 24f
        val y = 16f
        fillRect(canvas, x, y + 3f, w, 30f, 0xFF000000.toInt(), 0.35f)
        fillRoundRect(canvas, x, y, w, 30f, 0xFFDCB96A.toInt(), 1f, 4f)
        // The light top line and dark bottom line both run from x + 3 to x + w − 3, giving a bevel
        // inside the 4 px rounded corners.
        drawHorizontalLine(x + 3f, textW + x + 21f, y, 0.60f, 0xFFFFF5D1.toInt(), canvas)
        drawHorizontalLine(x + 3f, textW + x + 21f, y + 29f, 1f, 0xFF8C6A2C.toInt(), canvas)
        drawText(canvas, x + innerPad, y + 14.5f, label, fontPrimary, 16f, 0xFF2A1D08.toInt())
    }

    /**
     * Hints are placed from rightEdge leftwards, last hint first, with an 18 px gap between tags.
     * Returns the left edge of the leftmost tag; with alpha near zero it returns rightEdge.
     */
    fun drawTagRow(canvas: Canvas, rightEdge: Float, y: Float, hints: List<MenuHint>, alpha: Float, dips: (String) -> Float, onTag: ((MenuHint, Float, Float, Float, Float) -> Unit)?): Float {
        if (alpha <= 0.01f) return rightEdge
        var x = rightEdge
        // Tags are laid out right to left: key cells first, then the label
        for (i in hints.indices.reversed()) {
            val tag = hints[i]
            val textW = measureText(tag.label, fontPixel, 17f, 0f)
            // Key cells are separated by 4 px. With keys "A" and "B", keysW = 4 + 30 + 30 = 64,
            // and the label starts 8 px after the last cell.
            val keysW = (tag.keys.size - 1) * 4f + tag.keys.sumOf { measureGlyph(it).toDouble() }.toFloat()
            val tagX = x - textW - keysW - 8f
            var ix = tagX
            for (key in tag.keys) {
                val width = drawGlyphCell(canvas, ix, y, key, alpha, dips(key))
                ix += width + 4f
            }
            drawText(canvas, tagX + keysW + 8f, y, tag.label, fontPixel, 17f, 0xFFFBF8FF.toInt(), alpha)
            // The hit box is 4 px wider than the tag on each side and 44 px tall, centred on y, so
            // it is larger than the 30 px cells.
            onTag?.invoke(tag, tagX - 4f, y - 22f, textW + keysW + 16f, 44f)
            x = tagX - 18f
        }
        // Undoes the gap added after the last tag, so the result is that tag's tagX.
        return x + 18f
    }

    /**
     * Draws a darker base 3 px below the top and a face that sinks up to 2 px with press, so press
     * 1 leaves 1 px of base visible. Returns the cell width for the caller's pen.
     */
    fun drawGlyphCell(canvas: Canvas, x: Float, y: Float, glyph: String, alpha: Float, press: Float): Float {
        val width = measureGlyph(glyph)
        val cy = y - 15f + press * 2f
        fillRoundRect(canvas, x, y - 15f + 3f, width, 30f, 0xFF8A80B4.toInt(), alpha, if (glyph.length > 1) 9f else 15f)
        val top = 0xFFCFC8E8.toInt()
        val bottom = -1
        // The blend is capped at 70%, so even a full press does not make the face pure white
        // (bottom is −1, i.e. 0xFFFFFFFF).
        val fraction = AppHelpers.clampFloat(press * 0.70f, 0f, 1f)
        // Face colour blends per channel towards white while pressed
        val vertColor = (CheatUtils.blendChannel(top, bottom, fraction, 24) shl 24) or
            (CheatUtils.blendChannel(top, bottom, fraction, 16) shl 16) or
            (CheatUtils.blendChannel(top, bottom, fraction, 8) shl 8) or
            CheatUtils.blendChannel(top, bottom, fraction, 0)
        fillRoundRect(canvas, x, cy, width, 30f, vertColor, alpha, if (glyph.length > 1) 9f else 15f)
        drawText(canvas, x + width * 0.5f, cy + 15f - 0.5f, glyph, fontPrimary, 14f, 0xFF4B4370.toInt(), alpha, 1f, TextAlign.CENTER)
        return width
    }

    /**
     * The button slides in as it fades: y = (alpha − 1)·30 + 26, so alpha 0.5 puts it at 11 and
     * alpha 1 at 26.
     */
    fun drawButton(canvas: Canvas, screenCenterX: Float, text: String, alpha: Float){
        if (alpha <= 0.01f) return
        val w = measureText(text, fontPrimary, 17f, 0f) + 52f
        val x = screenCenterX - w * 0.5f; val y = (alpha - 1f) * 30f + 26f
        fillRect(canvas, x, y + 3f, w, 38f, 0xFF000000.toInt(), alpha * 0.35f)
        fillRoundRect(canvas, x, y, w, 38f, 0xFFDCB96A.toInt(), alpha, 4f)
        drawHorizontalLine(x + 3f, x + w - 3f, y, alpha * 0.60f, 0xFFFFF5D1.toInt(), canvas)
        drawHorizontalLine(x + 3f, x + w - 3f, y + 37f, alpha, 0xFF8C6A2C.toInt(), canvas)
        // Rivet dots use the dark trim colour, and their alpha is computed inline because
        // drawCircle bypasses fillRect.
        fillPaint.color = (lerpScaleOffset(alpha, 0f, 1f, Color.alpha(0xFF8C6A2C.toInt()).toFloat(), 0.5f).toInt() shl 24) or 0x8C6A2C
        canvas.drawCircle(x + 12f, y + 19f, 2.2f, fillPaint)
        canvas.drawCircle(x + w - 12f, y + 19f, 2.2f, fillPaint)
        drawText(canvas, screenCenterX, y + 18.5f, text, fontPrimary, 17f, 0xFF2A1D08.toInt(), alpha, 1f, TextAlign.CENTER)
    }

    /**
     * The layout is designed for a 640 px tall area and centred by oy. The dark band grows with
     * alpha to 228 px around y = 320 + oy, and it keeps growing if alpha overshoots 1, while fades
     * use a = min(alpha, 1).
     */
    fun drawChoiceScreen(canvas: Canvas, screenW: Float, alpha: Float, accent: Int, goldB: Int, header: String, lines: List<String>, choices: List<String>,
                                  selected: Int, pulse: Float, screenH: Float, bounce: Float, onChoice: (Int, Float, Float, Float, Float) -> Unit){
        if (alpha <= 0.01f) return
        val a = min(alpha, 1f)
        fillRect(canvas, 0f, 0f, screenW, screenH, 0xFF0B0A16.toInt(), a * 0.62f)
        val h = 640f
        // With screenH 720, oy = 40 and, at full alpha, the band spans 246 to 474.
        val boxH = 228f * alpha; val oy = (screenH - h) * 0.5f; val boxY = 320f - boxH * 0.5f + oy
        val cx = screenW * 0.5f
        fillRect(canvas, 0f, boxY, screenW, boxH, 0xFF06050D.toInt(), 0.97f)
        drawGlow(canvas, cx - 340f, boxY - 20f, 680f, boxH + 40f, accent, a * 0.18f)
        drawRuler(canvas, 0f, screenW, boxY, 1f, true)
        drawHorizontalLine(0f, screenW, boxY + boxH, 0.70f, 0xFFDCB96A.toInt(), canvas)
        // Text appears only once the band is mostly open: ta runs 0 to 1 as alpha goes from 0.55
        // to 0.95, so alpha 0.75 gives tp = 0.5. Below tp 0.01 header, lines and choices are all
        // skipped.
        val ta = AppHelpers.clampFloat((alpha - 0.55f) / 0.4f, 0f, 1f); val tp = ta * ta * (3f - 2f * ta); if (tp <= 0.01f) return
        drawText(canvas, cx, oy + 250f, header, fontPrimary, 30f, 0xFFFBF8FF.toInt(), tp, 1f, TextAlign.CENTER)
        lines.forEachIndexed { i, line -> drawText(canvas, cx, i * 26f + 292f + oy, line, fontBody, 17f, 0xFFAAA4D0.toInt(), tp, 1f, TextAlign.CENTER) }
        // Choices are centred on cx, 240 px apart: three choices sit at cx − 240, cx and cx + 240.
        // A negative pulse is treated as 0.
        val mid = (choices.size - 1) * 0.5f; val p = max(pulse, 0f)
        choices.forEachIndexed { i, choice ->
            val baseX = cx + (i - mid) * 240f; val sel = i == selected
            // Only the glow and underline follow x with bounce; the label and its 200×60 hit box
            // stay at baseX.
            val x = baseX + (if (sel) bounce else 0f)
            if (sel) {
                drawGlow(canvas, x - 140f, oy + 340f, 280f, 80f, accent, tp * (0.45f + 0.25f * p))
                fillRoundRect(canvas, x - 34f - 6f * p, oy + 402f, 68f + 12f * p, 3f, goldB, tp, 1f)
                selectionMarks?.add(Sentinel())
            }
            drawText(canvas, baseX, oy + 380f, choice, fontPrimary, 24f, if (sel) 0xFFFBF8FF.toInt() else 0xFFAAA4D0.toInt(), tp * if (sel) 1f else 0.70f, if (sel) 1.08f else 1f, TextAlign.CENTER)
            onChoice(i, baseX - 100f, oy + 350f, 200f, 60f)
        }
    }
    /**
     * Stretches a unit-radius radial gradient over the rectangle, so a non-square rect gives an
     * elliptical glow. The colour's own alpha is ignored; glowPaint.alpha sets the strength.
     */
    fun drawGlow(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, color: Int, alpha: Float){
        if (alpha <= 0.003f) return
        val tint = color and 0x00FFFFFF
        // Gradient stops are opaque at the centre, 0x52 alpha at 45% of the radius, and
        // transparent at the edge.
        val shader = gradientCache.getOrPut(tint) {
            val c0 = 0xFF000000.toInt() or tint; val c1 = 0x52000000 or tint; val c2 = 0x00000000 or tint
            RadialGradient(0f, 0f, 1f, intArrayOf(c0, c1, c2), floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
        }
        glowPaint.shader = shader
        glowPaint.alpha = (AppHelpers.clampFloat(alpha, 0f, 1f) * 255f + 0.5f).toInt()
        canvas.save()
        // The unit-radius gradient is stretched over the target rect
        canvas.translate(x + w * 0.5f, y + h * 0.5f); canvas.scale(w * 0.5f, h * 0.5f)
        canvas.drawRect(-1f, -1f, 1f, 1f, glowPaint)
        canvas.restore()
    }
    fun drawBitmap(canvas: Canvas, bitmap: Bitmap, x: Float, y: Float, w: Float, h: Float, alpha: Float, pixelated: Boolean){
        if (alpha <= 0.003f) return
        bitmapPaint.alpha = lerpScaleOffset(alpha, 0f, 1f, 255f, 0.5f).toInt()
        // pixelated turns off filtering so scaled-up bitmaps keep hard pixel edges.
        bitmapPaint.isFilterBitmap = !pixelated
        tempRect.set(x, y, x + w, y + h)
        canvas.drawBitmap(bitmap, null, tempRect, bitmapPaint)
    }
    /**
     * The chip is 20 px tall, centred on y, and has 7 px padding on both sides, matching
     * measureChip's +14. The dark bottom line at y + 9 is its last pixel row.
     */
    fun drawChip(canvas: Canvas, x: Float, y: Float, text: String, alpha: Float): Float {
        val w = measureChip(text); val h = 20f; val topY = y - h * 0.5f
        fillRoundRect(canvas, x, topY, w, h, 0xFFDCB96A.toInt(), alpha, 3f)
        drawHorizontalLine(x + 2f, x + w - 2f, topY, alpha * 0.55f, 0xFFFFF5D1.toInt(), canvas)
        drawHorizontalLine(x + 2f, x + w - 2f, y + 9f, alpha, 0xFF8C6A2C.toInt(), canvas)
        drawText(canvas, x + 7f, y - 0.5f, text, fontPrimary, 12f, 0xFF2A1D08.toInt(), alpha)
        return w
    }
    fun measureChip(text: String): Float = measureText(text, fontPrimary, 12f, 0f) + 14f
    /**
     * The rect is inset by half a pixel so the 1 px stroke falls on whole pixels inside the given
     * bounds. dashed uses 4 px on, 4 px off.
     */
    fun drawOutline(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, color: Int, alpha: Float, dashed: Boolean){
        if (alpha <= 0.003f) return
        strokePaint.color = (color and 0x00FFFFFF) or (lerpScaleOffset(alpha, 0f, 1f, Color.alpha(color).toFloat(), 0.5f).toInt() shl 24)
        strokePaint.strokeWidth = 1f
        strokePaint.pathEffect = if (dashed) dashEffect else null
        canvas.drawRect(x + 0.5f, y + 0.5f, x + w - 0.5f, y + h - 0.5f, strokePaint)
    }
    /**
     * Text is wrapped to width at 15 px, at most two lines, and the second line ends with an
     * ellipsis when cut. The colour is set on the cached layout's own paint on every call, so one
     * layout serves any alpha.
     */
    fun drawWrappedText(canvas: Canvas, x: Float, y: Float, width: Float, s: String, font: Typeface, alpha: Float){
        if (s.isEmpty() || alpha <= 0.003f) return
        val layout = getLayout(s, font, width)
        layout.paint.color = (lerpScaleOffset(alpha, 0f, 1f, Color.alpha(0xFFAAA4D0.toInt()).toFloat(), 0.5f).toInt() shl 24) or 0xAAA4D0
        textMarks?.let {
            layout.height
            (0 until layout.lineCount).any { line -> layout.getEllipsisCount(line) > 0 }
            it.add(Sentinel())
        }
        canvas.save(); canvas.translate(x, y); layout.draw(canvas); canvas.restore()
    }
    /**
     * Layouts are cached by string, integer width, size, line limit and font hash. The width is
     * truncated, so 200.9 and 200.1 share an entry.
     */
    private fun getLayout(stringValue: String, font: Typeface, w: Float): StaticLayout {
        val displayString = stringValue
        val width = w.toInt()
        val key = displayString + "|" + width + "|" + 15f + "|" + 2 + "|" + font.hashCode()
        return layoutCache.getOrPut(key) {
            textPaint.typeface = font; textPaint.textSize = 15f; textPaint.letterSpacing = 0f
            // The layout gets its own copy of textPaint, so later changes to the shared paint do
            // not alter cached layouts.
            StaticLayout.Builder.obtain(displayString, 0, displayString.length, TextPaint(textPaint), width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .setLineSpacing(0f, 0.92f)
                .setMaxLines(2)
                .setEllipsize(TextUtils.TruncateAt.END)
                .build()
        }
    }

    /**
     * Unlike the other primitives, this draws even at zero alpha, and it leaves strokePaint at 1.5
     * px with no dash.
     */
    fun drawSeparator(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, alpha: Float){
        strokePaint.color = (lerpScaleOffset(alpha, 0f, 1f, Color.alpha(0xFFDCB96A.toInt()).toFloat(), 0.5f).toInt() shl 24) or 0xDCB96A
        strokePaint.strokeWidth = 1.5f
        strokePaint.pathEffect = null
        canvas.drawLine(x1, y1, x2, y2, strokePaint)
    }

    /**
     * Draws a filled triangle centred near (x, y). For RIGHT, the back edge is at x − 0.3·size and
     * the tip at x + 0.35·size, and UP and DOWN use the same proportions vertically.
     */
    fun drawArrow(canvas: Canvas, x: Float, y: Float, size: Float, dir: Arrow, color: Int, alpha: Float) {
        if (alpha <= 0.003f) return
        val s = size * 0.5f
        tempPath.reset()
        when (dir) {
            Arrow.RIGHT -> { val back = x - s * 0.6f; tempPath.moveTo(back, y - s); tempPath.lineTo(x + s * 0.7f, y); tempPath.lineTo(back, y + s) }
            Arrow.UP -> { tempPath.moveTo(x - s, y + s * 0.6f); tempPath.lineTo(x, y - s * 0.7f); tempPath.lineTo(x + s, y + s * 0.6f) }
            Arrow.DOWN -> { tempPath.moveTo(x - s, y - s * 0.6f); tempPath.lineTo(x, y + s * 0.7f); tempPath.lineTo(x + s, y - s * 0.6f) }
        }
        tempPath.close()
        fillPaint.color = (lerpScaleOffset(alpha, 0f, 1f, Color.alpha(color).toFloat(), 0.5f).toInt() shl 24) or (color and 0x00FFFFFF)
        canvas.drawPath(tempPath, fillPaint)
    }

    /**
     * Latin text uses the menu font for bold and the cached NotoSans body font otherwise. Text
     * with any other character uses the platform default faces.
     */
    fun pickFont(text: String, bold: Boolean): Typeface {
        // Anything outside printable Latin-1 and a few typographic marks falls back to the system font
        val cjk = text.any { ch -> !(ch >= ' ' && ch < '\u007F' || ch >= '\u00A0' && ch < '\u0100'
                || ch in "\u00B7\u2014\u2013\u2026\u00D7\u2018\u2019\u201C\u201D") }
        return when {
            !cjk && bold -> EmuHelpers.getMenuFont(activity)
            !cjk -> EmuHelpers.fallbackFont ?: EmuHelpers.loadFont(activity, "menu-fonts/NotoSansSC-450.ttf", 450).also { f -> EmuHelpers.fallbackFont = f }
            bold -> Typeface.DEFAULT_BOLD
            else -> Typeface.DEFAULT
        }
    }

    companion object {
        private fun formatPercent(level: BatteryLevel): String = "${level.level}%"
    }

    /**
     * Returns only the time width when the level is negative. Otherwise it adds fixed gaps (27.5,
     * 14 and 7), 11 more when charging, and the percent either as a chip or as plain 17 px
     * pixel-font text.
     */
    fun measureLevelRow(time: String, level: BatteryLevel): Float {
        val timeW = measureText(time, fontPixel, 24f, 0f)
        if (level.level < 0) return timeW
        val percentW = if (level.isLevelValid()) measureChip(formatPercent(level)) else measureText(formatPercent(level), fontPixel, 17f, 0f)
        return (if (level.charging) 11f else 0f) + 27.5f + (timeW + 14f) + 7f + percentW
    }
}
