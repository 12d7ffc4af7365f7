package com.mitedor.app;

import java.util.Locale;

/**
 * Pure math for setting out: line azimuths, the clockwise turn the surveyor
 * must make, quadrant bearings, offsets from a line and a pass/fail verdict
 * for a staked point. No Android dependencies, no state, deterministic.
 *
 * <p>Sign/orientation: Northings increase NORTH, Eastings increase EAST.
 * Azimuth is measured clockwise from North (0-360).
 */
public final class StakeoutEngine {

    public static final class StakedPoint {
        public String id;
        public double e;
        public double n;
        public double z;
        public double angle;      // clockwise degrees turned right
        public double dist;       // horizontal metres
        public double azimuth;    // 0-360 line azimuth
        public String time;
        public String status;
        public String code;
        public double dAngleSec;  // angular residual, seconds of arc
        public double dDistM;     // linear residual, metres
    }

    /** Azimuth (0-360, clockwise from N) of the coordinate difference (dE, dN). */
    public static double azimuth(double dE, double dN) {
        // Passing dE first to atan2 measures the angle clockwise from North, e.g. (dE=1, dN=0)
        // gives 90 and (0, 1) gives 0.
        double az = Math.toDegrees(Math.atan2(dE, dN));
        // atan2 returns -180..180; adding 360 before % maps it to 0 up to but not including 360,
        // e.g. -90 becomes 270.
        return (az + 360) % 360;
    }

    /**
     * Clockwise angle the surveyor must turn RIGHT from the current facing
     * (instrument-station bearing) to the new line's azimuth.
     */
    public static double turnRight(double lineAz, double instAz) {
        return (lineAz - instAz + 360) % 360;
    }

    /** "N 45°00′00″ E" style quadrant bearing for a 0-360 azimuth. */
    public static String quadrant(double az) {
        if (az < 90)      return "N " + dms(az) + " E";
        if (az < 180)     return "S " + dms(180 - az) + " E";
        if (az < 270)     return "S " + dms(az - 180) + " W";
        return "N " + dms(360 - az) + " W";
    }

    /** Decimal degrees → D°MM′SS″ */
    public static String dms(double deg) {
        // Rounding to whole seconds before splitting makes 59.6″ carry into the minutes instead of
        // showing 60″. The sign is dropped; quadrant() supplies the direction letters.
        long total = Math.round(Math.abs(deg) * 3600);
        // 1,296,000″ is 360°, so a value that rounds up to a full circle prints as 0°00′00″.
        total %= 1_296_000;
        long d = total / 3600;
        long m = (total % 3600) / 60;
        long s = total % 60;
        return d + "\u00b0" + String.format(Locale.ENGLISH, "%02d\u2032%02d\u2033", m, s);
    }

    /** D°MM′SS″ → decimal degrees; caller passes integers. */
    public static double dmsToDeg(int d, int m, int s) {
        return d + m / 60.0 + s / 3600.0;
    }

    /**
     * Coordinates of a point on the line from→to at distance `along` from the
     * start, offset `perp` metres to its LEFT (north-up frame).
     * Returns {x, y, line length}, or null if the endpoints are identical
     * (zero-length line).
     */
    public static double[] lineOffset(double e1, double n1, double e2, double n2,
                                      double along, double perp) {
        double de = e2 - e1, dn = n2 - n1;
        double len = Math.hypot(de, dn);
        if (len < 1e-9) return null;
        double ue = de / len, un = dn / len;   // unit along vector
        // To the left of (ue,un) in a north-up frame is (-un,ue).
        double leftE = -un;
        double leftN = ue;
        double x = e1 + ue * along + leftE * perp;
        double y = n1 + un * along + leftN * perp;
        return new double[]{x, y, len};
    }

    /**
     * Pass/fail verdict for an as-built line against its computed one:
     * 0 = OK (within tolerance), 1 = Out (off).
     */
    public static int verdict(double dAngleSec, double dDistM,
                              double angTolSec, double distTolM) {
        // The 1e-9 slack lets a residual exactly at the tolerance pass despite floating-point
        // error.
        boolean ok = Math.abs(dAngleSec) <= angTolSec + 1e-9
                  && Math.abs(dDistM)   <= distTolM + 1e-9;
        return ok ? 0 : 1;
    }
}
