package com.mitedor.app;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Level book reduction by the height-of-collimation method, with stadia distances, loop closure,
 * misclosure adjustment, design levels, cut/fill and CSV / share-text export.
 */
public final class FieldLevels {

    /** Row kinds. */
    public static final int BS = 0, IS = 1, FS = 2;

    /** Book modes. */
    public static final int MODE_SINGLE = 0, MODE_LOOP = 1, MODE_DIFFERENTIAL = 2;

    /** Round to 3 decimals, half-up, on the decimal string so binary representation error
     *  does not pull a value down.
     *  @param value the raw value.
     *  @return the value, half-up to 3 dp. */
    static double r3(double value) {
        // Goes through Double.toString, so a value that prints as 2.0005 becomes 2.001 even when
        // its binary form lies just below it.
        return new BigDecimal(Double.toString(value)).setScale(3, RoundingMode.HALF_UP).doubleValue();
    }

    /** Stadia distance {@code 100·|upper − lower|} from the upper and lower wire readings.
     *  @param upper the upper stadia wire reading.
     *  @param lower the lower stadia wire reading.
     *  @return stadia distance in metres. */
    public static double stadiaDistance(double upper, double lower) {
        // Example: wires 1.625 and 1.375 give 25.0 m, whichever way round they are passed.
        return Math.abs(upper - lower) * 100.0;
    }

    /** How far the mid-hair reading lies from the mean of the upper and lower wires.
     *  @param upper the upper wire reading.
     *  @param mid the mid-hair reading.
     *  @param lower the lower wire reading.
     *  @return the absolute difference, in the units of the readings. */
    public static double stadiaMidError(double upper, double mid, double lower) {
        // Example: wires 1.625 and 1.375 average 1.500, so a mid-hair of 1.502 is 0.002 off.
        return Math.abs(mid - (upper + lower) / 2.0);
    }

    /** One row of the reduced book — the original columns plus what arithmetic adds. */
    public static final class Line {
        public String station;
        public String code;
        public String note;
        public int type;
        /** The reading as keyed, rounded to 3 dp. */
        public Double reading;
        /** The height of collimation this row sits on (null until a setup exists). */
        public Double hi;
        public Double rl;
        public boolean outlier;
        /** This row is a change point whose backsight follows it. */
        public boolean cp;
        /** That change point's backsight as read. */
        public Double cpBs;
        /** …and the height of collimation after it. */
        public Double cpHi;
        /** The staff was held inverted for this reading. */
        public boolean inverted;
        /** Design RL, null when none is set. */
        public Double design;
        /** {@code +} fill / {@code −} cut vs the design. */
        public Double cutFill;
        /** Stadia distance from the upper and lower wires, metres. */
        public Double stadiaDist;
        public Double stadiaMidErr;
        /** Adjusted RL, set by {@link #adjust}. */
        public Double adjRl;
    }

    /** The reduced book: rows plus the running sums and closure. */
    public static final class Result {
        public final List<Line> lines = new ArrayList<>();
        public Double lastRl;
        /** {@code lastRl − closingRl}. */
        public Double misclosure;
        /**
         * Stays -1 unless reduce is given a closing RL; then it is 0, 1 or 2 from
         * LevelsEngine.verdict.
         */
        public int verdict = -1; // LevelsEngine.verdict codes
        public Double allowance;
        /** Number of instrument setups opened. */
        public int setups;
        public double sumBs, sumFs;
        public boolean waitingForBs;
        /** Sum of the stadia distances, NaN when no stadia was read. */
        public double sumDist = Double.NaN;
        /** Set once {@link #adjust} has written the adjusted RLs. */
        public boolean adjusted;
    }

    /** One reading as keyed into the book; the stadia wires are NaN when not read. */
    public static final class Reading {
        public double upper = Double.NaN;
        public double lower = Double.NaN;
        public String note = "";
        public String station;
        public String code;
        public int type;
        public double value;
        /** Staff held inverted: the reading counts upwards from the plane. */
        public boolean inverted;

        public Reading(String station, String code, int type, double value, boolean inverted) {
            this.station = station;
            // A null code becomes empty, which toShareText relies on when it calls isEmpty.
            this.code = code == null ? "" : code;
            this.type = type;
            this.value = value;
            this.inverted = inverted;
        }
    }

