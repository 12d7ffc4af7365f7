package com.mitedor.app;

/**
 * Conversion factors for length / area / volume / DMS.
 *
 * <p><b>Metric:</b> base in m, m², m³.</p>
 *
 * <p><b>Imperial:</b> length uses the standard <em>international</em> foot
 * (0.3048 m). The <b>US survey foot</b> (1200/3937 m,
 * 0.30480061 m) is kept as a separate, legacy unit.</p>
 */
public final class ConvertEngine {

    public static final double FT_INTL = 0.3048;          // defined value
    /**
     * This equals 1200/3937 m, slightly longer than FT_INTL.
     */
    public static final double FT_SURVEY = 0.3048006096012192; // 1200/3937
    public static final double MILE = 1609.344;
    public static final double FT3 = 0.028316846592;
    public static final double YD3 = 0.764554857984;
    public static final double LITRE = 0.001;

    /**
     * 43560 × 0.3048² = 4046.8564224 m².
     */
    public static final double ACRE = 4046.8564224;       // exact: 43560 ft² (international)

    /** A convertible unit. {@code toBase} = base units per 1 of this unit;
     * {@code note} is an optional label, empty when unused. */
    public static final class Unit {
        public final String name;
        public final double toBase;
        public final String note;

        public Unit(String name, double toBase, String note) {
            this.name = name;
            this.toBase = toBase;
            this.note = note;
        }
    }

    /**
     * Each call builds a new array, so callers can change it without affecting later calls.
     */
    public static Unit[] lengthUnits() {
        return new Unit[] {
            new Unit("m", 1.0, ""),
            new Unit("km", 1000.0, ""),
            new Unit("cm", 0.01, ""),
            new Unit("ft (intl)", FT_INTL, ""),
            new Unit("survey ft", FT_SURVEY, "legacy"),
            new Unit("mile", MILE, "")
        };
    }

    public static Unit[] areaUnits() {
        return new Unit[] {
            new Unit("m²", 1.0, ""),
            new Unit("feddan", SurveyUnits.FEDDAN_M2, ""),
            new Unit("qirat", SurveyUnits.QIRAT_M2, ""),
            new Unit("sahm", SurveyUnits.SAHM_M2, ""),
            new Unit("ha", 10000.0, ""),
            new Unit("acre", ACRE, "")
        };
    }

    public static Unit[] volumeUnits() {
        return new Unit[] {
            new Unit("m³", 1.0, ""),
            new Unit("litre", LITRE, ""),
            new Unit("ft³", FT3, ""),
            new Unit("yd³", YD3, "")
        };
    }

    public static double linear(double v, Unit from, Unit to) {
        // Values convert through the base unit: 1 mile to km is 1 × 1609.344 / 1000 = 1.609344.
        return v * from.toBase / to.toBase;
    }

    public static double dmsToDecimal(double d, double m, double s) {
        // The sign of d carries to the minutes and seconds: (-30, 15, 0) gives -30.25.
        return d + (d < 0 ? -1 : 1) * (m / 60.0 + s / 3600.0);
    }

    public static double degToGon(double deg) {
        // There are 400 gon in a full turn, so 90° gives 100 gon.
        return deg * 10.0 / 9.0;
    }

    public static double degToRad(double deg) {
        return Math.toRadians(deg);
    }
}
