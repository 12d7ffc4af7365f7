/*
 * Draws a figure laid out in a 100×100 coordinate space: an optional closed polygon, solid or
 * dashed segments, arcs, dots and text labels. onDraw scales all of them uniformly into the padded
 * view. The add methods only append to lists and do not redraw, so the usual sequence is clearAll,
 * the add calls, then ready. Colours are read from the theme once, in the constructor. Label
 * pieces are wrapped in Unicode directional isolates so mixed Arabic and Latin text keeps its
 * order.
 */
package com.mitedor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.color.MaterialColors;

import java.util.ArrayList;

/**
 * Solution figure: polygon outline with light fill, segments, arcs, dots and labels,
 * given in a 100×100 figure space and fitted into the padded view.
 */
public class SolutionFigureView extends View {
    private final Paint line, dash, dotP, fill, label, arcP;
    private final ArrayList<Seg> segs = new ArrayList<>();
    private final ArrayList<Txt> txts = new ArrayList<>();
    private final ArrayList<Arc> arcs = new ArrayList<>();
    private final ArrayList<float[]> dots = new ArrayList<>();
    private Path shape;

    public SolutionFigureView(Context ctx, AttributeSet a) {
        super(ctx, a);
        line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStyle(Paint.Style.STROKE); line.setStrokeWidth(dp(1.6f));
        dash = new Paint(Paint.ANTI_ALIAS_FLAG);
        dash.setStyle(Paint.Style.STROKE); dash.setStrokeWidth(dp(1.2f));
        dash.setPathEffect(new DashPathEffect(new float[]{dp(4), dp(3)}, 0));
        dotP = new Paint(Paint.ANTI_ALIAS_FLAG); dotP.setStyle(Paint.Style.FILL);
        fill = new Paint(Paint.ANTI_ALIAS_FLAG); fill.setStyle(Paint.Style.FILL);
        arcP = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcP.setStyle(Paint.Style.STROKE); arcP.setStrokeWidth(dp(1.2f));
        label = new Paint(Paint.ANTI_ALIAS_FLAG); label.setFakeBoldText(false);
        // Theme-adaptive colours.
        int seal = MaterialColors.getColor(this, R.attr.colorPrimary);   // seal colour
        int gold = MaterialColors.getColor(this, R.attr.colorTertiary);
        int dim  = MaterialColors.getColor(this, R.attr.colorOnSurfaceVariant);
        // setAlpha must come after setColor, because setColor replaces the alpha along with the
        // RGB. The fill ends up as the primary colour at 22 of 255 opacity.
        line.setColor(seal); dotP.setColor(seal); fill.setColor(seal); fill.setAlpha(22);
        dash.setColor(gold); arcP.setColor(gold);
        label.setColor(dim);
        // Monospace labels follow the bundled mono font.
        label.setTypeface(ResourcesCompat.getFont(ctx, R.font.jannah_mono));
    }

    private float dp(float v){ return v * getResources().getDisplayMetrics().density; }

    /** Clears all figure content. */
    public void clearAll() { segs.clear(); txts.clear(); arcs.clear(); dots.clear(); shape = null;
        invalidate(); }

    // ── geometry API (segments / dots / labels / arcs) ──
    public void seg(float x1,float y1,float x2,float y2){ Seg s=new Seg(); s.x1=x1;s.y1=y1;s.x2=x2;s.y2=y2; segs.add(s);}
    public void dashed(float x1,float y1,float x2,float y2){ Seg s=new Seg(); s.x1=x1;s.y1=y1;s.x2=x2;s.y2=y2;s.dashed=true; segs.add(s);}
    public void dot(float x,float y){ dots.add(new float[]{x,y}); }
    /**
     * The sp value is converted with dp at draw time, so label size ignores the user's font scale
     * and does not shrink with the figure.
     */
    public void label(float x,float y,String t,Paint.Align a,float sp){
        Txt tx=new Txt(); tx.x=x;tx.y=y;tx.text=t;tx.align=a;tx.sizeDp=sp; txts.add(tx); }
    public void label(float x,float y,String t){ label(x,y,t,Paint.Align.CENTER,9f); }
    // Arc around a point.
    public void arc(float cx,float cy,float r,float a0,float a1){
        Arc ar=new Arc(); ar.cx=cx; ar.cy=cy; ar.r=r; ar.startAngle=a0; ar.sweepAngle=a1; arcs.add(ar); }
    // Closed polygon outline, drawn with a solid line + light fill.
    public void shape(float[] xs, float[] ys){
        shape = new Path(); shape.moveTo(xs[0], ys[0]);
        for(int i=1;i<xs.length;i++) shape.lineTo(xs[i], ys[i]);
        shape.close(); }
    public void ready(){ invalidate(); }

