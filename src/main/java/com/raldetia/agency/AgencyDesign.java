/*
 * Holds the agency palette constants and two custom views that draw everything on a Canvas: a
 * progress ring and a stroked line icon. The ring shows done out of total as a gold arc with the
 * count written inside it. The icon picks its shape from a name string. Both views lay out their
 * drawing in a fixed virtual coordinate space and scale it to the view's size in onDraw. The ring
 * uses a 100-unit square and the icon uses 28 units centred on the origin, so both render at any
 * size without bitmap assets.
 */
package com.raldetia.agency;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/** Agency-specific visual primitives. */
final class AgencyDesign {

    static final int NAVY = Color.rgb(0x13, 0x23, 0x3B);
    static final int GOLD = Color.rgb(0xEF, 0xC2, 0x70);
    static final int PAPER = Color.rgb(0xF3, 0xF5, 0xFA);
    static final int MUTED = Color.rgb(0x64, 0x73, 0x8B);

    /**
     * The counts are fixed at construction, so showing a new count needs a new view. The content
     * description carries the count because text drawn on a canvas is not exposed as view text.
     */
    static final class ProgressRing extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int done;
        private final int total;

        ProgressRing(Context context, int done, int total) {
            super(context);
            this.done = done;
            this.total = total;
            setContentDescription(done + " of " + total + " tasks submitted");
        }

        @Override
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            float stroke = 6f;
            // One virtual unit is taken from the shorter side so the ring stays circular. For
            // example, a 300x200 view gives s = 2 and ox = (300 - 200) / 2 = 50, which centres the
            // 200-pixel square horizontally.
            float s = Math.min(getWidth(), getHeight()) / 100f;
            float ox = (getWidth() - 100f * s) / 2f;
            float oy = (getHeight() - 100f * s) / 2f;
            c.save();
            c.translate(ox, oy);
            c.scale(s, s);
            // The arc bounds are inset by 7 units, giving radius 43, the same as the track circle.
            // With half of the 6-unit stroke added, the ring reaches 46 units from centre and
            // stays inside the 100-unit box.
            RectF bounds = new RectF(7f, 7f, 93f, 93f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0x335D7293);
            c.drawCircle(50, 50, 43, paint);
            paint.setColor(GOLD);
            // A total of zero skips the arc and so avoids dividing by zero. The fraction is
            // clamped to 0..1, so done above total draws a full ring. For example, 3 of 4 sweeps
            // 270 degrees clockwise, starting at the top (-90).
            if (total > 0) {
                float fraction = Math.min(1f, Math.max(0f, done / (float) total));
                c.drawArc(bounds, -90, 360f * fraction, false, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            paint.setTextSize(24f);
            paint.setColor(Color.WHITE);
            // The y value is the text baseline, so the count sits just above centre and the
            // "submitted" caption sits below it.
            c.drawText(done + "/" + total, 50, 50, paint);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(11f);
            paint.setColor(0xFFD3DDEA);
            c.drawText("submitted", 50, 66, paint);
            c.restore();
        }
    }

    /**
     * Purely decorative, so it is hidden from accessibility. Any name that matches no case draws
     * the default shape.
     */
    static final class Icon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String name;
        private final int color;

        Icon(Context context, String name, int color) {
            super(context);
            this.name = name;
            this.color = color;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            c.save();
            // Moving the origin to the view centre lets every shape use coordinates around 0,0.
            // One unit is 1/28 of the smaller padded side, so 56 pixels gives 2 pixels per unit.
            // The 1.8 stroke width scales with it.
            c.translate(getWidth() / 2f, getHeight() / 2f);
            float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                    getHeight() - getPaddingTop() - getPaddingBottom()) / 28f;
            c.scale(size, size);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // Each case mixes direct draw calls with segments added to this path. The path is
            // stroked once after the switch, so a case that only draws directly leaves it empty.
            Path path = new Path();
            switch (name) {
                case "home":
                    path.moveTo(-9, -1); path.lineTo(0, -9); path.lineTo(9, -1);
                    path.moveTo(-7, -2); path.lineTo(-7, 9); path.lineTo(-2, 9); path.lineTo(-2, 3);
                    path.lineTo(2, 3); path.lineTo(2, 9); path.lineTo(7, 9); path.lineTo(7, -2);
                    break;
                case "profile":
                    c.drawCircle(0, -5, 4, paint);
                    c.drawArc(new RectF(-8, 1, 8, 15), 180, 180, false, paint);
                    break;
                case "compensation":
                    c.drawRoundRect(new RectF(-10, -6, 10, 8), 3, 3, paint);
                    c.drawRoundRect(new RectF(2, -1, 10, 4), 1, 1, paint);
                    c.drawCircle(6, 1.5f, .7f, paint);
                    path.moveTo(-7, -6); path.lineTo(-7, -9); path.lineTo(6, -9);
                    break;
                case "birthday":
                    c.drawRect(-8, -1, 8, 9, paint);
                    c.drawRect(-10, -5, 10, -1, paint);
                    path.moveTo(0, -5); path.lineTo(0, 9);
                    c.drawOval(new RectF(-7, -11, 0, -5), paint);
                    c.drawOval(new RectF(0, -11, 7, -5), paint);
                    break;
                case "level":
                    path.moveTo(-8, 8); path.lineTo(-3, 8); path.lineTo(-3, 3); path.lineTo(2, 3);
                    path.lineTo(2, -2); path.lineTo(8, -2);
                    path.moveTo(1, -8); path.lineTo(8, -8); path.lineTo(8, -1);
                    break;
                case "chat":
                    c.drawRoundRect(new RectF(-10, -8, 10, 6), 4, 4, paint);
                    path.moveTo(-6, 6); path.lineTo(-7, 11); path.lineTo(0, 6);
                    break;
                case "updates":
                    c.drawRoundRect(new RectF(-7, -8, 7, 5), 3, 3, paint);
                    path.moveTo(-9, 5); path.lineTo(9, 5);
                    path.moveTo(-2, 9); path.lineTo(2, 9);
                    break;
                case "refresh":
                    c.drawArc(new RectF(-8, -8, 8, 8), -40, 290, false, paint);
                    path.moveTo(3, -8); path.lineTo(8, -7); path.lineTo(8, -12);
                    break;
                case "arrow":
                    path.moveTo(-8, 0); path.lineTo(8, 0);
                    path.moveTo(2, -6); path.lineTo(8, 0); path.lineTo(2, 6);
                    break;
                default:
                    // Fallback shape: a rounded rectangle with a short bar above it and three
                    // short strokes inside.
                    c.drawRoundRect(new RectF(-8, -8, 8, 9), 2, 2, paint);
                    path.moveTo(-4, -10); path.lineTo(4, -10);
                    path.moveTo(-4, -2); path.lineTo(-2, 0); path.lineTo(1, -3);
                    path.moveTo(3, 0); path.lineTo(5, 0);
                    path.moveTo(-4, 5); path.lineTo(5, 5);
                    break;
            }
            c.drawPath(path, paint);
            c.restore();
        }
    }
}
