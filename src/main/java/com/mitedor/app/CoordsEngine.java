/*
 * Performs plane survey calculations on east/north coordinates, with azimuths in degrees clockwise
 * from north. inverse turns two points into deltas, a distance and an azimuth, and forward and
 * intersect go from bearings back to points. offset projects a point onto a line using inverse's
 * azimuth. norm360 keeps angles within one turn, and angle, dms and quadrant format them according
 * to Settings.angleUnit.
 */
package com.mitedor.app;

import java.util.Locale;

/**
 * Coordinate geometry: inverse (bearing + distance), forward, intersection,
 * offset/chainage, and bearing formatting — all on the local E/N plane.
 * Pure Java.
 */
public final class CoordsEngine {

    public static final class Pt {
        public double e, n;

        public Pt(double e, double n) {
            this.e = e;
            this.n = n;
        }
    }

    public static final class Inverse {
        public double dE, dN, dist, azDeg;
    }

    /**
     * Each call returns a new Pt, because Pt's fields are mutable.
     */
    public static Pt demoP1() { return new Pt(500, 800); }

    public static Pt demoP2() { return new Pt(624.5, 1008.3); }

    public static Inverse inverse(Pt p1, Pt p2) {
        Inverse r = new Inverse();
        r.dE = p2.e - p1.e;
        r.dN = p2.n - p1.n;
        r.dist = Math.hypot(r.dE, r.dN);
        // atan2 takes dE first, so azimuth runs clockwise from north; a point due west gives -90,
        // which is stored as 270.
        r.azDeg = norm360(Math.toDegrees(Math.atan2(r.dE, r.dN)));
        return r;
    }

    public static Pt forward(Pt p, double azDeg, double dist) {
        double az = Math.toRadians(azDeg);
        return new Pt(p.e + dist * Math.sin(az), p.n + dist * Math.cos(az));
    }

    /** Intersection of two bearings; null if (near) parallel. */
    public static Pt intersect(Pt p1, double az1, Pt p2, double az2) {
        double s1 = Math.sin(Math.toRadians(az1)), c1 = Math.cos(Math.toRadians(az1));
        double s2 = Math.sin(Math.toRadians(az2)), c2 = Math.cos(Math.toRadians(az2));
        // Cramer's rule on p1 + k·(s1, c1) = p2 + j·(s2, c2), where denom equals sin(az2 − az1).
        // It is zero for equal or opposite bearings, and a negative k places the point behind p1.
        double denom = s1 * (-c2) - (-s2) * c1;
        if (Math.abs(denom) < 1e-12) return null;
        double k = ((p2.e - p1.e) * (-c2) - (-s2) * (p2.n - p1.n)) / denom;
        return new Pt(p1.e + k * s1, p1.n + k * c1);
    }

    /** Chainage (along-line offset) + perpendicular offset of point p. */
    public static Pt offset(Pt a, Pt b, Pt p) {
        // The returned Pt holds chainage in e and offset in n; for a line due north, a point 1 m
        // east gives offset +1. If a equals b, atan2(0, 0) gives azimuth 0.
        double az = Math.toRadians(inverse(a, b).azDeg);
        double s1 = Math.sin(az), c1 = Math.cos(az);
        double dE = p.e - a.e, dN = p.n - a.n;
        double chainage = dE * s1 + dN * c1;   // along the line
        double off = dE * c1 + dN * (-s1);     // perpendicular (+ = right)
        return new Pt(chainage, off);
    }

    public static double norm360(double a) {
        // Java's % keeps the dividend's sign, so -30 stays -30 and is lifted to 330.
        double r = a % 360.0;
        return r < 0 ? r + 360 : r;
    }

    public static double backAz(double az) { return norm360(az + 180.0); }

    /** Format an angle (degrees) per Settings angle unit. */
    public static String angle(double degrees) {
        switch (Settings.angleUnit()) {
            case "GON":
                return SurveyUnits.fmt(degrees * 10.0 / 9.0, Math.max(Settings.decimals(), 2)) + " gon";
            case "RAD":
                return SurveyUnits.fmt(Math.toRadians(degrees), Math.max(Settings.decimals(), 3)) + " rad";
            default:
                return dms(degrees);
        }
    }

    public static String dms(double degrees) {
        double a = norm360(degrees);
        // Rounding to whole seconds before splitting keeps 59.9999″ from showing as 60″. The
        // modulo wraps 359°59′59.6″ to 0°00′00″, and 26.5 gives 26°30′00″.
        long s = Math.round(a * 3600.0) % 1296000L;
        int d = (int) (s / 3600), m = (int) (s % 3600 / 60), sec = (int) (s % 60);
        return d + "°" + pad2(m) + "′" + pad2(sec) + "″";
    }

    /** Quadrant bearing: N 26°30′00″ E */
    public static String quadrant(double az) {
        az = norm360(az);
        String ns = (az < 90 || az >= 270) ? "N" : "S";
        String ew = (az < 180) ? "E" : "W";
        double q;
        // In DEG, 210 gives S 30°00′00″ W; exactly 90 counts as S and gives S 90°00′00″ E.
        if (az < 90) q = az; else if (az < 180) q = 180 - az; else if (az < 270) q = az - 180; else q = 360 - az;
        String qs = "DEG".equals(Settings.angleUnit()) ? dms(q) : angle(q);
        return ns + " " + qs + " " + ew;
    }

    private static String pad2(int n) {
        return String.format(Locale.ENGLISH, "%02d", n);
    }
}
