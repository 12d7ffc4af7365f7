package com.mitedor.app;

import java.util.Locale;

/**
 * Pure-JVM 2D similarity transform (rotation + translation + uniform scale)
 * solved from two matched control points.
 *
 * <p>Source space (E,N) -&gt; destination space (E,N):
 * {@code E' = a·E + b·N + tE}, {@code N' = -b·E + a·N + tN},
 * with {@code a = k·cosθ}, {@code b = k·sinθ}.
 */
public final class TransformEngine {

    /** A solved local -&gt; grid transform. */
    public static final class Result {
        public double a, b, tE, tN;     // E' = aE + bN + tE ; N' = -bE + aN + tN
        public double k, theta;         // scale, signed rotation θ (deg, wrapped)
    }

    /**
     * Solve from two control-point pairs (local 1 -&gt; grid 1, local 2 -&gt; grid 2).
     * Returns null when either baseline is shorter than 1 mm.
     */
    public static Result solve(double lE1, double lN1, double gE1, double gN1,
                               double lE2, double lN2, double gE2, double gN2) {
        double dlE = lE2 - lE1, dlN = lN2 - lN1;
        double dgE = gE2 - gE1, dgN = gN2 - gN1;
        double dl = Math.hypot(dlE, dlN);
        double dg = Math.hypot(dgE, dgN);
        // The 1 mm guard also keeps len2 and k above zero, so applyInverse never divides by zero.
        if (dl < 1e-3 || dg < 1e-3) return null;
        double len2 = dlE * dlE + dlN * dlN;
        Result r = new Result();
        // a is the dot product and b the cross product of the two baselines, over |local|². E.g.
        // local (0,10) to grid (10,0) gives a=0, b=1, so k=1 and θ=90.
        r.a = (dgE * dlE + dgN * dlN) / len2;
        r.b = (dgE * dlN - dgN * dlE) / len2;
        // The translation pins pair 1. With four unknowns and two pairs the fit is exact, so both
        // residuals are zero up to rounding.
        r.tE = gE1 - (r.a * lE1 + r.b * lN1);
        r.tN = gN1 - (-r.b * lE1 + r.a * lN1);
        r.k = Math.hypot(r.a, r.b);
        r.theta = norm180(Math.toDegrees(Math.atan2(r.b, r.a)));
        return r;
    }

    /**
     * Field-route scale and rotation between the two pairs: {k, θ}, where k is
     * the grid baseline length over the local one and θ the grid baseline
     * azimuth minus the local one (degrees, wrapped).
     */
    public static double[] fieldRoute(double lE1, double lN1, double gE1, double gN1,
                                      double lE2, double lN2, double gE2, double gN2) {
        double dlE = lE2 - lE1, dlN = lN2 - lN1;
        double dgE = gE2 - gE1, dgN = gN2 - gN1;
        // For the same pairs this gives the same k and θ as solve(), through baseline lengths and
        // azimuths instead of a and b.
        double k = Math.hypot(dgE, dgN) / Math.hypot(dlE, dlN);
        double localAz = Math.toDegrees(Math.atan2(dlE, dlN));
        return new double[]{ k, norm180(Math.toDegrees(Math.atan2(dgE, dgN)) - localAz) };
    }

    /** Forward map local -> grid. */
    public static double[] apply(Result r, double lE, double lN) {
        return new double[]{ r.a * lE + r.b * lN + r.tE,
                            -r.b * lE + r.a * lN + r.tN };
    }

    /** Inverse map grid -> local. */
    public static double[] applyInverse(Result r, double gE, double gN) {
        // det equals k². The inverse of [[a,b],[-b,a]] is [[a,-b],[b,a]] / det.
        double det = r.a * r.a + r.b * r.b;
        double dE = gE - r.tE, dN = gN - r.tN;
        return new double[]{ ( r.a * dE - r.b * dN) / det,
                             ( r.b * dE + r.a * dN) / det };
    }

    /**
     * Residual of a control point under a solved transform: the mapped local
     * point minus its recorded grid values. Returns {dE, dN, distance} in metres.
     */
    public static double[] residual(Result r, double lE, double lN, double gE, double gN) {
        double[] at = apply(r, lE, lN);
        return new double[]{ at[0] - gE, at[1] - gN, Math.hypot(at[0] - gE, at[1] - gN) };
    }

    /** 0 = OK, 1 = within tolerance, 2 = Out -- against a mm tolerance. */
    public static int verdict(double distM, double tolMm) {
        // Residuals under half a millimetre count as 0 whatever the tolerance. Here 1 means within
        // tolerance, unlike StakeoutEngine.verdict, where 1 means Out.
        if (distM < 0.0005) return 0;
        return (distM * 1000.0) <= tolMm + 1e-9 ? 1 : 2;
    }

    /**
     * Wraps into (-180, 180]: 190 becomes -170 and -180 becomes 180. The loops handle any number
     * of turns.
     */
    public static double norm180(double a) {
        while (a > 180)   a -= 360;
        while (a <= -180) a += 360;
        return a;
    }

    /** D°MM′SS.ss″ for the θ row (no quadrant). */
    public static String dms2(double deg) {
        // Rounding to centi-arcseconds before splitting carries 59.996″ into the minutes as
        // 00.00″.
        long total = Math.round(Math.abs(deg) * 360000.0);   // centi-arcsec
        long d = total / 360000; total %= 360000;
        long m = total / 6000;   total %= 6000;
        double s = total / 100.0;
        // %.2f does not pad, so seconds under 10 get a leading zero here, e.g. 05.20″.
        return d + "\u00b0" + (m < 10 ? "0" : "") + m + "\u2032"
             + (s < 10 ? "0" + String.format(Locale.ENGLISH, "%.2f", s)
                       : String.format(Locale.ENGLISH, "%.2f", s))
             + "\u2033";
    }
}
