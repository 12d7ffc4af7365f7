/*
 * Draws a stakeout dial: two concentric rings with N at the top. Once setAngles supplies a non-NaN
 * azimuth, it adds a dashed backsight line, a needle with a tip dot, an optional turn arc with its
 * label, and a centre dot. Angles are degrees clockwise from north, and NaN marks a missing value.
 * Colours are resolved from the theme on every draw.
 */
package com.mitedor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/** Azimuth dial: N up, needle to the azimuth, dashed backsight, optional turn-angle arc. */
public class StakeoutDialView extends View {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backsightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * All three are NaN until setAngles runs. While azimuth is NaN, onDraw stops after the rings
     * and the N, so no centre dot is drawn.
     */
    private double azimuth = Double.NaN, backsight = Double.NaN, turn = Double.NaN;

    public StakeoutDialView(Context c, AttributeSet a) {
        super(c, a);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(dp(1f));
        needle.setStyle(Paint.Style.STROKE);
        needle.setStrokeWidth(dp(3f));
        needle.setStrokeCap(Paint.Cap.ROUND);
        backsightPaint.setStyle(Paint.Style.STROKE);
        backsightPaint.setStrokeWidth(dp(2f));
        backsightPaint.setPathEffect(new DashPathEffect(new float[]{dp(5f), dp(4f)}, 0f));
        txt.setTextSize(dp(9f));
        txt.setTypeface(Typeface.MONOSPACE);
    }

    public void setAngles(double azimuth, double backsight, double turn) {
        this.azimuth = azimuth;
        this.backsight = backsight;
        this.turn = turn;
        invalidate();
    }

    private int color(int attr) {
        TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - dp(10f);
        // The inner ring is 56/78 of the outer one. With radius 78 px, the inner ring is 56 px and
        // the turn arc, midway between them, is 67 px.
        float innerRadius = 56f * radius / 78f;

        ring.setColor(color(R.attr.colorOutlineVariant));
        canvas.drawCircle(cx, cy, radius, ring);
        canvas.drawCircle(cx, cy, innerRadius, ring);
        txt.setColor(color(R.attr.colorOnSurfaceVariant));
        txt.setTextAlign(Paint.Align.CENTER);
        txt.setFakeBoldText(true);
        canvas.drawText("N", cx, cy - radius - dp(2f) + txt.getTextSize(), txt);
        txt.setFakeBoldText(false);

        if (Double.isNaN(azimuth)) return;
        backsightPaint.setColor(color(R.attr.colorTertiary));
        // Subtracting 90 converts a north-up clockwise bearing to a canvas angle. Because y grows
        // downward, bearing 0 gives cos 0, sin −1 (straight up) and bearing 90 points right.
        double before = Math.toRadians(backsight - 90);
        canvas.drawLine(cx, cy, cx + (float) Math.cos(before) * radius,
                cy + (float) Math.sin(before) * radius, backsightPaint);

        needle.setColor(color(R.attr.colorPrimary));
        double azimuthRadians = Math.toRadians(azimuth - 90);
        float x = cx + (float) Math.cos(azimuthRadians) * radius;
        float y = cy + (float) Math.sin(azimuthRadians) * radius;
        canvas.drawLine(cx, cy, x, y, needle);
        dot.setColor(color(R.attr.colorPrimary));
        canvas.drawCircle(x, y, dp(4f), dot);

        if (!Double.isNaN(turn)) {
            Path path = new Path();
            float arcRadius = (radius + innerRadius) / 2f;
            path.addArc(new RectF(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius),
                    (float) backsight - 90f, (float) turn);
            PathEffect dashes = backsightPaint.getPathEffect();
            // Removing the dash effect makes the arc solid. The colour set here is overwritten at
            // the start of the next draw.
            backsightPaint.setPathEffect(null);
            backsightPaint.setColor(color(R.attr.colorPrimary));
            canvas.drawPath(path, backsightPaint);
            // Keep the backsight line dashed on later draws.
            backsightPaint.setPathEffect(dashes);
            double middle = Math.toRadians(backsight + turn / 2 - 90);
            txt.setColor(color(R.attr.colorPrimary));
            // Keeps the dms text up to its first ″ mark. The label sits 14dp outside the arc at
            // the arc's mid angle, shifted down half a text height.
            canvas.drawText(StakeoutEngine.dms(turn).replaceFirst("″.*", "″"),
                    cx + (float) Math.cos(middle) * (arcRadius + dp(14f)),
                    cy + (float) Math.sin(middle) * (arcRadius + dp(14f)) + txt.getTextSize() / 2f, txt);
        }
        dot.setColor(color(R.attr.colorOnSurface));
        canvas.drawCircle(cx, cy, dp(4.5f), dot);
    }
}
