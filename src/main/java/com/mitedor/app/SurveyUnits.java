package com.mitedor.app;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Area unit conversion for the Egyptian system and metric units. */
public final class SurveyUnits {
    private static final double EPS = 1e-9;
    /**
     * QIRAT_M2 is FEDDAN_M2 / 24 and SAHM_M2 is QIRAT_M2 / 24, giving 576 sahm per feddan.
     */
    public static final double FEDDAN_M2  = 4200.833;
    public static final double QIRAT_M2   = 175.03470833333333;   // 1/24 feddan
    public static final double SAHM_M2    = 7.293112847222222;    // 1/24 qirat

    /** Result of splitting an area into Egyptian sub-units. */
    public static final class Fqs {
        public final long feddan;
        public final long qirat;
        public final double sahm;
        Fqs(long f, long q, double s) {
            feddan = f;
            qirat  = q;
            sahm   = s;
        }
    }

    /** Convert an area (m²) to (feddan, qirat, sahm) at the requested precision. */
    public static Fqs split(double areaM2, int sahmDecimals) {
        double factor = Math.pow(10, sahmDecimals);
        // Rounding the total to the shown decimals before splitting stops 23.999… sahm from
        // appearing. E.g. areaM2 = 4200.833 gives 576 sahm, then 24 qirat, then 1 feddan 0 qirat 0
        // sahm.
        double totalSahm = Math.rint(576.0 * areaM2 / FEDDAN_M2 * factor) / factor;
        // EPS absorbs a quotient landing just below a whole qirat.
        long wholeQirat = (long) Math.floor(totalSahm / 24.0 + EPS);
        double remainder = totalSahm - wholeQirat * 24.0;
        double remainderRounded = Math.rint(remainder * factor) / factor;
        // If the remainder would display as 24 sahm, it is carried into one more qirat.
        if (remainderRounded >= 24.0) {
            wholeQirat += 1;
            remainder = 0;
        }
        // E.g. 50 whole qirat splits into 2 feddan 2 qirat.
        long feddan = wholeQirat / 24;
        long qirat  = wholeQirat % 24;
        // The floating-point subtraction above can leave a tiny dust remainder;
        // snap anything below half of the last shown digit to exact zero.
        double minSahm = 0.5 / factor;
        if (remainder < minSahm) remainder = 0.0;
        return new Fqs(feddan, qirat, remainder);
    }

    /** Convert an area (m²) to decimal feddan. */
    public static double feddanDecimal(double areaM2) { return areaM2 / FEDDAN_M2; }

    /** Convert an area (m²) to decimal qirat. */
    public static double qiratDecimal(double areaM2) { return areaM2 / QIRAT_M2; }

    /** Convert an area (m²) to hectares. */
    public static double hectares(double areaM2) { return areaM2 / 10000.0; }

    /**
     * Format a number with thousands separators and fixed decimals, rounding
     * half-up, with English digits and separators.
     */
    public static String fmt(double v, int decimals) {
        StringBuilder pattern = new StringBuilder("#,##0");
        if (decimals > 0) {
            pattern.append('.');
            for (int i = 0; i < decimals; i++) pattern.append('0');
        }
        DecimalFormat df = new DecimalFormat(pattern.toString());
        // DecimalFormat defaults to HALF_EVEN; this makes 0.125 at two decimals print 0.13.
        df.setRoundingMode(RoundingMode.HALF_UP);
        df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        String out = df.format(v);
        // Drop the sign of a negative zero such as "-0" or "-0.00".
        if (out.startsWith("-") && !out.matches(".*[1-9].*")) out = out.substring(1);
        return out;
    }
}
