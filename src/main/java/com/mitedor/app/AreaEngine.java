package com.mitedor.app;

/**
 * Pure area and perimeter calculations in square and linear metres.
 */
public final class AreaEngine {
    public static final class Result {
        /**
         * Calculated area in square metres.
         */
        public final double areaM2;

        /**
         * Perimeter in metres; {@link Double#NaN} for triangle and trapezoid
         * shapes, whose perimeter is not computed.
         */
        public final double perimeterM;

        Result(double a, double p) {
            areaM2 = a;
            perimeterM = p;
        }
    }

    private AreaEngine() {
    }

    /**
     * @param shape 0 rect, 1 triangle, 2 circle, 3 trapezoid
     * @throws IllegalArgumentException for invalid dimensions, an unknown shape
     *         or a result that is not finite and positive
     */
    public static Result compute(int shape, double d1, double d2, double d3) {
        // The && clauses bind tighter than ||, so the circle (2) skips d2 and only the trapezoid
        // (3) requires a positive d3.
        if (!positive(d1) || shape != 2 && !positive(d2) || shape == 3 && !positive(d3))
            throw new IllegalArgumentException("Invalid dimensions");
        // s stays NaN for the triangle and trapezoid, which marks their perimeter as not computed.
        double s = Double.NaN, a;
        switch (shape) {
            case 0 -> { s = (d1 + d2) * 2; a = d1 * d2; }
            case 1 -> a = d1 * 0.5 * d2;
            // d1 is the radius here: r = 2 gives an area and a perimeter both near 12.566.
            case 2 -> { s = d1 * 2 * Math.PI; a = (Math.PI * d1) * d1; }
            case 3 -> a = (0.5 * d1 + 0.5 * d2) * d3;
            default -> throw new IllegalArgumentException("Unknown shape");
        }
        // This catches overflow in valid inputs: d1 = d2 = 1e200 gives an infinite area and is
        // rejected.
        if (!positive(a) || !Double.isNaN(s) && !positive(s))
            throw new IllegalArgumentException("Result outside numeric range");
        return new Result(a, s);
    }

    static boolean positive(double v) { return Double.isFinite(v) && v > 0.0; }
}
