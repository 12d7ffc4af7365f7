/*
 * Draws a traverse as a fitted plan sketch. setData stores the corner coordinates and the point
 * where the last leg lands, then asks for a redraw. onDraw fits every corner plus that close point
 * into the view at one scale, fills and outlines the corner polygon, draws a dashed line from the
 * close point to the first corner, and places P-numbered labels, using hits to push each label
 * clear of earlier ones. The e and n arrays are kept by reference, and n must be at least as long
 * as e. Colours and font are resolved once, in the constructor.
 */
package com.mitedor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.color.MaterialColors;

import java.util.ArrayList;

/**
 * Plan sketch for the Traverse tool: the filled corner polygon, a dashed
 * misclosure line from the close point back to the first corner, and vertex
 * dots with P1/P2/… labels that dodge each other. Colours come from Material
 * theme attributes.
 */
public class TraverseSketchView extends View {

    private Paint poly, fill, dot, mis, label;
    private double[] e, n;
    private double closeE, closeN;

    public TraverseSketchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        poly = new Paint(Paint.ANTI_ALIAS_FLAG);
        poly.setStyle(Paint.Style.STROKE);
        poly.setStrokeWidth(dp(1.6f));
        fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.FILL);
        dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        dot.setStyle(Paint.Style.FILL);
        mis = new Paint(Paint.ANTI_ALIAS_FLAG);
        mis.setStyle(Paint.Style.STROKE);
        mis.setStrokeWidth(dp(1.4f));
        mis.setPathEffect(new DashPathEffect(new float[]{dp(5), dp(4)}, 0f));
        label = new Paint(Paint.ANTI_ALIAS_FLAG);
        label.setTextSize(dp(9));
        label.setFakeBoldText(true);
        int primary = MaterialColors.getColor(this, R.attr.colorPrimary);
        int tertiary = MaterialColors.getColor(this, R.attr.colorTertiary);
        poly.setColor(primary);
        dot.setColor(primary);
        // setAlpha has to follow setColor, because setColor replaces the alpha too; 22 of 255
        // leaves only a faint tint.
        fill.setColor(primary);
        fill.setAlpha(22);
        mis.setColor(tertiary);
        label.setColor(MaterialColors.getColor(this, R.attr.colorOnSurfaceVariant));
        label.setTypeface(ResourcesCompat.getFont(context, R.font.jannah_mono));
    }

    public void setData(double[] e, double[] n, double closeE, double closeN) {
        this.e = e;
        this.n = n;
        this.closeE = closeE;
        this.closeN = closeN;
        invalidate();
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    // true if rect r overlaps any already placed label rect
    private static boolean hits(ArrayList<float[]> done, float[] r) {
        // Boxes are {left, top, right, bottom}. The strict comparisons mean boxes that only touch
        // at an edge do not count as overlapping.
        for (float[] d : done)
            if (r[0] < d[2] && d[0] < r[2] && r[1] < d[3] && d[1] < r[3]) return true;
        return false;
    }

    @Override
    protected void onDraw(Canvas cv) {
        super.onDraw(cv);
        if (e == null || e.length == 0) return;
        // The close point joins the bounds so that the dashed misclosure line stays on screen.
        double minE = 1e18, maxE = -1e18, minN = 1e18, maxN = -1e18;
        for (int i = 0; i < e.length; i++) {
            minE = Math.min(minE, e[i]); maxE = Math.max(maxE, e[i]);
            minN = Math.min(minN, n[i]); maxN = Math.max(maxN, n[i]);
        }
        minE = Math.min(minE, closeE); maxE = Math.max(maxE, closeE);
        minN = Math.min(minN, closeN); maxN = Math.max(maxN, closeN);
        float pad = dp(18);
        // One scale for both axes keeps the shape undistorted. The 1e-6 floor avoids a divide by
        // zero when all points share an easting or northing, for example a single corner.
        double scale = Math.min((getWidth() - pad * 2) / Math.max(maxE - minE, 1e-6),
                (getHeight() - pad * 2) / Math.max(maxN - minN, 1e-6));
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        double mcx = (minE + maxE) / 2, mcy = (minN + maxN) / 2;

        float[] px = new float[e.length], py = new float[e.length];
        Path polygon = new Path();
        for (int i = 0; i < e.length; i++) {
            px[i] = (float) (cx + (e[i] - mcx) * scale);
            // Screen y grows downward, so the northing offset is subtracted to keep north up.
            py[i] = (float) (cy - (n[i] - mcy) * scale);
            if (i == 0) polygon.moveTo(px[i], py[i]);
            else polygon.lineTo(px[i], py[i]);
        }
        polygon.close();
        cv.drawPath(polygon, fill);
        cv.drawPath(polygon, poly);

        // dashed misclosure line from the close point back to the first corner
        float endX = (float) (cx + (closeE - mcx) * scale);
        float endY = (float) (cy - (closeN - mcy) * scale);
        cv.drawLine(endX, endY, px[0], py[0], mis);
        cv.drawCircle(endX, endY, dp(3), mis);

        // vertex dots + labels; a label that overlaps an earlier one is moved
        // down a line at a time (wrapping above the vertex at the bottom edge)
        ArrayList<float[]> placed = new ArrayList<>();
        float lineH = dp(11);
        for (int i = 0; i < e.length; i++) {
            cv.drawCircle(px[i], py[i], dp(3.2f), dot);
            String text = "P" + (i + 1);
            float w = label.measureText(text);
            // Labels sit to the right of vertices on the right half and to the left of those on
            // the left half, then are clamped to 1 dp inside each edge.
            float lx = px[i] + (px[i] >= cx ? dp(6) : -dp(6) - w);
            if (lx < dp(1)) lx = dp(1);
            if (lx + w > getWidth() - dp(1)) lx = getWidth() - dp(1) - w;
            // Labels go below vertices in the lower half and above those in the upper half. ly is
            // the text baseline, so the box spans one line height above it.
            float ly = py[i] + (py[i] >= cy ? dp(12) : -dp(6));
            float[] box = {lx, ly - lineH, w + lx, ly};
            int tries = 0;
            while (hits(placed, box) && tries < 14) {
                tries++;
                ly += lineH;
                // Once a label is pushed past the bottom, it restarts above its vertex, one line
                // higher per try. After 14 tries it is drawn where it is, even if it still
                // overlaps.
                if (ly > getHeight() - dp(2)) ly = py[i] - dp(6) - tries * lineH;
                box[1] = ly - lineH;
                box[3] = ly;
            }
            placed.add(box);
            cv.drawText(text, lx, ly, label);
        }
    }
}
