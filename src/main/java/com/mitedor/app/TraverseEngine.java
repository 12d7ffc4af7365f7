package com.mitedor.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure-JVM traverse computation.
 *
 * <p>A single ordered list of legs (bearing + horizontal distance).
 * <ul>
 *   <li>{@link #compute} builds the corner polygon of a closed traverse from its
 *       start point and the misclosure (the gap between where the last leg lands
 *       and the start point).</li>
 *   <li>{@link #applyBowditch} and {@link #applyRule} spread that misclosure
 *       across the corners so the adjusted polygon closes.</li>
 *   <li>{@link #link} runs a traverse between two known points.</li>
 * </ul>
 *
 * <p>No Android / IO dependencies.
 */
public final class TraverseEngine {

    /** One traverse leg: bearing + horizontal distance (metres). */
    public static final class Leg {
        /**
         * The sin/cos use below treats azDeg as an azimuth clockwise from North in degrees.
         */
        public final double azDeg, dist;
        public Leg(double azDeg, double dist) { this.azDeg = azDeg; this.dist = dist; }
    }

    public static final class Result {
        public double[] e, n;          // ideal (unadjusted) corner coords
        public double[] adjE, adjN;    // adjusted corner coords (null until applied)
        public double dE, dN;          // end misclosure (end - reference), metres
        public double misclosure;      // hypot(dE, dN)
        public double perimeter;       // sum of leg distances
        public double area;            // shoelace area of the (adjusted if present) polygon
        public double precision;       // perimeter / misclosure (infinite if exact)
        public boolean exact;          // misclosure below tolerance -> treat as 1:infinity
        public boolean adjusted;       // adj* arrays are valid
    }

    /** closeE/closeN = the start point, which the last leg closes back on. */
    public static Result compute(List<Leg> legs, double closeE, double closeN) {
        // Needs at least one leg; an empty list throws at the write to r.e[0].
        Result r = new Result();
        int L = legs.size();
        r.e = new double[L];
        r.n = new double[L];
        // There are as many corners as legs: corner 0 is the start, and corner i+1 follows leg i.
        // The last leg is not stored because it should return to corner 0.
        r.e[0] = closeE;
        r.n[0] = closeN;
        double cumE = closeE, cumN = closeN, perim = 0;
        for (int i = 0; i < L - 1; i++) {
            Leg lg = legs.get(i);
            cumE += lg.dist * Math.sin(Math.toRadians(lg.azDeg));
            cumN += lg.dist * Math.cos(Math.toRadians(lg.azDeg));
            r.e[i + 1] = cumE;
            r.n[i + 1] = cumN;
            perim += lg.dist;
        }
        // The last leg closes back to the start -> compare where it lands
        // to (closeE, closeN).
        Leg last = legs.get(L - 1);
        perim += last.dist;
        double endE = cumE + last.dist * Math.sin(Math.toRadians(last.azDeg));
        double endN = cumN + last.dist * Math.cos(Math.toRadians(last.azDeg));
        r.dE = endE - closeE;
        r.dN = endN - closeN;
        r.misclosure = Math.hypot(r.dE, r.dN);
        r.perimeter = perim;
        // Shoelace on the ideal polygon.
        double a2 = 0;
        for (int i = 0; i < L; i++) {
            int j = (i + 1) % L;
            // Measuring from corner 0 leaves the area unchanged but keeps products small with
            // large grid coordinates.
            a2 += (r.e[i] - r.e[0]) * (r.n[j] - r.n[0]) - (r.e[j] - r.e[0]) * (r.n[i] - r.n[0]);
        }
        r.area = Math.abs(a2) / 2.0;
        // Treat a vanishing miss as an exact close (1:infinity).
        r.exact = r.misclosure < 1e-9;
        // E.g. a 612.48 m perimeter and a 0.05 m misclosure give 12,249.6, shown as "1 : 12,249".
        r.precision = r.exact ? Double.POSITIVE_INFINITY : (perim / r.misclosure);
        return r;
    }

    /** Bowditch: adjust each corner by the misclosure scaled by its cumulative perimeter fraction. */
    public static void applyBowditch(Result r, List<Leg> legs) {
        int L = r.e.length;
        r.adjE = new double[L]; r.adjN = new double[L];
        double cum = 0;
        for (int i = 0; i < L; i++) {
            // cum is the distance travelled to corner i, so corner 0 gets frac 0 and stays fixed.
            // The last corner gets (perimeter - last leg) / perimeter, not 1.
            if (i > 0) cum += legs.get(i - 1).dist;
            double frac = cum / r.perimeter;
            r.adjE[i] = r.e[i] - r.dE * frac;
            r.adjN[i] = r.n[i] - r.dN * frac;
        }
        r.adjusted = true;
        // Recompute area on the adjusted polygon.
        double a2 = 0;
        for (int i = 0; i < L; i++) {
            int j = (i + 1) % L;
            a2 += (r.adjE[i] - r.adjE[0]) * (r.adjN[j] - r.adjN[0])
                - (r.adjE[j] - r.adjE[0]) * (r.adjN[i] - r.adjN[0]);
        }
        r.area = Math.abs(a2) / 2.0;
    }

    /**
     * Open-traverse view: the travelled corner chain from the start through each
     * leg, without forcing a closure. Returns {@code double[2][legs+1]} --
     * [0] = eastings, [1] = northings.
     */
    public static double[][] openPoints(List<Leg> legs, double startE, double startN) {
        int L = legs.size();
        double[][] pts = new double[2][L + 1];
        pts[0][0] = startE; pts[1][0] = startN;
        for (int i = 0; i < L; i++) {
            Leg lg = legs.get(i);
            pts[0][i + 1] = pts[0][i] + lg.dist * Math.sin(Math.toRadians(lg.azDeg));
            pts[1][i + 1] = pts[1][i] + lg.dist * Math.cos(Math.toRadians(lg.azDeg));
        }
        return pts;
    }

    // ======================== Field angles ========================

    /**
     * Angular misclosure of a set of measured angles against their expected sum:
     *   closedForm:  sum == 180 * (n + 2)
     *   otherwise:   sum == 180 * (n - 2)
     * Returns the error to spread (sum - target); positive means the sum exceeds it.
     */
    public static double angularMisclosure(double[] angDeg, boolean closedForm) {
        double sum = 0;
        for (double a : angDeg) sum += a;
        // E.g. four angles give a target of 360 when closedForm is false and 1080 when it is true.
        double target = 180.0 * (angDeg.length + (closedForm ? 2 : -2));
        return sum - target;
    }

    /**
     * Adjust measured angles so they reach the expected sum, spreading the
     * misclosure equally across all angles.
     */
    public static double[] balanceAngles(double[] angDeg, boolean closedForm) {
        double excess = angularMisclosure(angDeg, closedForm);
        // E.g. four angles summing to 360°00′20″ against 360 each lose 5″.
        double corr = excess / angDeg.length;            // subtract this from each angle
        double[] out = new double[angDeg.length];
        for (int i = 0; i < out.length; i++) out[i] = angDeg[i] - corr;
        return out;
    }

    /**
     * Reduce angles to running azimuths: the first azimuth is the backsight
     * azimuth, and each later one = previous + this angle + 180 (mod 360).
     */
    public static double[] azimuthsFromAngles(double backsightAzDeg, double[] angDeg) {
        double[] az = new double[angDeg.length];
        // The double modulo maps negatives into 0-360, e.g. -30 becomes 330. angDeg[0] is never
        // read.
        az[0] = ((backsightAzDeg % 360) + 360) % 360;
        for (int i = 1; i < az.length; i++)
            az[i] = (((az[i - 1] + angDeg[i] + 180) % 360) + 360) % 360;
        return az;
    }

    // ======================== Misclosure correction rules ========================

    public static final int COMPASS = 0;   // corrections proportional to leg length
    public static final int TRANSIT = 1;   // corrections proportional to per-axis travel

    /**
     * Cumulative per-station correction {@code double[2][n+1]} ([0]=cumE, [1]=cumN)
     * for the given rule, applied opposite the misclosure so the adjusted end closes
     * back on the known point. Shared by {@link #applyRule} and {@link #link}.
     */
    private static double[][] cumCorr(List<Leg> legs, double dE, double dN, int rule) {
        int n = legs.size();
        double[] eI = new double[n], nI = new double[n];
        double totLen = 0, totAbsE = 0, totAbsN = 0;
        for (int i = 0; i < n; i++) {
            Leg lg = legs.get(i);
            eI[i] = lg.dist * Math.sin(Math.toRadians(lg.azDeg));
            nI[i] = lg.dist * Math.cos(Math.toRadians(lg.azDeg));
            totLen += lg.dist;
            totAbsE += Math.abs(eI[i]);
            totAbsN += Math.abs(nI[i]);
        }
        double[][] cum = new double[2][n + 1];
        for (int i = 0; i < n; i++) {
            double fE, fN;
            // TRANSIT splits each axis by that leg's share of absolute travel on it, so a
            // due-north leg gets no easting correction.
            if (rule == TRANSIT) {
                fE = (totAbsE > 0) ? Math.abs(eI[i]) / totAbsE : 0;
                fN = (totAbsN > 0) ? Math.abs(nI[i]) / totAbsN : 0;
            } else {
                fE = fN = (totLen > 0) ? legs.get(i).dist / totLen : 0;
            }
            // cum[·][0] stays 0, so the start never moves. cum[·][n] reaches -dE/-dN when the
            // totals are positive. E.g. compass legs of 100 and 300 with dE=0.04 give -0.01, then
            // -0.04.
            cum[0][i + 1] = cum[0][i] - fE * dE;
            cum[1][i + 1] = cum[1][i] - fN * dN;
        }
        return cum;
    }

    /** Apply a correction rule to a polygon-style {@link Result}. Writes
     *  {@code adjE/adjN} in place and recomputes the area. */
    public static void applyRule(Result r, List<Leg> legs, int rule) {
        // compute() stores L corners against L+1 cumulative entries, so the full correction at
        // index L is unused. COMPASS reproduces applyBowditch.
        int L = r.e.length;
        double[][] cum = cumCorr(legs, r.dE, r.dN, rule);
        r.adjE = new double[L]; r.adjN = new double[L];
        for (int i = 0; i < L; i++) { r.adjE[i] = r.e[i] + cum[0][i]; r.adjN[i] = r.n[i] + cum[1][i]; }
        r.adjusted = true;
        double a2 = 0;
        for (int i = 0; i < L; i++) {
            int j = (i + 1) % L;
            a2 += (r.adjE[i] - r.adjE[0]) * (r.adjN[j] - r.adjN[0])
                - (r.adjE[j] - r.adjE[0]) * (r.adjN[i] - r.adjN[0]);
        }
        r.area = Math.abs(a2) / 2.0;
    }

    /**
     * Link traverse: from a known start point, legs run to an end point whose
     * coordinates are already known. The end misclosure is distributed over
     * the stations by {@code rule} (COMPASS or TRANSIT).
     */
    public static Result link(List<Leg> legs, double startE, double startN,
                              double endE, double endN, int rule) {
        Result r = new Result();
        int L = legs.size();
        // Unlike compute(), both ends are stored: L legs give L+1 stations.
        r.e = new double[L + 1]; r.n = new double[L + 1];
        r.e[0] = startE; r.n[0] = startN;
        double perim = 0;
        for (int i = 0; i < L; i++) {
            Leg lg = legs.get(i);
            r.e[i + 1] = r.e[i] + lg.dist * Math.sin(Math.toRadians(lg.azDeg));
            r.n[i + 1] = r.n[i] + lg.dist * Math.cos(Math.toRadians(lg.azDeg));
            perim += lg.dist;
        }
        // End corner vs the known reference (endE, endN).
        r.dE = r.e[L] - endE;
        r.dN = r.n[L] - endN;
        r.misclosure = Math.hypot(r.dE, r.dN);
        r.perimeter = perim;
        r.exact = r.misclosure < 1e-9;
        r.precision = r.exact ? Double.POSITIVE_INFINITY : (perim / r.misclosure);

        // Correct each station so the adjusted end equals the known (endE, endN).
        double[][] cum = cumCorr(legs, r.dE, r.dN, rule);
        r.adjE = new double[L + 1]; r.adjN = new double[L + 1];
        for (int i = 0; i <= L; i++) { r.adjE[i] = r.e[i] + cum[0][i]; r.adjN[i] = r.n[i] + cum[1][i]; }
        r.adjusted = true;
        return r;
    }

    /** Does a traverse of {@code r.precision} meet a 1:N tolerance? */
    public static boolean meets(Result r, double oneOverN) {
        // oneOverN is the N in 1:N, e.g. 10000. An exact close passes regardless.
        return r.exact || r.precision >= oneOverN;
    }

    /**
     * Per-leg corrections {@code double[legs][2]} ([ΔE, ΔN]), each leg's share
     * of the misclosure in proportion to its length.
     */
    public static double[][] legCorrections(Result r, List<Leg> legs) {
        int L = legs.size();
        double[][] out = new double[L][2];
        for (int i = 0; i < L; i++) {
            // The shares sum to -dE and -dN and equal the per-leg steps of the COMPASS cumulative
            // correction.
            double frac = legs.get(i).dist / r.perimeter;
            out[i][0] = -r.dE * frac;   // ΔE correction
            out[i][1] = -r.dN * frac;   // ΔN correction
        }
        return out;
    }

    /** Display string for the precision figure (e.g. "1 : 18,407", or "Exact"). */
    public static String precisionText(Result r) {
        if (r.exact) return "Exact";
        // The 1e12 cap keeps the figure formattable. Flooring never overstates the ratio, and 1e-9
        // absorbs values just under an integer.
        return "1 : " + SurveyUnits.fmt(Math.floor(Math.min(r.precision, 1e12) + 1e-9), 0);
    }

    // ======================== Demo data ========================

    /** Demo traverse legs (azimuth, distance). */
    public static List<Leg> demoLegs() {
        List<Leg> legs = new ArrayList<>();
        legs.add(new Leg(121.2957021558, 90.461047));
        legs.add(new Leg(34.8362529134, 114.500817));
        legs.add(new Leg(348.0910595275, 144.07223));
        legs.add(new Leg(256.1276914792, 97.995221));
        legs.add(new Leg(186.1852339212, 165.450684));
        return legs;
    }

    /** Easting of the demo start point. */
    public static double demoStartE() {
        return 931.62;
    }

    /** Northing of the demo start point. */
    public static double demoStartN() {
        return 935.388;
    }
}