    /**
     * Reduce a level book by the height-of-collimation method: a {@code BS} sets
     * {@code HI = RL + BS}, an {@code IS} or {@code FS} gives {@code RL = HI − reading}, and an
     * {@code FS} followed by a {@code BS} on the same station is a change point whose backsight
     * opens the next setup. Inverted readings change sign. Rows before the first backsight stay blank.
     *
     * <p>With {@code chainLoop} only the first backsight opens a setup. When {@code closingRl} is
     * given, the misclosure against it is tested with {@link LevelsEngine#allowance}, using
     * {@code toleranceMm} as the coefficient in millimetres.
     */
    public static Result reduce(List<Reading> rows, double startRlBs, boolean chainLoop,
                                double closingRl, double toleranceMm) {
        Result res = new Result();
        double plane = r3(startRlBs); // RL of the current point
        // NaN until the first backsight; IS and FS rows that meet it stay blank.
        double hi = Double.NaN;

        int i = 0;
        // With chainLoop, this is set by the first backsight so every later BS keeps that same HI.
        boolean setupOpened = false; // the loop's single opening BS
        while (i < rows.size()) {
            Reading r = rows.get(i);
            Line ln = new Line();
            ln.station = r.station; ln.code = r.code; ln.note = r.note; ln.type = r.type;
            ln.inverted = r.inverted;
            ln.reading = r3(r.value);

            // Both wires are needed. Stadia is taken even on rows that stay blank, so sumDist can
            // include them.
            if (!Double.isNaN(r.upper) && !Double.isNaN(r.lower)) {
                ln.stadiaDist = stadiaDistance(r.upper, r.lower);
                ln.stadiaMidErr = stadiaMidError(r.upper, r.value, r.lower);
                // sumDist stays NaN until some row has both wires, so "no stadia" differs from a
                // total of 0.
                if (Double.isNaN(res.sumDist)) res.sumDist = 0.0;
                res.sumDist += ln.stadiaDist;
            }

            // change point: an FS followed by a BS on the same station
            boolean changePoint = r.type == FS && i + 1 < rows.size()
                    && rows.get(i + 1).type == BS
                    && rows.get(i + 1).station.equals(r.station);
            // When true, the next BS row is folded into this line, with its reading going to cpBs,
            // and never becomes a line of its own.
            ln.cp = changePoint;

            if (r.type == BS) {
                // Example: RL 100.000 and BS 1.482 give HI 101.482; read inverted, the same BS
                // gives HI 98.518.
                if (!chainLoop || !setupOpened) {
                    // an inverted BS lies above the point: HI = RL − BS
                    hi = r3((r.inverted ? -r3(r.value) : r3(r.value)) + plane);
                    res.setups++;
                    setupOpened = true;
                }
                ln.hi = hi;
                // A backsight row's RL is that of the point it sights, so the plane does not move.
                ln.rl = r3(plane);
                // ΣBS takes the reading as keyed, without the inversion sign, and includes
                // backsights that open no setup in a loop.
                res.sumBs = r3(res.sumBs + r3(r.value));
                i += 1;
            } else if (Double.isNaN(hi)) {
                // nothing to hang this off yet — keep the row, leave it blank
                res.lines.add(ln);
                i += 1;
                continue;
            } else {
                ln.hi = hi;
                double f = r3(r.value);
                // Example: HI 101.482 and reading 1.914 give RL 99.568; held inverted they give
                // 103.396. This RL is the plane the next backsight builds on.
                plane = r3(r.inverted ? hi + f : hi - f);
                ln.rl = plane;
                // Only foresights enter ΣFS; an intermediate sight moves the RL but not the sum.
                if (r.type == FS) res.sumFs = r3(res.sumFs + f);
                i += 1;
            }

            // i already points past this row, so rows.get(i) is the backsight whose presence
            // changePoint confirmed.
            if (changePoint) {
                // The change point's backsight opens the next setup; in a loop only the first
                // backsight opens one.
                Reading nb = rows.get(i);
                if (!chainLoop || !setupOpened) {
                    hi = r3((nb.inverted ? -r3(nb.value) : r3(nb.value)) + plane);
                    res.setups++;
                    setupOpened = true;
                }
                res.sumBs = r3(res.sumBs + r3(nb.value));
                ln.cpBs = r3(nb.value);
                ln.cpHi = hi;
                i += 1;
            }
            res.lines.add(ln);
        }

        // With no rows this is the start RL.
        res.lastRl = r3(plane);
        res.waitingForBs = false;

        // A NaN closingRl turns the closure test off, leaving misclosure and allowance null and
        // verdict -1.
        if (!Double.isNaN(closingRl) && res.lastRl != null) {
            // Positive means the run finished above the closing RL.
            res.misclosure = r3(res.lastRl - r3(closingRl));
            // Fewer than one setup is counted as one, so an empty book still gets an allowance.
            res.allowance = LevelsEngine.allowance(Math.max(1, res.setups), toleranceMm);
            res.verdict = LevelsEngine.verdict(res.misclosure, res.allowance);
        }
        return res;
    }

