/*
 * Draws the on-screen control art with Android Canvas: round buttons on a disc or a lens face,
 * joystick plates with knobs, menu rows and tabs, and text captions. The package-visible drawing
 * methods each build their own shading and rims, then call icon, which picks a glyph by its string
 * id and draws it around a centre point in multiples of a half-size h. All methods share one
 * Paint, one text Paint, one Path and one RectF, and each call overwrites their style, colour,
 * shader, stroke width and cap. Calls must therefore not interleave. Most helpers set the paint
 * state they need before drawing, and they clear a shader right after using it so later
 * solid-colour drawing is not tinted.
 */
package org.libsdl.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

// Draws the vector art for the on-screen controls: buttons, sticks, menu
// rows and tabs.
final class SpyArt {

    /**
     * Shared paint for every shape. Stroke width, colour, style and cap all carry over from one
     * call to the next, so each method sets them before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Text paint used only through caption and fitSize. The centre alignment set in the
     * constructor makes the x passed to drawText the horizontal centre of the string.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch path reused by every glyph and piece, so each shape starts with path.reset().
     */
    private final Path path = new Path();
    /**
     * Scratch rectangle for arcs, ovals and round rects. In tab, a parameter with the same name
     * hides it, so it is reached there through this.rect.
     */
    private final RectF rect = new RectF();

    private Typeface face;

    // Palette.
    static final int GOLD = 0xFFD2BFA2;
    static final int DARK_RED = 0xFF5A1010;
    static final int CORAL = 0xFFFF6A55;
    private static final int FRAME = 0xFF8E1C18;
    private static final int OUTLINE = 0xFF0A0404;
    private static final int ICON = 0xFFD9C7AE;
    private static final int LIT = 0xFFFFE4D6;
    /**
     * These two colours are the ends of the diagonal gradients that ring, row and tab use for
     * their metallic rims.
     */
    private static final int RIM_LIGHT = 0xFFC09A62;
    private static final int RIM_DARK = 0xFF4A1410;

