package com.mitedor.app;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Reduction of a differential-levelling book: heights of collimation, rise and fall, reduced
 * levels and the three arithmetic checks (ΣBS − ΣFS, Σrise − Σfall, last − first RL).
 */
public final class LevelsEngine {

    /** Row kinds. A change point is an FS followed by a BS on the same station. */
    public static final int BS = 0, IS = 1, FS = 2;

    /**
     * Round to 3 decimal places (millimetres) using HALF_UP on the decimal string, so binary
     * representation error does not pull a value down.
     */
    private static double roundTo3(double v) {
        BigDecimal bd = new BigDecimal(Double.toString(v)).setScale(3, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /** One row in the level book. */
    public static final class Reading {
        public String station;
        public int type;
        public double value;
        public String note;
        public Reading(String station, int type, double value, String note) {
            this.station = station; this.type = type; this.value = value; this.note = note;
        }
    }

    /** One reduced row. */
    public static final class Line {
        public String station;
        /** Null where the row has no such value. */
        public Double hoc, bs, is, fs, rl;
        public Double riseFall;
        /** True when this row is a change point: an FS followed by a BS on the same station. */
        public boolean cp;
        /** Index into the input of this row's FS, or -1. */
        public int fsIndex = -1;
        /** Index into the input of this row's BS, or -1. */
        public int bsIndex = -1;
    }

    /** The reduced book, the checks, and the sums. */
    public static final class Result {
        public final List<Line> lines = new ArrayList<>();

        /** Number of instrument setups opened. */
        public int setups;
        /** Count of IS and FS rows, plus one for the opening point. */
        public int stations;
        public double sumBs, sumFs, sumRise, sumFall;
        /** Check 1 = Σ back-sights − Σ foresights. */
        public double check1;
        /** Check 2 = Σ rise − Σ fall. */
        public double check2;
        /** Check 3 = last − first reduced level, NaN when there is no last RL. */
        public double check3;
        /** True when at least one foresight was keyed. */
        public boolean hasFs;
        /** Largest disagreement between any two of the checks, 3 dp. */
        public double residual;
        /**
         * Which two checks disagree most, by name; empty when the residual is below 0.0005 m.
         */
        public String failingPair = "";
        /** True when a foresight was not followed by a backsight, so later rows have no plane. */
        public boolean waitingForBs;
        /** Last reduced level, or null when the line was broken. */
        public Double lastRl;
        /** The book holds a single reading. */
        public boolean singleReading;
        /** Height of collimation of every opened setup, in book order. */
        public final List<Double> hocs = new ArrayList<>();
        /** Station name parallel to {@link #hocs}. */
        public final List<String> hocStations = new ArrayList<>();
    }

    /**
     * Reduce a level book.
     *
     * @param rows                readings in book order; a change point should appear as an FS row
     *                            immediately followed by a BS row sharing its station name.
     * @param benchmarkReducedLevel reduced level of the first backsight point.
     */
    public static Result compute(List<Reading> rows, double benchmarkReducedLevel) {
        Result res = new Result();
        res.singleReading = rows.size() == 1;

        double plane = benchmarkReducedLevel;
        // NaN, so the first sight gives no rise or fall.
        double prevValue = Double.NaN;
        // Starts true because the benchmark RL is the plane the first backsight builds on. Once
        // false, it is never set true again.
        boolean havePlane = true;

        int i = 0;
        while (i < rows.size()) {
            Reading r = rows.get(i);
            Line ln = new Line();
            ln.station = r.station;

            // change point = an FS followed by a BS on the same station
            boolean isCp = r.type == FS && i + 1 < rows.size()
                    && rows.get(i + 1).type == BS
                    && rows.get(i + 1).station.equals(r.station);
            // An FS followed by a BS on another station is no change point, yet keeps the plane,
            // so that BS opens a setup on this FS's RL.
            if (isCp) { ln.cp = true; ln.fsIndex = i; ln.bsIndex = i + 1; }
            else if (r.type == BS) ln.bsIndex = i;
            else ln.fsIndex = i;

            if (r.type == BS) {
                ln.bs = roundTo3(r.value);
                if (havePlane) {
                    ln.hoc = roundTo3(roundTo3(r.value) + plane);          // HPC = RL + BS
                    res.hocs.add(ln.hoc);
                    res.hocStations.add(rows.get(i).station);
                    res.setups++;
                }
                res.sumBs += roundTo3(r.value);
                ln.rl = havePlane ? roundTo3(plane) : null;
            } else {
                double fsVal = roundTo3(r.value);
                if (r.type == IS) {
                    ln.is = fsVal;
                } else {
                    ln.fs = fsVal;
                    res.hasFs = true;
                    res.sumFs += fsVal;
                }
                // with no previous reading there is no rise or fall yet
                if (!Double.isNaN(prevValue)) {
                    // Example: a previous 1.482 and this 1.914 give −0.432, a fall.
                    ln.riseFall = roundTo3(prevValue - fsVal);              // rise (+) or fall (−)
                    if (ln.riseFall >= 0) res.sumRise += ln.riseFall; else res.sumFall += -ln.riseFall;
                }
                // Before rounding, rise/fall gives the same RL as HOC − reading.
                if (havePlane) {
                    // RL follows from the previous RL by the rise or fall
                    plane = roundTo3(plane + (Double.isNaN(prevValue) ? 0.0 : roundTo3(prevValue - fsVal)));
                    ln.rl = roundTo3(plane);
                }
                if (r.type == FS) res.stations++;
            }

            // an FS not followed by a BS breaks the line
            if (r.type == FS && !isCp && i + 1 < rows.size() && rows.get(i + 1).type != BS) havePlane = false;

            if (isCp) {
                // the change point's BS opens the next setup on the change point's RL
                ln.bs = roundTo3(rows.get(i + 1).value);
                res.sumBs += roundTo3(rows.get(i + 1).value);
                // The next rise or fall is measured from the new backsight, not from the
                // foresight.
                prevValue = roundTo3(rows.get(i + 1).value);
                ln.hoc = havePlane ? roundTo3(roundTo3(rows.get(i + 1).value) + plane) : null;
                if (ln.hoc != null) {
                    res.hocs.add(ln.hoc);
                    res.hocStations.add(rows.get(i).station);
                    res.setups++;
                }
                i += 2;                                 // change point consumed both rows
            } else {
                prevValue = roundTo3(r.value);
                i += 1;
            }
            // A change point's FS was already counted above; only IS rows are counted here.
            if (r.type == IS) res.stations++;
            // After a change point, i has moved two, so this names the backsight row.
            ln.station = rows.get(i - 1).station;
            if (ln.cp) ln.station = r.station;
            res.lines.add(ln);
        }

        res.stations++;                                  // +1 for the opening point
        res.waitingForBs = !havePlane;
        // This is null once the line broke, which makes check 3 NaN and drops it from the
        // residual.
        res.lastRl = havePlane ? roundTo3(plane) : null;
        res.sumBs = roundTo3(res.sumBs);
        res.sumFs = roundTo3(res.sumFs);
        res.sumRise = roundTo3(res.sumRise);
        res.sumFall = roundTo3(res.sumFall);
        res.check1 = roundTo3(res.sumBs - res.sumFs);            // Σ BS − Σ FS
        res.check2 = roundTo3(res.sumRise - res.sumFall);        // Σ rise − Σ fall
        // Measured against the unrounded benchmark RL.
        res.check3 = res.lastRl != null ? roundTo3(res.lastRl - benchmarkReducedLevel) : Double.NaN;
        // the residual is the largest disagreement between two checks; check 3 joins only when it exists
        double d1 = Math.abs(res.check1 - res.check2);
        double d2 = Double.isNaN(res.check3) ? 0 : Math.abs(res.check1 - res.check3);
        double d3 = Double.isNaN(res.check3) ? 0 : Math.abs(res.check2 - res.check3);
        res.residual = roundTo3(Math.max(d1, Math.max(d2, d3)));
        // 0.0005 is the smallest residual that still shows as 0.001 at 3 dp.
        if (res.residual >= 0.0005) {
            // on a tie the earlier pair is named
            if (d1 >= d2 && d1 >= d3) res.failingPair = "\u03A3BS\u2212\u03A3FS vs \u03A3rise\u2212\u03A3fall";
            else if (d2 >= d3) res.failingPair = "\u03A3BS\u2212\u03A3FS vs last\u2212first RL";
            else res.failingPair = "\u03A3rise\u2212\u03A3fall vs last\u2212first RL";
        }
        return res;
    }

    /**
     * Allowable closing error {@code k·√K}.
     *
     * @param setups K — number of instrument setups (at least 1 is used).
     * @param kMm    tolerance coefficient in MILLIMETRES.
     * @return allowed error in METRES.
     */
    public static double allowance(int setups, double kMm) {
        // Example: 12 mm over 4 setups allows 0.012 · 2 = 0.024 m.
        int K = Math.max(1, setups);
        return (kMm / 1000.0) * Math.sqrt(K);
    }

    /**
     * Verdict for a misclosure against its allowance.
     *
     * @param misclosure misclosure, metres (may be negative).
     * @param allowance  allowed error, metres.
     * @return 0 when the misclosure rounds to zero, 1 when within the allowance, 2 when over.
     */
    public static int verdict(double misclosure, double allowance) {
        double mag = Math.abs(misclosure);
        if (mag < 0.0005) return 0;                  // rounds to 0.000 at 3 dp
        return (mag <= allowance + 1e-12) ? 1 : 2;   // epsilon: exact boundary passes
    }

    /**
     * A sample book: BM 1 to BM 2 with a change point at STN 4.
     */
    public static List<Reading> demoBook() {
        // With a benchmark of 100.000, the HOCs are 101.482 and 100.568 and the RLs run 99.568,
        // 99.176, 99.364, 98.688. All three checks give −1.312.
        List<Reading> b = new ArrayList<>();
        b.add(new Reading("BM 1", BS, 1.482, ""));
        b.add(new Reading("STN 2", IS, 1.914, ""));    // reads the live plane, opens no setup
        b.add(new Reading("STN 3", IS, 2.306, ""));
        b.add(new Reading("STN 4", FS, 2.118, ""));    // change point: FS then BS on the same station
        b.add(new Reading("STN 4", BS, 1.204, ""));
        b.add(new Reading("BM 2", FS, 1.880, ""));
        return b;
    }
}