    /**
     * Distribute the misclosure back over the run: each row's correction is minus the misclosure
     * times its share of the run — by cumulative stadia distance when {@code byDistance} is set,
     * else by the number of setups opened before the row.
     *
     * <p>The misclosure, verdict and allowance are left untouched. Returns false (and writes
     * nothing) when there is no misclosure, no setup, or no stadia distance to weight by.
     */
    public static boolean adjust(Result res, List<Reading> rows, double bmRl, boolean byDistance) {
        // These early returns write nothing, so adjRl stays null and adjusted stays false.
        if (res.misclosure == null || res.setups == 0) return false;
        double[] weight = new double[res.lines.size()];
        double weightTotal;
        if (byDistance) {
            // weight by cumulative stadia distance
            double acc = 0.0;
            // Each row's weight includes its own stadia distance, so the last row always takes the
            // whole misclosure. Example: 30, 40 and 30 m against +0.010 give −0.003, −0.007 and
            // −0.010.
            for (int k = 0; k < res.lines.size(); k++) {
                Line l = res.lines.get(k);
                if (l.stadiaDist != null) acc += l.stadiaDist;
                weight[k] = acc;
            }
            weightTotal = acc;
            if (weightTotal <= 0.0) return false; // no stadia → nothing to weight by
        } else {
            // weight by the number of setups opened before each row
            double n = 0;
            for (int k = 0; k < res.lines.size(); k++) {
                Line l = res.lines.get(k);
                // The weight is the count before this row; a row's own setup only counts from the
                // next row on. A loop opens only its first setup, so the count stops at res.setups,
                // and a blank change point opens none.
                weight[k] = Math.min(n, res.setups);
                if (l.hi != null && l.type == BS) n += 1;
                if (l.cp && l.hi != null) n += 1;
            }
            // Example: 3 setups and a +0.012 misclosure: a row after two setups gets −0.008.
            weightTotal = Math.max(1, res.setups);
        }
        for (int k = 0; k < res.lines.size(); k++) {
            Line l = res.lines.get(k);
            // Rows left blank by reduce keep a null adjRl.
            if (l.rl == null) continue;
            // The correction opposes the misclosure, so a run that closes high is pulled down.
            double corr = -res.misclosure * (weight[k] / weightTotal);
            l.adjRl = r3(l.rl + corr);
        }
        res.adjusted = true;
        return true;
    }

    /**
     * Design RL from a grade in percent: {@code RL = RL₁ + (grade/100)·(station − station₁)}.
     * @param rl1 reduced level of the reference station, metres.
     * @param gradePercent grade in %; ± per fall direction.
     * @param stationDiff distance to the target station, metres (negative when backing off).
     * @return the designed reduced level, metres.
     */
    public static double designGradePercent(double rl1, double gradePercent, double stationDiff) {
        // Example: RL 100.000 at −2 % over 50 m gives 99.000.
        return rl1 + gradePercent / 100.0 * stationDiff;
    }

    /**
     * Design RL at the end of a run on a slope ratio: {@code RL = RL₁ + (rise/run)·run}.
     * @param rl1 reduced level of the reference station, metres.
     * @param run horizontal run, same units as rise.
     * @param rise vertical rise over that run; negative for a fall.
     * @return the slope-designed reduced level, metres.
     */
    public static double designGradeRatio(double rl1, double run, double rise) {
        return rl1 + rise / run * run;
    }