    /**
     * Sets the bold serif face and centre alignment once. Every caption depends on this alignment
     * to centre its text on cx.
     */
    SpyArt(final Context context) {
        face = Typeface.create(Typeface.SERIF, Typeface.BOLD);
        textPaint.setTypeface(face);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    // MARK: drawing helpers

    private void chevron(final Canvas canvas, final float cx, final float cy,
                         final float half, final boolean upright) {
        // b is a signed half-height: upright makes it negative, so the apex (cy + b/2) lies above
        // the arms and the chevron points up. For example, half = 10 and upright give b = -5.5,
        // with arms at cy + 2.75 and apex at cy - 2.75. The path is left open and uses whatever
        // paint state the caller set.
        final float b = (upright ? -1 : 1) * half * 0.55f;
        path.reset();
        path.moveTo(cx - half * 0.6f, cy - b * 0.5f);
        path.lineTo(cx, cy + b * 0.5f);
        path.lineTo(cx + half * 0.6f, cy - b * 0.5f);
        canvas.drawPath(path, paint);
    }

    // Radially shaded disc with an inner rim; the palette changes when
    // pressed.
    private void disc(final Canvas canvas, final float cx, final float cy,
                      final float r, final boolean lit) {
        paint.setStyle(Paint.Style.FILL);
        // The gradient centre sits 0.2r above the disc centre, which gives a highlight near the
        // top. Its radius is 1.1r, so the last colour stop falls just past the edge.
        paint.setShader(new RadialGradient(cx, cy - r * 0.2f, r * 1.1f,
                new int[] {
                        lit ? 0xE0C02020 : 0xB8380A0A,
                        lit ? 0xD0600C0C : 0xB01A0606,
                        lit ? 0xC8200404 : 0xB80A0404
                }, new float[] { 0f, 0.6f, 1f }, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, paint);
        // The shader must be cleared here, or the inner rim stroke below would be painted with the
        // gradient instead of its solid colour.
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        // The rim width scales with the radius but never drops below 1 px. For example, r = 100
        // gives 2.2 px.
        paint.setStrokeWidth(Math.max(1f, r * 0.022f));
        paint.setColor(lit ? 0xCCFFB090 : 0x88B08850);
        canvas.drawCircle(cx, cy, r * 0.84f, paint);
    }

    /**
     * Scales size linearly so the text's measured width equals maxW, and returns size unchanged
     * when the text already fits. For example, size 20 with a width of 150 and maxW 100 gives
     * 13.33. Empty text measures 0 and keeps size. The text paint is left at the trial size, but
     * caption sets its own size before drawing.
     */
    private float fitSize(final String text, final float maxW, final float size) {
        textPaint.setTextSize(size);
        final float w = textPaint.measureText(text);
        return w > maxW ? size * maxW / w : size;
    }

    // MARK: the glyphs, paint space centred on (cx, cy), radius h

    private void icon(final Canvas canvas, final String id, final float cx,
                      final float cy, final float h, final int inkLit) {
        // Every glyph starts from a round-capped stroke 20% of h wide, with a 2 px minimum, in the
        // ink colour. Cases that switch to FILL do not always switch back. The next icon call
        // resets the style here, but code that draws after icon must set its own style.
        strokeStyle(Math.max(2f, h * 0.2f), inkLit);
        switch (id) {
            case "A": {
                final float L = h * 0.75f;
                // Two upward chevrons stacked 0.5h apart, each with a half-width of 0.75h.
                chevron(canvas, cx, cy - h * 0.15f, L, true);
                chevron(canvas, cx, cy + h * 0.35f, L, true);
                break;
            }
            case "B": {
                final float L = h * 0.75f;
                // The same pair of chevrons as A, pointing down, with the vertical offsets
                // mirrored.
                chevron(canvas, cx, cy - h * 0.35f, L, false);
                chevron(canvas, cx, cy + h * 0.15f, L, false);
                break;
            }
            case "X":
            case "HK": {
                // X and HK share this drawing: a filled circle above a filled trapezoid. Both
                // shapes use the FILL style set here.
                paint.setStyle(Paint.Style.FILL);
                final float r = h * 0.42f;
                canvas.drawCircle(cx, cy - h * 0.25f, r, paint);
                path.reset();
                path.moveTo(cx - h * 0.22f, cy);
                path.lineTo(cx + h * 0.22f, cy);
                path.lineTo(cx + r, cy + h * 0.9f);
                path.lineTo(cx - r, cy + h * 0.9f);
                path.close();
                canvas.drawPath(path, paint);
                break;
            }
            case "Y": {
                rect.set(cx - h * 0.8f, cy - h * 0.8f, cx + h * 0.8f, cy + h * 0.8f);
                // Android measures arc angles in degrees clockwise from the 3 o'clock direction.
                // The arc starts at -60° (upper right) and sweeps 290° clockwise.
                canvas.drawArc(rect, -60, 290, false, paint);
                // Recomputes the arc's start point so the hook lines meet it. With cos(-60°) = 0.5
                // and sin(-60°) ≈ -0.866, it lands at (cx + 0.4h, cy - 0.69h).
                final float ex = cx + (float) Math.cos(Math.toRadians(-60)) * h * 0.8f;
                final float ey = cy + (float) Math.sin(Math.toRadians(-60)) * h * 0.8f;
                path.reset();
                path.moveTo(ex + h * 0.1f, ey - h * 0.55f);
                path.lineTo(ex, ey);
                path.lineTo(ex + h * 0.62f, ey + h * 0.12f);
                canvas.drawPath(path, paint);
                break;
            }
            case "AA": {
                // Draws the same rounded body and four small rounded rects as ML, scaled by S =
                // 0.62 and moved down by 0.12h. It then adds a 300° arc of radius 0.9h, with two
                // lines meeting at (sx, sy) near the arc's start.
                final float S = 0.62f;
                rect.set(cx - h * 0.7f * S, cy - h * 0.35f * S + h * 0.12f,
                        cx + h * 0.6f * S, cy + h * 0.85f * S + h * 0.12f);
                canvas.drawRoundRect(rect, h * 0.3f * S, h * 0.3f * S, paint);
                for (int i = 0; i < 4; i++) {
                    final float bx = cx - h * 0.55f * S + i * h * 0.36f * S;
                    rect.set(bx - h * 0.17f * S, cy - h * 0.85f * S + h * 0.12f,
                            bx + h * 0.17f * S, cy - h * 0.3f * S + h * 0.12f);
                    canvas.drawRoundRect(rect, h * 0.15f * S, h * 0.15f * S, paint);
                }
                rect.set(cx - h * 0.9f, cy - h * 0.9f, cx + h * 0.9f, cy + h * 0.9f);
                canvas.drawArc(rect, -60, 300, false, paint);
                final float sx = cx + h * 0.45f;
                final float sy = cy - h * 0.78f;
                canvas.drawLine(sx, sy, cx + h * 0.9f, cy - h * 0.55f, paint);
                canvas.drawLine(sx, sy, cx + h * 0.55f, cy - h * 0.28f, paint);
                break;
            }
            case "AG": {
                rect.set(cx - h * 0.45f, cy - h * 0.27f, cx + h * 0.45f, cy + h * 0.27f);
                canvas.drawRoundRect(rect, h * 0.1f, h * 0.1f, paint);
                canvas.drawCircle(cx + h * 0.32f, cy, h * 0.04f, paint);
                rect.set(cx - h * 0.9f, cy - h * 0.9f, cx + h * 0.9f, cy + h * 0.9f);
                // Two 110° arcs on opposite sides of a 0.9h circle, starting at 215° and at 35°,
                // each with an arrowhead at its clockwise end. For side 0 the end is at 325°.
                for (int side = 0; side < 2; side++) {
                    final float start = side == 0 ? 215 : 35;
                    canvas.drawArc(rect, start, 110, false, paint);
                    final double end = Math.toRadians(start + 110);
                    final float px = cx + (float) Math.cos(end) * h * 0.9f;
                    final float py = cy + (float) Math.sin(end) * h * 0.9f;
                    // (tx, ty) is the unit tangent in the direction of increasing angle, which is
                    // clockwise on screen. Each barb rotates the reversed tangent by ±32° and runs
                    // 0.3h back from the arc end.
                    final float tx = (float) -Math.sin(end);
                    final float ty = (float) Math.cos(end);
                    for (int s = -1; s <= 1; s += 2) {
                        final double barb = Math.toRadians(s * 32);
                        final float fx = (float) (-tx * Math.cos(barb) - (-ty) * Math.sin(barb));
                        final float fy = (float) (-tx * Math.sin(barb) + (-ty) * Math.cos(barb));
                        canvas.drawLine(px, py, px + fx * h * 0.3f, py + fy * h * 0.3f, paint);
                    }
                }
                break;
            }
            case "AM": {
                final float ty = cy - h * 0.85f;
                canvas.drawLine(cx - h * 0.6f, ty, cx + h * 0.6f, ty, paint);
                canvas.drawLine(cx - h * 0.6f, cy + h * 0.85f,
                        cx + h * 0.6f, cy + h * 0.85f, paint);
                // The path joins the top-left, top-right, bottom-left and bottom-right corners,
                // then closes back to the top-left. The outline crosses itself at the centre and
                // forms two triangles between the two bars.
                path.reset();
                path.moveTo(cx - h * 0.45f, ty);
                path.lineTo(cx + h * 0.45f, ty);
                path.lineTo(cx - h * 0.45f, cy + h * 0.85f);
                path.lineTo(cx + h * 0.45f, cy + h * 0.85f);
                path.close();
                canvas.drawPath(path, paint);
                break;
            }
            case "AN": {
                canvas.drawCircle(cx, cy, h * 0.42f, paint);
                canvas.drawCircle(cx, cy, h * 0.08f, paint);
                // A corner bracket at each of (±0.85h, ±0.85h). Each bracket has two legs that run
                // toward the centre lines and stop 0.45h from the centre.
                for (int sx = -1; sx <= 1; sx += 2) {
                    for (int sy = -1; sy <= 1; sy += 2) {
                        final float tx = cx + sx * h * 0.85f;
                        final float ty = cy + sy * h * 0.85f;
                        canvas.drawLine(tx, ty, tx, cy + sy * h * 0.45f, paint);
                        canvas.drawLine(tx, ty, cx + sx * h * 0.45f, ty, paint);
                    }
                }
                break;
            }
            case "BD": {
                // A large circle offset down-left, a small rectangle above it, a bent two-segment
                // line to the right, and a small circle at the upper left.
                canvas.drawCircle(cx - h * 0.1f, cy + h * 0.25f, h * 0.55f, paint);
                rect.set(cx - h * 0.35f, cy - h * 0.55f,
                        cx + h * 0.15f, cy - h * 0.25f);
                canvas.drawRect(rect, paint);
                canvas.drawLine(cx + h * 0.15f, cy - h * 0.5f,
                        cx + h * 0.6f, cy - h * 0.1f, paint);
                canvas.drawLine(cx + h * 0.6f, cy - h * 0.1f,
                        cx + h * 0.55f, cy + h * 0.35f, paint);
                canvas.drawCircle(cx - h * 0.6f, cy - h * 0.7f, h * 0.2f, paint);
                break;
            }
            case "CH": {
                // A six-vertex closed zigzag. It runs from the upper right to the lower left and
                // steps sideways at the middle.
                path.reset();
                path.moveTo(cx + h * 0.25f, cy - h * 0.9f);
                path.lineTo(cx - h * 0.45f, cy + h * 0.1f);
                path.lineTo(cx, cy + h * 0.1f);
                path.lineTo(cx - h * 0.25f, cy + h * 0.9f);
                path.lineTo(cx + h * 0.45f, cy - h * 0.15f);
                path.lineTo(cx, cy - h * 0.15f);
                path.close();
                canvas.drawPath(path, paint);
                break;
            }
            case "CP": {
                // The circle is stroked with the style from strokeStyle, and only the triangle
                // after it is filled.
                canvas.drawCircle(cx, cy, h * 0.75f, paint);
                path.reset();
                path.moveTo(cx, cy - h * 0.6f);
                path.lineTo(cx + h * 0.22f, cy + h * 0.2f);
                path.lineTo(cx - h * 0.22f, cy + h * 0.2f);
                path.close();
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, paint);
                break;
            }
            case "FL": {
                final float ey = cy - h * 0.2f;
                final float er = h * 0.45f;
                rect.set(cx - er, ey - er, cx + er, ey + er);
                // The arc runs clockwise from 140° through 260°, which leaves a gap at the bottom.
                // The lines below start near its open ends and narrow to a base at cy + 0.5h.
                canvas.drawArc(rect, 140, 260, false, paint);
                canvas.drawLine(cx - er * 0.64f, ey + er * 0.77f,
                        cx - er * 0.4f, cy + h * 0.5f, paint);
                canvas.drawLine(cx + er * 0.64f, ey + er * 0.77f,
                        cx + er * 0.4f, cy + h * 0.5f, paint);
                canvas.drawLine(cx - er * 0.4f, cy + h * 0.5f,
                        cx + er * 0.4f, cy + h * 0.5f, paint);
                canvas.drawLine(cx - er * 0.3f, cy + h * 0.75f,
                        cx + er * 0.3f, cy + h * 0.75f, paint);
                // Five short rays at -170°, -130°, -90°, -50° and -10°. They fan across the top of
                // the arc, between 1.35 and 1.75 times its radius.
                for (int i = -2; i <= 2; i++) {
                    final double ang = Math.toRadians(i * 40 - 90);
                    final float fx = (float) Math.cos(ang);
                    final float fy = (float) Math.sin(ang);
                    canvas.drawLine(cx + fx * er * 1.35f, ey + fy * er * 1.35f,
                            cx + fx * er * 1.75f, ey + fy * er * 1.75f, paint);
                }
                break;
            }
            case "IV": {
                // A rounded body, a smaller rounded box on top of it, and a horizontal line across
                // the body at cy + 0.1h.
                rect.set(cx - h * 0.8f, cy - h * 0.35f,
                        cx + h * 0.8f, cy + h * 0.7f);
                canvas.drawRoundRect(rect, h * 0.15f, h * 0.15f, paint);
                rect.set(cx - h * 0.35f, cy - h * 0.75f,
                        cx + h * 0.35f, cy - h * 0.35f);
                canvas.drawRoundRect(rect, h * 0.1f, h * 0.1f, paint);
                canvas.drawLine(cx - h * 0.8f, cy + h * 0.1f,
                        cx + h * 0.8f, cy + h * 0.1f, paint);
                break;
            }
            case "KB": {
                // Uses the coordinate form of drawRoundRect, so the scratch rect is not touched
                // here.
                canvas.drawRoundRect(cx - h, cy - h * 0.62f, cx + h, cy + h * 0.62f,
                        h * 0.15f, h * 0.15f, paint);
                paint.setStyle(Paint.Style.FILL);
                // Two rows of five filled dots, 0.33h apart, spanning from -0.66h to +0.66h
                // across. The style returns to STROKE afterwards so the bar below is drawn as a
                // line.
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 5; col++) {
                        canvas.drawCircle(cx - h * 0.66f + col * h * 0.33f,
                                cy - h * 0.28f + row * h * 0.3f,
                                h * 0.08f, paint);
                    }
                }
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(cx - h * 0.42f, cy + h * 0.34f,
                        cx + h * 0.42f, cy + h * 0.34f, paint);
                break;
            }
            case "LB":
            case "RB": {
                // dir = -1 for LB mirrors every x offset, so the chevron points left and the bar
                // sits on its right. RB is the same shape mirrored.
                final float dir = id.equals("LB") ? -1 : 1;
                path.reset();
                path.moveTo(cx - dir * h * 0.15f, cy - h * 0.7f);
                path.lineTo(cx + dir * h * 0.55f, cy);
                path.lineTo(cx - dir * h * 0.15f, cy + h * 0.7f);
                canvas.drawPath(path, paint);
                canvas.drawLine(cx - dir * h * 0.7f, cy - h * 0.45f,
                        cx - dir * h * 0.7f, cy + h * 0.45f, paint);
                break;
            }
            case "LR":
            case "LL": {
                final boolean mirror = id.equals("LR");
                // LR is the LL drawing mirrored by a horizontal scale of -1 about cx. The save and
                // restore sit under the same flag, so the canvas matrix always returns to what it
                // was before the glyph.
                if (mirror) {
                    canvas.save();
                    canvas.scale(-1, 1, cx, cy);
                }
                canvas.drawLine(cx + h * 0.55f, cy + h * 0.7f,
                        cx - h * 0.35f, cy - h * 0.7f, paint);
                rect.set(cx - h * 0.9f, cy - h * 0.9f, cx + h * 0.9f, cy + h * 0.9f);
                // An arc from 200° sweeping 140° over the top of a 0.9h circle, crossed by the
                // diagonal line above.
                canvas.drawArc(rect, 200, 140, false, paint);
                if (mirror) {
                    canvas.restore();
                }
                break;
            }
            case "LT": {
                canvas.drawCircle(cx, cy, h * 0.55f, paint);
                // Four crosshair lines run from 0.3h out to 0.95h. This leaves a gap in the middle
                // and lets them cross the 0.55h circle.
                final float outer = h * 0.95f;
                final float inner = h * 0.3f;
                canvas.drawLine(cx, cy - outer, cx, cy - inner, paint);
                canvas.drawLine(cx, cy + inner, cx, cy + outer, paint);
                canvas.drawLine(cx - outer, cy, cx - inner, cy, paint);
                canvas.drawLine(cx + inner, cy, cx + outer, cy, paint);
                break;
            }
            case "MK": {
                // A rounded body with a three-line handle rising to cy - 0.85h, and a plus sign
                // inside the body.
                rect.set(cx - h * 0.8f, cy - h * 0.6f, cx + h * 0.8f, cy + h * 0.75f);
                canvas.drawRoundRect(rect, h * 0.18f, h * 0.18f, paint);
                final float ty = cy - h * 0.85f;
                canvas.drawLine(cx - h * 0.25f, cy - h * 0.6f,
                        cx - h * 0.25f, ty, paint);
                canvas.drawLine(cx - h * 0.25f, ty, cx + h * 0.25f, ty, paint);
                canvas.drawLine(cx + h * 0.25f, ty, cx + h * 0.25f, cy - h * 0.6f, paint);
                canvas.drawLine(cx, cy - h * 0.25f, cx, cy + h * 0.45f, paint);
                canvas.drawLine(cx - h * 0.35f, cy + h * 0.1f,
                        cx + h * 0.35f, cy + h * 0.1f, paint);
                break;
            }
            case "ML": {
                // A rounded body with four small rounded rects along its top, spaced 0.36h apart.
                // AA draws the same body scaled down.
                rect.set(cx - h * 0.7f, cy - h * 0.35f, cx + h * 0.6f, cy + h * 0.85f);
                canvas.drawRoundRect(rect, h * 0.3f, h * 0.3f, paint);
                for (int i = 0; i < 4; i++) {
                    final float bx = cx - h * 0.55f + i * h * 0.36f;
                    rect.set(bx - h * 0.17f, cy - h * 0.85f, bx + h * 0.17f, cy - h * 0.3f);
                    canvas.drawRoundRect(rect, h * 0.15f, h * 0.15f, paint);
                }
                canvas.drawLine(cx - h * 0.7f, cy + h * 0.15f,
                        cx + h * 0.05f, cy + h * 0.05f, paint);
                break;
            }
            case "MS": {
                // A tall rounded rectangle with three short lines inside at -0.4h, 0 and +0.4h.
                rect.set(cx - h * 0.6f, cy - h * 0.8f, cx + h * 0.6f, cy + h * 0.8f);
                canvas.drawRoundRect(rect, h * 0.12f, h * 0.12f, paint);
                for (int i = -1; i <= 1; i++) {
                    final float ty = cy + i * h * 0.4f;
                    canvas.drawLine(cx - h * 0.3f, ty, cx + h * 0.3f, ty, paint);
                }
                break;
            }
            case "PD": {
                rect.set(cx - h * 0.9f, cy - h * 0.55f, cx + h * 0.9f, cy + h * 0.55f);
                // A rounded body whose corner radius is close to half its 1.1h height, giving a
                // pill shape. It holds a plus sign on the left and two filled dots on the right.
                canvas.drawRoundRect(rect, h * 0.45f, h * 0.45f, paint);
                canvas.drawLine(cx - h * 0.5f, cy, cx - h * 0.1f, cy, paint);
                final float ix = cx - h * 0.3f;
                canvas.drawLine(ix, cy - h * 0.2f, ix, cy + h * 0.2f, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx + h * 0.25f, cy + h * 0.12f, h * 0.1f, paint);
                canvas.drawCircle(cx + h * 0.52f, cy - h * 0.12f, h * 0.1f, paint);
                break;
            }
            case "QL": {
                // An open tray (a base and two short sides) with a vertical shaft and a downward
                // chevron that ends at cy + 0.4h.
                final float dy = cy + h * 0.75f;
                canvas.drawLine(cx - h * 0.75f, dy, cx + h * 0.75f, dy, paint);
                canvas.drawLine(cx - h * 0.75f, cy + h * 0.3f,
                        cx - h * 0.75f, dy, paint);
                canvas.drawLine(cx + h * 0.75f, cy + h * 0.3f,
                        cx + h * 0.75f, dy, paint);
                canvas.drawLine(cx, cy - h * 0.8f, cx, cy + h * 0.35f, paint);
                path.reset();
                path.moveTo(cx - h * 0.45f, cy - h * 0.05f);
                path.lineTo(cx, cy + h * 0.4f);
                path.lineTo(cx + h * 0.45f, cy - h * 0.05f);
                canvas.drawPath(path, paint);
                break;
            }
            case "QS": {
                // A rounded square with two plain rectangles inside, one along the top edge and
                // one along the bottom edge.
                rect.set(cx - h * 0.75f, cy - h * 0.75f, cx + h * 0.75f, cy + h * 0.75f);
                canvas.drawRoundRect(rect, h * 0.15f, h * 0.15f, paint);
                rect.set(cx - h * 0.4f, cy - h * 0.75f, cx + h * 0.4f, cy - h * 0.15f);
                canvas.drawRect(rect, paint);
                rect.set(cx - h * 0.45f, cy + h * 0.2f, cx + h * 0.45f, cy + h * 0.75f);
                canvas.drawRect(rect, paint);
                break;
            }
            case "SE": {
                // Two rounded squares of side h, offset diagonally so they overlap in the middle.
                rect.set(cx - h * 0.75f, cy - h * 0.5f, cx + h * 0.25f, cy + h * 0.5f);
                canvas.drawRoundRect(rect, h * 0.15f, h * 0.15f, paint);
                rect.set(cx - h * 0.25f, cy - h * 0.1f, cx + h * 0.75f, cy + h * 0.9f);
                canvas.drawRoundRect(rect, h * 0.15f, h * 0.15f, paint);
                break;
            }
            case "ST":
                for (int i = -1; i <= 1; i++) {
                    final float ty = cy + i * h * 0.5f;
                    canvas.drawLine(cx - h * 0.75f, ty, cx + h * 0.75f, ty, paint);
                }
                break;
            case "SU":
                for (int i = -1; i <= 1; i++) {
                    final float ty = cy + i * h * 0.55f;
                    canvas.drawLine(cx - h * 0.8f, ty, cx + h * 0.8f, ty, paint);
                    // The knob x depends on the row: -0.3h on the top line, +0.3h on the middle
                    // line and +0.1h on the bottom line. The style goes back to STROKE after each
                    // knob so the next row's line is stroked.
                    final float kx = cx + (i == 0 ? 0.3f : i < 0 ? -0.3f : 0.1f) * h;
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(kx, ty, h * 0.2f, paint);
                    paint.setStyle(Paint.Style.STROKE);
                }
                break;
            case "S1":
            case "S2":
            case "S3":
            case "S4":
            case "S5":
            case "S6":
            case "S7":
            case "S8":
            case "S9":
                // Draws the digit after the S as text, using caption and the text paint at 1.7h.
                // This is why button also gives the text paint a shadow for these ids.
                caption(canvas, id.substring(1), cx, cy, h * 1.7f, inkLit);
                break;
            case "RT":
                for (int i = -1; i <= 1; i++) {
                    path.reset();
                    final float bx = cx + i * h * 0.42f;
                    // Three blades 0.42h apart, each closed from two quadratic curves with
                    // different control points, which makes a thin curved sliver. Each blade sets
                    // its own FILL_AND_STROKE style and a thinner width, and these stay on the
                    // paint after the glyph.
                    path.moveTo(bx + h * 0.42f, cy - h * 0.92f);
                    path.quadTo(bx + h * 0.12f, cy - h * 0.05f,
                            bx - h * 0.38f, cy + h * 0.9f);
                    path.quadTo(bx + h * 0.02f, cy - h * 0.05f,
                            bx + h * 0.42f, cy - h * 0.92f);
                    path.close();
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setStrokeWidth(Math.max(1.5f, h * 0.08f));
                    canvas.drawPath(path, paint);
                }
                break;
            case "UN": {
                rect.set(cx - h * 0.7f, cy - h * 0.5f, cx + h * 0.7f, cy + h * 0.9f);
                // An arc starting at 180° (the left point) and sweeping 230° clockwise over the
                // top. (hx, hy) is that starting point: the left edge of the rect at the vertical
                // centre, cy + 0.2h.
                canvas.drawArc(rect, 180, 230, false, paint);
                final float hx = cx - h * 0.7f;
                final float hy = cy + h * 0.2f;
                // A stem running down from the arc's start, with two barbs forming an arrowhead at
                // its lower end.
                canvas.drawLine(hx, hy, hx, hy + h * 0.5f, paint);
                canvas.drawLine(hx, hy + h * 0.5f, cx - h * 1.0f, hy + h * 0.15f, paint);
                canvas.drawLine(hx, hy + h * 0.5f, cx - h * 0.4f, hy + h * 0.15f, paint);
                break;
            }
            case "VB": {
                // A closed outline of four quadratic curves, symmetric about cx and pointed at the
                // bottom, with a centre line through it.
                path.reset();
                path.moveTo(cx, cy - h * 0.9f);
                path.quadTo(cx + h * 0.45f, cy - h * 0.62f, cx + h * 0.8f, cy - h * 0.68f);
                path.quadTo(cx + h * 0.82f, cy + h * 0.45f, cx, cy + h * 0.95f);
                path.quadTo(cx - h * 0.82f, cy + h * 0.45f, cx - h * 0.8f, cy - h * 0.68f);
                path.quadTo(cx - h * 0.45f, cy - h * 0.62f, cx, cy - h * 0.9f);
                path.close();
                canvas.drawPath(path, paint);
                canvas.drawLine(cx, cy - h * 0.55f, cx, cy + h * 0.6f, paint);
                break;
            }
            case "VC": {
                // An oval at the top, a crossbar just below it, and a vertical line running down
                // to cy + 0.95h.
                rect.set(cx - h * 0.32f, cy - h * 0.95f, cx + h * 0.32f, cy - h * 0.2f);
                canvas.drawOval(rect, paint);
                canvas.drawLine(cx - h * 0.65f, cy - h * 0.1f, cx + h * 0.65f, cy - h * 0.1f, paint);
                canvas.drawLine(cx, cy - h * 0.2f, cx, cy + h * 0.95f, paint);
                break;
            }
            case "VD":
            case "VE": {
                path.reset();
                // Two quadratic curves between the left and right points form an almond outline,
                // with a filled upright oval at its centre.
                path.moveTo(cx - h * 0.95f, cy);
                path.quadTo(cx, cy - h * 0.95f, cx + h * 0.95f, cy);
                path.quadTo(cx, cy + h * 0.95f, cx - h * 0.95f, cy);
                path.close();
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.FILL);
                rect.set(cx - h * 0.14f, cy - h * 0.4f, cx + h * 0.14f, cy + h * 0.4f);
                canvas.drawOval(rect, paint);
                paint.setStyle(Paint.Style.STROKE);
                // VE is VD plus one diagonal from the lower left to the upper right.
                if (id.equals("VE")) {
                    final float d = h * 0.8f;
                    canvas.drawLine(cx - d, cy + d, cx + d, cy - d, paint);
                }
                break;
            }
            case "VF": {
                rect.set(cx - h * 0.85f, cy - h * 1.05f, cx + h * 0.85f, cy - h * 0.15f);
                // A 140° arc across the top, two filled side triangles, and a filled drop shape
                // below. The style is set back to STROKE at the end.
                canvas.drawArc(rect, 20, 140, false, paint);
                paint.setStyle(Paint.Style.FILL);
                for (int s = -1; s <= 1; s += 2) {
                    path.reset();
                    path.moveTo(cx + s * h * 0.52f, cy - h * 0.32f);
                    path.lineTo(cx + s * h * 0.22f, cy - h * 0.24f);
                    path.lineTo(cx + s * h * 0.36f, cy + h * 0.3f);
                    path.close();
                    canvas.drawPath(path, paint);
                }
                path.reset();
                path.moveTo(cx, cy + h * 0.25f);
                path.quadTo(cx + h * 0.32f, cy + h * 0.62f, cx, cy + h * 0.92f);
                path.quadTo(cx - h * 0.32f, cy + h * 0.62f, cx, cy + h * 0.25f);
                path.close();
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE);
                break;
            }
            case "VH": {
                // A vertical line with a crossbar and a small ring at its top, over an open
                // five-point outline with a pointed bottom.
                canvas.drawLine(cx, cy - h * 0.95f, cx, cy + h * 0.55f, paint);
                canvas.drawLine(cx - h * 0.4f, cy - h * 0.45f,
                        cx + h * 0.4f, cy - h * 0.45f, paint);
                canvas.drawCircle(cx, cy - h * 0.95f, h * 0.08f, paint);
                path.reset();
                path.moveTo(cx - h * 0.3f, cy + h * 0.2f);
                path.lineTo(cx - h * 0.3f, cy + h * 0.75f);
                path.lineTo(cx, cy + h * 0.98f);
                path.lineTo(cx + h * 0.3f, cy + h * 0.75f);
                path.lineTo(cx + h * 0.3f, cy + h * 0.2f);
                canvas.drawPath(path, paint);
                break;
            }
            case "VN":
                // Two open chevrons pointing right, centred 0.35h either side of cx.
                for (int i = -1; i <= 1; i += 2) {
                    path.reset();
                    final float bx = cx + i * h * 0.35f;
                    path.moveTo(bx - h * 0.3f, cy - h * 0.6f);
                    path.lineTo(bx + h * 0.3f, cy);
                    path.lineTo(bx - h * 0.3f, cy + h * 0.6f);
                    canvas.drawPath(path, paint);
                }
                break;
            case "VW": {
                // The same almond curves as VD, without a close, around a 0.26h circle.
                path.reset();
                path.moveTo(cx - h * 0.9f, cy);
                path.quadTo(cx, cy - h * 0.85f, cx + h * 0.9f, cy);
                path.quadTo(cx, cy + h * 0.85f, cx - h * 0.9f, cy);
                canvas.drawPath(path, paint);
                canvas.drawCircle(cx, cy, h * 0.26f, paint);
                break;
            }
            case "WK":
                // Two ovals, each with a small circle below it. The first sits lower-left and the
                // second upper-right.
                for (int i = 0; i < 2; i++) {
                    final float bx = cx + (i == 0 ? -h * 0.42f : h * 0.42f);
                    final float by = cy + (i == 0 ? h * 0.28f : -h * 0.28f);
                    rect.set(bx - h * 0.24f, by - h * 0.62f, bx + h * 0.24f, by + h * 0.08f);
                    canvas.drawOval(rect, paint);
                    canvas.drawCircle(bx, by + h * 0.45f, h * 0.15f, paint);
                }
                break;
            case "VM":
                for (int i = -1; i <= 1; i++) {
                    final float ty = cy + i * h * 0.5f;
                    canvas.drawLine(cx - h * 0.8f, ty, cx + h * 0.8f, ty, paint);
                }
                break;
            case "VI": {
                // A rounded body with a V across its top edge and an arch above it. The arch's
                // control point reaches 1.1h above cy.
                rect.set(cx - h * 0.85f, cy - h * 0.35f, cx + h * 0.85f, cy + h * 0.8f);
                canvas.drawRoundRect(rect, h * 0.15f, h * 0.15f, paint);
                path.reset();
                path.moveTo(cx - h * 0.85f, cy - h * 0.2f);
                path.lineTo(cx, cy + h * 0.25f);
                path.lineTo(cx + h * 0.85f, cy - h * 0.2f);
                canvas.drawPath(path, paint);
                path.reset();
                path.moveTo(cx - h * 0.5f, cy - h * 0.35f);
                path.quadTo(cx, cy - h * 1.1f, cx + h * 0.5f, cy - h * 0.35f);
                canvas.drawPath(path, paint);
                break;
            }
            case "VK": {
                // Three rounded squares 0.62h apart with a line under them.
                for (int i = -1; i <= 1; i++) {
                    final float bx = cx + i * h * 0.62f;
                    rect.set(bx - h * 0.26f, cy - h * 0.3f, bx + h * 0.26f, cy + h * 0.3f);
                    canvas.drawRoundRect(rect, h * 0.08f, h * 0.08f, paint);
                }
                canvas.drawLine(cx - h * 0.9f, cy + h * 0.62f,
                        cx + h * 0.9f, cy + h * 0.62f, paint);
                break;
            }
            case "VJ": {
                // For s = -1 and s = 1, draws a mirrored panel whose top and bottom curves both
                // meet the central line.
                for (int s = -1; s <= 1; s += 2) {
                    path.reset();
                    path.moveTo(cx, cy - h * 0.5f);
                    path.quadTo(cx + s * h * 0.45f, cy - h * 0.8f,
                            cx + s * h * 0.95f, cy - h * 0.6f);
                    path.lineTo(cx + s * h * 0.95f, cy + h * 0.6f);
                    path.quadTo(cx + s * h * 0.45f, cy + h * 0.4f,
                            cx, cy + h * 0.7f);
                    canvas.drawPath(path, paint);
                }
                canvas.drawLine(cx, cy - h * 0.5f, cx, cy + h * 0.7f, paint);
                break;
            }
            case "ESC":
                // Two diagonals of 0.65h half-length that cross at the centre.
                canvas.drawLine(cx - h * 0.65f, cy - h * 0.65f, cx + h * 0.65f, cy + h * 0.65f, paint);
                canvas.drawLine(cx + h * 0.65f, cy - h * 0.65f, cx - h * 0.65f, cy + h * 0.65f, paint);
                break;
            case "RTOLD":
                // Filled eight-pointed star, alternating outer and inner radius.
                path.reset();
                // 16 vertices at 22.5° steps, starting at -90° (straight up). Even indices use the
                // outer radius 0.95h and odd ones the inner radius 0.42h.
                for (int i = 0; i < 16; i++) {
                    final double ang = i * Math.PI / 8 - Math.PI / 2;
                    final float pr = i % 2 == 0 ? h * 0.95f : h * 0.42f;
                    final float px = cx + (float) Math.cos(ang) * pr;
                    final float py = cy + (float) Math.sin(ang) * pr;
                    if (i == 0) {
                        path.moveTo(px, py);
                    } else {
                        path.lineTo(px, py);
                    }
                }
                path.close();
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, paint);
                break;
            default:
                // Any id without a case gets a plain stroked circle of radius 0.5h.
                canvas.drawCircle(cx, cy, h * 0.5f, paint);
                break;
        }
        // Puts the cap back to BUTT so the rim strokes drawn later do not inherit round ends. The
        // join and the style are not reset here.
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    // MARK: shared pieces

    private void lens(final Canvas canvas, final float cx, final float cy, final float r) {
        paint.setStyle(Paint.Style.FILL);
        // The highlight centre is shifted up and left of the disc centre. A gradient radius of
        // 1.5r keeps the dark stop beyond the edge, so the far rim never reaches full darkness.
        paint.setShader(new RadialGradient(cx - r * 0.3f, cy - r * 0.35f, r * 1.5f,
                new int[] { 0xFF7A2038, 0xFF35202E, 0xFF17151B },
                new float[] { 0f, 0.55f, 1f }, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, paint);
        paint.setShader(null);
    }

    private void ring(final Canvas canvas, final float cx, final float cy,
                      final float r, final float width) {
        // The gradient runs diagonally from the top-left light rim colour to the bottom-right dark
        // one. The stroke is centred on r, so the ring covers r ± width/2.
        paint.setShader(new LinearGradient(cx - r, cy - r, cx + r, cy + r,
                RIM_LIGHT, RIM_DARK, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setShader(null);
    }

    private void star(final Canvas canvas, final float cx, final float cy, final float r,
                      final int core, final int tail) {
        // One spike each at 0°, 90°, 180° and 270°, which on screen is right, down, left and up.
        for (int i = 0; i < 4; i++) {
            final double ang = Math.PI * i / 2.0;
            final float ux = (float) Math.cos(ang);
            final float uy = (float) Math.sin(ang);
            // Perpendicular to this axis.
            final float vx = -uy;
            final float vy = ux;
            path.reset();
            path.moveTo(cx + ux * r, cy + uy * r);
            // Each spike is split along its axis into two triangles. Both share the tip at r and
            // the centre, and each has a shoulder at 0.2r on its side of the axis. The +v half is
            // filled with core and the -v half with tail. The paint is left in FILL with the tail
            // colour.
            path.lineTo(cx + (ux + vx) * r * 0.2f, cy + (uy + vy) * r * 0.2f);
            path.lineTo(cx, cy);
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(core);
            canvas.drawPath(path, paint);

            path.reset();
            path.moveTo(cx + ux * r, cy + uy * r);
            path.lineTo(cx + (ux - vx) * r * 0.2f, cy + (uy - vy) * r * 0.2f);
            path.lineTo(cx, cy);
            path.close();
            paint.setColor(tail);
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Sets round caps and joins. icon later resets the cap to BUTT but leaves the join round.
     */
    private void strokeStyle(final float width, final int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
    }

    /**
     * Draws count evenly spaced radial lines from r0 to r1, starting at 3 o'clock. For example, 36
     * gives one every 10° and 4 gives the cardinal directions. A count of 0 draws nothing. The
     * round cap is undone before returning.
     */
    private void ticks(final Canvas canvas, final float cx, final float cy,
                       final float r0, final float r1, final int count,
                       final int color, final float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        for (int i = 0; i < count; i++) {
            final double ang = 2 * Math.PI * i / count;
            final float ux = (float) Math.cos(ang);
            final float uy = (float) Math.sin(ang);
            canvas.drawLine(cx + ux * r0, cy + uy * r0, cx + ux * r1, cy + uy * r1, paint);
        }
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    // MARK: the pieces themselves

    void button(final Canvas canvas, final float cx, final float cy, final float r,
                final boolean lit, final String id, final String label) {
        // These ids, and any two-character id made of S and a digit, are drawn as a bare glyph
        // with no disc behind it.
        final boolean coded = id.equals("QS") || id.equals("QL") || id.equals("ESC")
                || id.equals("KB") || id.equals("HK") || id.equals("VW")
                || id.equals("PD")
                || (id.length() == 2 && id.charAt(0) == 'S'
                    && Character.isDigit(id.charAt(1)));
        if (coded) {
            final float halo = r * 0.25f;
            // Both paints get a dark shadow with zero offset and a blur of 0.25r, because the
            // S-digit glyphs draw through the text paint. Both shadows are cleared right after the
            // glyph so later drawing is not shadowed.
            paint.setShadowLayer(halo, 0, 0, 0xE6000000);
            textPaint.setShadowLayer(halo, 0, 0, 0xE6000000);
            // Bare glyphs use a larger half-size (0.42r) than glyphs on a disc (0.36r).
            icon(canvas, id, cx, cy, r * 0.42f, lit ? 0xFFFF5A48 : 0xA6D9C7AE);
            paint.clearShadowLayer();
            textPaint.clearShadowLayer();
        } else {
            // The disc has a radius of 0.9r and shrinks by 5% when lit: r = 100 gives 90 unlit and
            // 85.5 lit.
            disc(canvas, cx, cy, r * 0.9f * (lit ? 0.95f : 1f), lit);
            final float h = r * 0.36f;
            icon(canvas, id, cx, cy, h, lit ? LIT : ICON);
        }
    }

    void buttonLens(final Canvas canvas, final float cx, final float cy, final float r,
                    final boolean lit, final String id, final String label) {
        // A lit lens is drawn 6% smaller, which reads as being pressed in.
        final float gr = lit ? r * 0.94f : r;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x66000000);
        // A translucent black shadow disc, 2% larger and shifted down 0.07gr, drawn first so the
        // lens covers all of it except the lower edge.
        canvas.drawCircle(cx, cy + gr * 0.07f, gr * 1.02f, paint);

        lens(canvas, cx, cy, gr);
        if (lit) {
            paint.setStyle(Paint.Style.FILL);
            // The lit overlay is fully transparent inside 35% of the radius and strongest at the
            // edge.
            paint.setShader(new RadialGradient(cx, cy, gr,
                    new int[] { 0x0058A0A0, 0x8858A0A0 },
                    new float[] { 0.35f, 1f }, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, gr, paint);
            paint.setShader(null);
        }
        final float lw2 = Math.max(1f, gr * 0.02f);
        // 36 ticks, one every 10°, between 0.8gr and 0.87gr. The outer ring drawn next spans
        // 0.86gr to 1.0gr and covers their outer tips.
        ticks(canvas, cx, cy, gr * 0.8f, gr * 0.87f, 36, 0x88C9C9D0, lw2);
        // Inner rim inside the tick ring.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xAA58A0A0);
        paint.setStrokeWidth(Math.max(1f, gr * 0.025f));
        canvas.drawCircle(cx, cy, gr * 0.74f, paint);
        ring(canvas, cx, cy, gr * 0.93f, gr * 0.14f);

        final boolean twoLine = label != null && label.indexOf('\n') >= 0;
        // With a label, the glyph shrinks from 0.38 to 0.3 of the radius and moves up 0.2gr to
        // leave room for the text below.
        final float iconScale = (label == null || label.isEmpty()) ? 0.38f : 0.3f;
        final float by = (label == null || label.isEmpty()) ? 0 : gr * 0.2f;
        icon(canvas, id, cx, cy - by, gr * iconScale, lit ? 0xFFA8DCDC : GOLD);
        if (label != null && !label.isEmpty()) {
            // split drops trailing empty strings, so a label ending in a newline gives one line
            // while twoLine is still true and the smaller base size is used.
            final String[] lines = label.split("\n");
            float size = gr * (twoLine ? 0.2f : 0.24f);
            float fit = 0;
            for (final String line : lines) {
                // fitSize never returns more than size, so fit ends up as the size allowed by the
                // line that fits best. Lines wider than 1.25gr at that size are shrunk again on
                // their own when they are drawn.
                fit = Math.max(fit, fitSize(line, gr * 1.25f, size));
            }
            if (fit > 0) {
                size = Math.min(size, fit);
            }
            final float first = cy + gr * 0.36f - (lines.length - 1) * size * 0.55f;
            for (int i = 0; i < lines.length; i++) {
                caption(canvas, lines[i], cx, first + i * size * 1.1f,
                        fitSize(lines[i], gr * 1.25f, size), lit ? 0xFFA8DCDC : GOLD);
            }
        }
    }

    void caption(final Canvas canvas, final String text, final float cx, final float cy,
                 final float size, final int color) {
        textPaint.setTextSize(size);
        // drawText takes a baseline, so moving down by 0.34 of the size roughly centres the
        // letters on cy.
        final float y = cy + size * 0.34f;

        // Outline pass first, then the fill on top.
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setStrokeWidth(Math.max(2f, size * 0.22f));
        textPaint.setColor(OUTLINE);
        canvas.drawText(text, cx, y, textPaint);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(color);
        canvas.drawText(text, cx, y, textPaint);
    }

    // Draws a round button centred in rect.
    void padButton(final Canvas canvas, final RectF rect, final String id, final boolean lit) {
        // The radius is half the rectangle's width, and its height is ignored, so a non-square
        // rect still gets a circle sized by its width.
        button(canvas, rect.centerX(), rect.centerY(), rect.width() * 0.5f, lit, id, "");
    }

    void row(final Canvas canvas, final RectF rect, final String label,
             final boolean on, final boolean stateful) {
        // The corner radius is 30% of the row height. The gradient uses x = 0 at both ends because
        // only its vertical run from top to bottom matters.
        final float radius = rect.height() * 0.3f;
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom,
                0xEE2A0C0A, 0xEE120606, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setShader(null);
        // A translucent overlay marks a stateful row that is on. Rows that are not stateful never
        // get it.
        if (stateful && on) {
            paint.setColor(0x668E1C18);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.5f, rect.height() * 0.05f));
        paint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
                RIM_LIGHT, RIM_DARK, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setShader(null);

        // Stateful rows get a suffix chosen by on, spaced off with three leading blanks and passed
        // through TouchGamepadOverlay.tr with two alternatives. Other rows show only the label.
        final String text = label + (stateful
                ? TouchGamepadOverlay.tr(on ? "   ON" : "   OFF",
                        on ? "   \u0412\u041a\u041b" : "   \u0412\u042b\u041a\u041b")
                : "");
        // The text starts at 46% of the row height and shrinks only if it is wider than 90% of the
        // row.
        final float size = fitSize(text, rect.width() * 0.9f, rect.height() * 0.46f);
        caption(canvas, text, rect.centerX(), rect.centerY(), size,
                stateful && on ? CORAL : GOLD);
    }

    // The knob sits at (cx + dx*r, cy + dy*r).
    void stick(final Canvas canvas, final float cx, final float cy, final float r,
               final float dx, final float dy) {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new RadialGradient(cx, cy - r * 0.2f, r * 1.05f,
                new int[] { 0x9C380A0A, 0x941A0606, 0xA00A0404 },
                new float[] { 0f, 0.6f, 1f }, Shader.TileMode.CLAMP));
        // The plate fills 0.95r, with its gradient highlight 0.2r above centre. A thin rim at
        // 0.88r and four ticks between 0.86r and 0.97r mark the axes.
        canvas.drawCircle(cx, cy, r * 0.95f, paint);
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, r * 0.012f));
        paint.setColor(0x88B08850);
        canvas.drawCircle(cx, cy, r * 0.88f, paint);
        ticks(canvas, cx, cy, r * 0.86f, r * 0.97f, 4,
                0xCCB08850, Math.max(2f, r * 0.022f));

        // dx and dy are not clamped here, so a full deflection of 1 puts the knob centre at r,
        // just past the 0.95r plate.
        final float px = cx + dx * r;
        final float py = cy + dy * r;
        final float pr = r * 0.3f;
        // The knob is an unlit disc of 0.3r with a filled dot of 22% of its radius at its centre.
        disc(canvas, px, py, pr, false);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xCC8E1C18);
        canvas.drawCircle(px, py, pr * 0.22f, paint);
    }

    void stickLens(final Canvas canvas, final float cx, final float cy, final float r,
                   final float dx, final float dy) {
        paint.setStyle(Paint.Style.FILL);
        // With null positions, the two colours spread evenly from the centre to the edge.
        paint.setShader(new RadialGradient(cx, cy, r,
                new int[] { 0x55201A24, 0x99100E14 }, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, paint);
        paint.setShader(null);

        // 72 fine ticks, one every 5°, with 4 heavier ticks over them at the cardinal points.
        ticks(canvas, cx, cy, r * 0.86f, r * 0.92f, 72,
                0x66C9C9D0, Math.max(1f, r * 0.012f));
        ticks(canvas, cx, cy, r * 0.8f, r * 0.93f, 4,
                0xCC58A0A0, Math.max(2f, r * 0.03f));
        ring(canvas, cx, cy, r * 0.97f, r * 0.05f);

        // Single-letter captions at 0.68r from the centre, with a height of 0.13r, one on each
        // axis.
        final float letter = r * 0.13f;
        final float off = r * 0.68f;
        caption(canvas, "N", cx, cy - off, letter, GOLD);
        caption(canvas, "S", cx, cy + off, letter, GOLD);
        caption(canvas, "W", cx - off, cy, letter, GOLD);
        caption(canvas, "E", cx + off, cy, letter, GOLD);

        // The knob is 0.38r: a shadow offset down 8% of its radius, then a lens, a rim ring and a
        // four-point star at 0.62 of the knob radius. As in stick, the offset is not clamped.
        final float px = cx + dx * r;
        final float py = cy + dy * r;
        final float pr = r * 0.38f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x66000000);
        canvas.drawCircle(px, py + pr * 0.08f, pr, paint);
        lens(canvas, px, py, pr);
        ring(canvas, px, py, pr * 0.92f, pr * 0.12f);
        star(canvas, px, py, pr * 0.62f, 0xFFE8B7C4, 0xFF5A1228);
    }

    void tab(final Canvas canvas, final RectF rect, final String label, final boolean on) {
        final float radius = rect.height() * 0.28f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x77000000);
        // The parameter rect hides the field, so the drop shadow uses this.rect: the same box
        // moved down by 5% of its height.
        this.rect.set(rect.left, rect.top + rect.height() * 0.05f,
                rect.right, rect.bottom + rect.height() * 0.05f);
        canvas.drawRoundRect(this.rect, radius, radius, paint);
        // The fill gradient's colours depend on on, so the selected tab is shaded differently from
        // the others.
        paint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom,
                on ? 0xEE8A1A16 : 0xEE2A0A08,
                on ? 0xEE3A0806 : 0xEE120404,
                Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.5f, rect.height() * 0.06f));
        paint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
                RIM_LIGHT, RIM_DARK, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setShader(null);
        // The label starts at half the tab height and shrinks only if it is wider than 84% of the
        // tab. Its colour is CORAL when on and GOLD otherwise.
        final float size = fitSize(label, rect.width() * 0.84f, rect.height() * 0.5f);
        caption(canvas, label, rect.centerX(), rect.centerY(), size,
                on ? CORAL : GOLD);
    }
}