    /**
     * Splits the text on " / " and wraps each piece. A piece whose first letter is Arabic and that
     * contains a digit goes into a right-to-left isolate, with the separator outside it. Any other
     * piece with a Latin letter or digit goes into a left-to-right isolate that also holds its
     * separator, and all other pieces stay bare. A leading LRM sets the base direction. Text that
     * already holds an isolate opener is returned unchanged. Example: "A1 / B2" becomes LRM, LRI
     * "A1 / " PDI, LRI "B2" PDI.
     */
    private static String isolateBidi(String s) {
        if(s.indexOf('\u2066')>=0 || s.indexOf('\u2067')>=0) return s;
        String[] p = s.split(" / ", -1); StringBuilder b = new StringBuilder().append('\u200E');
        for(int i=0;i<p.length;i++){ String sep = (i+1<p.length) ? " / " : "";
            if(startsWithArabic(p[i]) && hasDigit(p[i])) b.append('\u2067').append(p[i]).append('\u2069').append(sep);
            else if(hasLatinOrDigit(p[i])) b.append('\u2066').append(p[i]).append(sep).append('\u2069');
            else b.append(p[i]).append(sep); }
        return b.toString(); }
    /**
     * Scans to the first ASCII letter or digit, which gives false, or the first character in
     * U+0600–U+06FF, which gives true. Spaces and punctuation are skipped.
     */
    private static boolean startsWithArabic(String s){ for(int i=0;i<s.length();i++){ char c=s.charAt(i);
        if(Character.isDigit(c)||(c>='A'&&c<='Z')||(c>='a'&&c<='z')) return false; if(c>=0x0600&&c<=0x06FF) return true; } return false; }
    private static boolean hasDigit(String s){ for(int i=0;i<s.length();i++) if(s.charAt(i)>='0'&&s.charAt(i)<='9') return true; return false; }
    private static boolean hasLatinOrDigit(String s){ for(int i=0;i<s.length();i++){ char c=s.charAt(i);
        if((c>='0'&&c<='9')||(c>='A'&&c<='Z')||(c>='a'&&c<='z')) return true; } return false; }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = dp(8);
        float vw = getWidth()-2*pad, vh = getHeight()-2*pad;
        // Fit the 100×100 figure space into the padded view, centered.
        float s = Math.min(vw,vh)/100f;
        float ox = pad + (vw - 100f*s)/2f, oy = pad + (vh - 100f*s)/2f;
        float sx = s, sy = s;

        // The stored path is copied before it is transformed, so it stays in figure units for the
        // next draw. The fill is painted before the outline so the edge stays fully visible.
        if (shape != null) { Matrix m=new Matrix(); m.setScale(sx,sy); m.postTranslate(ox,oy);
            Path p=new Path(shape); p.transform(m); canvas.drawPath(p, fill); canvas.drawPath(p, line); }
        for (Seg s2: segs){
            float x1 = ox+sx*s2.x1, y1 = oy+sy*s2.y1, x2 = ox+sx*s2.x2, y2 = oy+sy*s2.y2;
            canvas.drawLine(x1,y1,x2,y2, s2.dashed? dash : line);
        }
        for (Arc ar: arcs){
            float aL = ox+sx*(ar.cx-ar.r), aT = oy+sy*(ar.cy-ar.r);
            float aR = ox+sx*(ar.cx+ar.r), aB = oy+sy*(ar.cy+ar.r);
            canvas.drawArc(aL,aT,aR,aB, ar.startAngle, ar.sweepAngle, false, arcP); }
        // The dot radius is a fixed 3dp and does not scale with the figure. Labels are drawn after
        // everything else, so they sit on top.
        for (float[] d: dots)  canvas.drawCircle(ox+sx*d[0], oy+sy*d[1], dp(3), dotP);
        for (Txt tx: txts){
            label.setTextSize(dp(tx.sizeDp)); label.setTextAlign(tx.align);
            // Isolate bidi runs in each label piece.
            canvas.drawText(isolateBidi(tx.text), ox+sx*tx.x, oy+sy*tx.y, label);
        }
    }

    private static class Seg { float x1,y1,x2,y2; boolean dashed; }
    private static class Txt { float x,y,sizeDp; String text; Paint.Align align; }
    private static class Arc { float cx,cy,r,startAngle,sweepAngle; }
}