    /**
     * Interpolate a design RL linearly between two points by chainage:
     * {@code RL = RL₁ + (RL₂−RL₁)·(planT−plan1)/(plan2−plan1)}. Equal chainages return the first RL.
     * @param rl1 design RL at the first point, metres.
     * @param plan1 chainage of the first point, metres.
     * @param rl2 design RL at the second point, metres.
     * @param plan2 chainage of the second point, metres.
     * @param planT chainage to interpolate at, metres.
     * @return the interpolated design RL at {@code planT}, metres.
     */
    public static double designInterp(double rl1, double plan1, double rl2, double plan2, double planT) {
        // This is an exact double comparison. Outside plan1..plan2 the line extrapolates. Example:
        // 100.0 at 0 m and 101.0 at 100 m give 100.25 at 25 m.
        if (plan2 == plan1) return rl1;
        return rl1 + (rl2 - rl1) * (planT - plan1) / (plan2 - plan1);
    }

    /**
     * A fixed design value, returned unchanged.
     * @param rl the fixed design RL, metres.
     * @return {@code rl} unchanged.
     */
    public static double designFixed(double rl) {
        return rl;
    }

    /**
     * Design RL from three control points defining a plane
     * {@code Z = Z₁ + a(x−x₁) + b(y−y₁)}, solved in closed form. Collinear controls return NaN.
     * @param x1 easting of control A, metres.
     * @param y1 northing of control A, metres.
     * @param z1 reduced level of control A, metres.
     * @param x2 easting of control B, metres.
     * @param y2 northing of control B, metres.
     * @param z2 reduced level of control B, metres.
     * @param x3 easting of control C, metres.
     * @param y3 northing of control C, metres.
     * @param z3 reduced level of control C, metres.
     * @param xt easting of the point to design, metres.
     * @param yt northing of the point to design, metres.
     * @return the plane-designed reduced level of the target, or NaN if the controls are collinear.
     */
    public static double designPlane(
            double x1, double y1, double z1,
            double x2, double y2, double z2,
            double x3, double y3, double z3,
            double xt, double yt) {
        double dx21 = x2 - x1, dy21 = y2 - y1, dz21 = z2 - z1;
        double dx31 = x3 - x1, dy31 = y3 - y1, dz31 = z3 - z1;
        // solve for the plane's slopes a, b by Cramer's rule
        double det = dx21 * dy31 - dx31 * dy21;
        // det is twice the signed area of the control triangle in square metres.
        if (Math.abs(det) < 1e-12) return Double.NaN; // collinear controls — no unique plane
        double a = (dy31 * dz21 - dy21 * dz31) / det; // dZ/dx
        double b = (dx21 * dz31 - dx31 * dz21) / det; // dZ/dy
        return z1 + a * (xt - x1) + b * (yt - y1);
    }

    /**
     * Cut/fill state of a level difference against a tolerance.
     * @param diff the level difference, metres.
     * @param toleranceMetres the at-level band either side of zero difference, metres.
     * @return 2 if |diff| ≤ tolerance, 1 if diff is positive, 0 if negative.
     */
    public static int cutFillState(double diff, double toleranceMetres) {
        // The band is inclusive: with a 0.005 m tolerance, a difference of exactly 0.005 is at
        // level.
        if (Math.abs(diff) <= toleranceMetres) return 2;
        return diff > 0 ? 1 : 0;
    }

    /**
     * Format a stored metres value in a display unit without touching the stored value.
     * @param metres the value, metres.
     * @param unit 0 = metres, 1 = centimetres, 2 = millimetres.
     * @return a display string, e.g. "100.237 m" / "100.2 cm" / "254 mm".
     */
    public static String fmtUnit(double metres, int unit) {
        switch (unit) {
            case 2:
                // Example: 0.2537 m shows as "254 mm"; Formatter rounds half-up.
                return String.format(Locale.US, "%.0f mm", metres * 1000.0);
            case 1:
                return String.format(Locale.US, "%.1f cm", metres * 100.0);
            default:
                return String.format(Locale.US, "%.3f m", metres);
        }
    }

    /**
     * Flag rows whose RL is a spike against both neighbours: the RL changes direction at the row
     * and both steps exceed the threshold. Sets {@link Line#outlier} in place; rows without an RL
     * are skipped.
     * @param result the levels book whose {@link Line}s get {@code outlier} set.
     * @param thresholdM smallest step to either neighbour that counts, metres.
     */
    public static void flagOutliers(Result result, double thresholdM) {
        List<Line> lines = result.lines;
        // The first and last rows are never flagged because each lacks a neighbour on one side.
        for (int i = 1; i + 1 < lines.size(); i++) {
            Line prev = lines.get(i - 1);
            Line point = lines.get(i);
            Line next = lines.get(i + 1);
            // A blank neighbour skips the test for this row.
            if (prev.rl == null || point.rl == null || next.rl == null) continue;
            double dPrev = point.rl - prev.rl;
            double dNext = next.rl - point.rl;
            boolean reverses = dPrev * dNext < 0; // the RL turns back at this row
            // Both steps must strictly exceed the threshold. Example: 100.000, 100.500 and 100.010
            // with 0.2 m flag the middle row.
            if (reverses && Math.abs(dPrev) > thresholdM && Math.abs(dNext) > thresholdM) {
                point.outlier = true;
            }
        }
    }

