/*
 * Converts between latitude/longitude in degrees and UTM easting/northing on one ellipsoid. zoneOf
 * picks a 6-degree zone, centralMeridian gives that zone's centre, and both forward and inverse
 * measure longitude relative to that centre. forward maps geodetic latitude to a conformal value
 * and then applies the AL series. inverse removes the BE series and then applies the DE series to
 * recover latitude. K0 * AR scales between series units and grid distances, and FE offsets
 * eastings so the central meridian sits at 500000.
 */
package com.mitedor.app;

/**
 * Universal Transverse Mercator forward and inverse conversions on the WGS84
 * ellipsoid, using sixth-order Krüger series.
 */
public final class UTMEngine {
    private static final double A_WGS = 6.378137E06;
    private static final double F_WGS = 0.0033528106647474805;
    private static final double K0 = 0.9996;
    private static final double FE = 500000.0;

    private static final double N = 0.0016792203863837047;
    private static final double N2 = 2.8197811060466384e-06;
    private static final double N3 = 4.7350339184131065e-09;
    private static final double N4 = 7.951165486017604e-12;
    private static final double N5 = 1.3351759179631258e-14;
    private static final double N6 = 2.2420546208522578e-17;
    private static final double AR = 6.367449145823415E06;

    private static final double[] AL = {
            0.0,
            0.0008377318206244698,
            7.608527773572307e-07,
            1.1976455033294527e-09,
            2.4291706072013587e-12,
            5.711757677865804e-15,
            1.4911177312583895e-17,
    };
    private static final double[] BE = {
            0.0,
            0.0008377321640579488,
            5.905870152220203e-08,
            1.673482665283997e-10,
            2.1647980400627056e-13,
            3.787978046168605e-16,
            7.2487488906941545e-19,
    };
    private static final double[] DE = {
            0.0,
            0.003356551469132832,
            6.571873198628443e-06,
            1.7646404113085808e-08,
            5.3877537842559224e-11,
            1.7640074726322128e-13,
            6.056073876794177e-16,
    };

    private UTMEngine() {
    }

    /**
     * Zones are 6 degrees wide, counted from -180. For example, longitude 10 gives floor(190 / 6)
     * + 1 = 32. The clamp folds longitude 180 (which would give 61) into zone 60, and anything
     * below -180 into zone 1.
     */
    public static int zoneOf(double longitude) {
        return Math.max(1, Math.min(60, (int) Math.floor((longitude + 180.0) / 6.0) + 1));
    }

    /**
     * Returns the zone's centre: zone 32 gives 31 * 6 - 180 + 3 = 9 degrees.
     */
    public static double centralMeridian(int zone) {
        return (zone - 1) * 6.0 - 180.0 + 3.0;
    }

    /**
     * @return {easting, northing}, where northing is north of zone origin.
     */
    public static double[] forward(double latitude, double longitude, int zone) {
        double longitudeOrigin = centralMeridian(zone);
        double phi = Math.toRadians(latitude);
        double lambda = Math.toRadians(longitude - longitudeOrigin);
        double sinPhi = Math.sin(phi);
        // 2 * sqrt(N) / (1 + N) is the ellipsoid's eccentricity.
        double sqrtN = Math.sqrt(N);
        double eccentricity = 2.0 * sqrtN / (1.0 + N);
        // This is tan of the conformal latitude, built from the geodetic sine and the
        // eccentricity. At latitude ±90 the sine is ±1, so atanh becomes infinite.
        double t = Math.sinh(atanh(sinPhi)
                - eccentricity * atanh(eccentricity * sinPhi));
        double xiPrime = Math.atan2(t, Math.cos(lambda));
        double etaPrime = atanh(Math.sin(lambda) / Math.sqrt(t * t + 1.0));
        double xi = xiPrime;
        double eta = etaPrime;

        // The AL terms correct the sphere-based xi' and eta' to the ellipsoid. eta grows with
        // distance from the central meridian, and is 0 on it.
        for (int j = 1; j <= 6; j++) {
            xi += AL[j] * Math.sin(2.0 * j * xiPrime) * Math.cosh(2.0 * j * etaPrime);
            eta += AL[j] * Math.cos(2.0 * j * xiPrime) * Math.sinh(2.0 * j * etaPrime);
        }
        // No false northing is added, so points south of the equator return negative northings.
        return new double[]{FE + K0 * AR * eta, K0 * AR * xi};
    }

    /**
     * @return {latitude, longitude}
     */
    public static double[] inverse(double easting, double northing, int zone) {
        double longitudeOrigin = centralMeridian(zone);
        // Undoes forward's scaling. An easting of exactly FE maps to eta = 0, which is the central
        // meridian.
        double xi = northing / (K0 * AR);
        double eta = (easting - FE) / (K0 * AR);
        double xiPrime = xi;
        double etaPrime = eta;

        for (int j = 1; j <= 6; j++) {
            xiPrime -= BE[j] * Math.sin(2.0 * j * xi) * Math.cosh(2.0 * j * eta);
            etaPrime -= BE[j] * Math.cos(2.0 * j * xi) * Math.sinh(2.0 * j * eta);
        }

        // chi is the conformal latitude. The DE series below converts it back to geodetic
        // latitude.
        double chi = Math.asin(Math.sin(xiPrime) / Math.cosh(etaPrime));
        double latitude = chi;
        for (int j = 1; j <= 6; j++) {
            latitude += DE[j] * Math.sin(2.0 * j * chi);
        }
        // atan2 keeps the sign of the offset, so eastings below FE give longitudes west of the
        // zone centre.
        double longitude = longitudeOrigin
                + Math.toDegrees(Math.atan2(Math.sinh(etaPrime), Math.cos(xiPrime)));
        return new double[]{Math.toDegrees(latitude), longitude};
    }

    private static double atanh(double value) {
        // Inverse hyperbolic tangent via logarithms. It is finite only for |value| < 1, and ±1
        // gives an infinity.
        return 0.5 * Math.log((1.0 + value) / (1.0 - value));
    }

    public static boolean inZoneBand(double longitude, int zone) {
        // The bound is inclusive, so a longitude exactly on a zone edge (for example 12) lies in
        // both neighbouring bands (zones 32 and 33).
        return Math.abs(longitude - centralMeridian(zone)) <= 3.0;
    }
}
