package io.avm.promo;

import CALVOVAN.CALVOVAN_2;
import CALVOVAN.hidden.Hidden0;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

/**
 * Stroked vector glyph on a 24-unit grid. paths, caps, joins and dashArray are parallel arrays
 * with one entry per path, and every valid branch sets all four to the same length.
 */
public final class IconDrawable extends Drawable {

    public final Paint.Cap[] caps;

    public final Paint.Join[] joins;

    public final float[] dashArray;

    /**
     * Anti-aliasing keeps the diagonal and curved strokes smooth. Color comes from the
     * constructor.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Path[] paths;

    static {
        CALVOVAN_2.registerNativesForClass(12, IconDrawable.class);
        Hidden0.special_clinit_12_50(IconDrawable.class);
    }

    // Glyphs are drawn on a 24-unit grid and selected by type
    public IconDrawable(int type, int color) {
        paint.setColor(color);
        switch (type) {
            // Two closed shapes, each an arc ending in an arrowhead. The second is the first
            // rotated 180 degrees about (12, 12), so (x, y) maps to (24 - x, 24 - y). For example,
            // (23, 8.6) becomes (1, 15.4).
            case 1: {
                Path first = new Path();
                first.moveTo(5.495F, 5.495F);
                first.cubicTo(7.778565F, 3.21155F, 11.09218F, 2.292597F, 14.225644F, 3.073762F);
                first.cubicTo(17.359106F, 3.854926F, 19.853569F, 6.221819F, 20.798F, 9.31F);
                first.lineTo(23.0F, 8.6F);
                first.lineTo(20.6F, 14.2F);
                first.lineTo(16.2F, 10.5F);
                first.lineTo(17.929F, 10.187F);
                first.cubicTo(17.29256F, 8.105787F, 15.611489F, 6.510662F, 13.49977F, 5.984217F);
                first.cubicTo(11.388051F, 5.457772F, 9.154924F, 6.077099F, 7.616F, 7.616F);
                first.lineTo(5.495F, 5.495F);
                first.close();
                Path second = new Path();
                second.moveTo(18.505F, 18.505F);
                second.cubicTo(16.221436F, 20.78845F, 12.90782F, 21.707403F, 9.774356F, 20.926237F);
                second.cubicTo(6.640893F, 20.145075F, 4.146431F, 17.778181F, 3.202F, 14.69F);
                second.lineTo(1.0F, 15.4F);
                second.lineTo(3.4F, 9.8F);
                second.lineTo(7.8F, 13.5F);
                second.lineTo(6.071F, 13.813F);
                second.cubicTo(6.70744F, 15.894213F, 8.388511F, 17.489338F, 10.50023F, 18.015783F);
                second.cubicTo(12.611949F, 18.542229F, 14.845076F, 17.922901F, 16.384F, 16.384F);
                second.lineTo(18.505F, 18.505F);
                second.close();
                paths = new Path[] { first, second };
                // Two entries, matching the two paths.
                dashArray = new float[] { 0, 0 };
                caps = new Paint.Cap[] { Paint.Cap.BUTT, Paint.Cap.BUTT };
                joins = new Paint.Join[] { Paint.Join.MITER, Paint.Join.MITER };
                break;
            }
            // Shaft from x 4 to x 20 at y 12, with its head meeting the shaft at (20, 12). Case 4
            // mirrors it, mapping x to 24 - x.
            case 2: {
                Path path = new Path();
                path.moveTo(4.0F, 12.0F);
                path.lineTo(20.0F, 12.0F);
                path.moveTo(14.0F, 6.0F);
                path.lineTo(20.0F, 12.0F);
                path.lineTo(14.0F, 18.0F);
                paths = new Path[] { path };
                dashArray = new float[] { 2 };
                caps = new Paint.Cap[] { Paint.Cap.ROUND };
                joins = new Paint.Join[] { Paint.Join.ROUND };
                break;
            }
            case 3: {
                Path path = new Path();
                path.moveTo(10.0F, 4.0F);
                path.lineTo(6.0F, 4.0F);
                // Corners are radius-2 quarter circles. The control offset 1.104569 is 2 ×
                // 0.552285, the usual cubic approximation of a circle.
                path.cubicTo(4.895431F, 4.0F, 4.0F, 4.895431F, 4.0F, 6.0F);
                path.lineTo(4.0F, 18.0F);
                path.cubicTo(4.0F, 19.104568F, 4.895431F, 20.0F, 6.0F, 20.0F);
                path.lineTo(18.0F, 20.0F);
                path.cubicTo(19.104568F, 20.0F, 20.0F, 19.104568F, 20.0F, 18.0F);
                path.lineTo(20.0F, 14.0F);
                path.moveTo(14.0F, 4.0F);
                path.lineTo(20.0F, 4.0F);
                path.lineTo(20.0F, 10.0F);
                // moveTo starts a new subpath, so the diagonal is not joined to the bracket.
                path.moveTo(20.0F, 4.0F);
                path.lineTo(11.0F, 13.0F);
                paths = new Path[] { path };
                dashArray = new float[] { 2 };
                caps = new Paint.Cap[] { Paint.Cap.ROUND };
                joins = new Paint.Join[] { Paint.Join.ROUND };
                break;
            }
            case 4: {
                Path path = new Path();
                path.moveTo(20.0F, 12.0F);
                path.lineTo(4.0F, 12.0F);
                path.moveTo(10.0F, 6.0F);
                path.lineTo(4.0F, 12.0F);
                path.lineTo(10.0F, 18.0F);
                paths = new Path[] { path };
                dashArray = new float[] { 2 };
                caps = new Paint.Cap[] { Paint.Cap.ROUND };
                joins = new Paint.Join[] { Paint.Join.ROUND };
                break;
            }
            // Two diagonals crossing at (12, 12). This is the only glyph that pairs round caps
            // with miter joins.
            case 5: {
                Path path = new Path();
                path.moveTo(6.0F, 6.0F);
                path.lineTo(18.0F, 18.0F);
                path.moveTo(18.0F, 6.0F);
                path.lineTo(6.0F, 18.0F);
                paths = new Path[] { path };
                dashArray = new float[] { 2 };
                caps = new Paint.Cap[] { Paint.Cap.ROUND };
                joins = new Paint.Join[] { Paint.Join.MITER };
                break;
            }
            // Any other type fails at construction, so draw never meets an instance with unset
            // arrays.
            default:
                throw new IllegalArgumentException(ResourceTable.getString(0x1e));
        }
    }

    @Override
    public final native void draw(Canvas canvas);

    @Override
    public final native void setAlpha(int alpha);

    @Override
    public final native void setColorFilter(ColorFilter colorFilter);

    @Override
    public final native int getOpacity();

}