    /**
     * CSV of the reduced book, header row first. A change point adds a second row carrying its
     * backsight and the height of collimation after it.
     * @param res the reduced book.
     * @return the CSV text.
     */
    public static String toCsv(Result res) {
        StringBuilder s = new StringBuilder();
        s.append("Point,Code,BS,IS,FS,HI,RL,Design,CutFill,Note\n");
        for (Line l : res.lines) {
            s.append(csv(l.station)).append(',').append(csv(l.code)).append(',');
            s.append(l.type == BS && l.reading != null ? fmt(l.reading) : "").append(',');
            s.append(l.type == IS && l.reading != null ? fmt(l.reading) : "").append(',');
            s.append(l.type == FS && l.reading != null ? fmt(l.reading) : "").append(',');
            s.append(l.hi != null ? fmt(l.hi) : "").append(',');
            s.append(l.rl != null ? fmt(l.rl) : "").append(',');
            // design and cut/fill stay blank when the book carries no design levels
            s.append(l.design != null ? fmt(l.design) : "").append(',');
            s.append(l.cutFill != null ? fmt(l.cutFill) : "").append(',');
            s.append(csv(l.note)).append('\n');
            // the change point's backsight on its own row
            if (l.cp && l.cpBs != null) {
                // ",,," leaves IS and FS empty so cpHi lands under HI; ",,,," then skips RL,
                // Design and CutFill to reach Note, keeping ten columns.
                s.append(csv(l.station)).append(',').append(csv(l.code)).append(',')
                 .append(fmt(l.cpBs)).append(",,,")
                 .append(l.cpHi != null ? fmt(l.cpHi) : "").append(",,,,")
                 .append(csv("CP backsight")).append('\n');
            }
        }
        return s.toString();
    }

    /** Three decimals. */
    private static String fmt(double v) {
        return String.format(Locale.US, "%.3f", v);
    }

    private static String csv(String v) {
        if (v == null) return "";
        // Example: a"b,c becomes "a""b,c".
        if (v.contains(",") || v.contains("\"")) return "\"" + v.replace("\"", "\"\"") + "\"";
        return v;
    }

    /**
     * Plain-text summary of the reduced book: point and setup counts, each point's RL with design
     * and cut/fill, and the misclosure verdict.
     * @param res the reduced book to share.
     * @param title title carried in the header line.
     * @return the summary text, metres to 3 dp.
     */
    public static String toShareText(Result res, String title) {
        StringBuilder s = new StringBuilder();
        s.append("Levels").append(title == null || title.isEmpty() ? "" : " - " + title).append('\n');
        s.append("Points: ").append(res.lines.size()).append("  Setups: ").append(res.setups).append('\n');
        for (Line l : res.lines) {
            // Blank rows are left out here but still counted in Points above.
            if (l.rl == null) continue;
            s.append(l.station);
            if (!l.code.isEmpty()) s.append(" (").append(l.code).append(')');
            s.append("  RL ").append(fmt(l.rl));
            if (l.design != null && l.cutFill != null) {
                s.append("  D ").append(fmt(l.design)).append(' ');
                // A zero cut/fill prints as FILL +0.000.
                s.append(l.cutFill >= 0 ? "FILL +" : "CUT ").append(fmt(Math.abs(l.cutFill)));
            }
            s.append('\n');
        }
        if (res.misclosure != null) {
            s.append("Misclosure ").append(fmt(res.misclosure)).append(" m, allowed ")
             .append(res.allowance != null ? fmt(res.allowance) : "?").append(" m");
            // Verdict 0 means the misclosure rounds to 0.000 at 3 dp.
            s.append(res.verdict == 2 ? "  OVER" : res.verdict == 1 ? "  OK" : "  EXACT");
            s.append('\n');
        }
        return s.toString();
    }
}
