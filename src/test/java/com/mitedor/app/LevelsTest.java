/*
 * Checks level-book reduction, adjustment, design cut and fill, and share and CSV export through
 * the levels screen, then calls FieldLevels and LevelsEngine directly. The screen keeps the last
 * reduced book. Adjust, Set design, Share and CSV therefore act on whatever Reduce produced before
 * them, and a mode tap (Loop, Differential) changes the next Reduce.
 */
package com.mitedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LevelsTest {
    /**
     * Demo book reduced in height-of-instrument form. HI = RL + BS, e.g. 100 + 1.482 = 101.482,
     * and RL = HI − IS/FS, e.g. 101.482 − 1.914 = 99.568. At the change point STN 4, the new
     * backsight gives HI = 99.364 + 1.204 = 100.568.
     */
    private static final String DEMO_ROWS = "BM 1  BS 1.482 m  HI 101.482 m  RL 100.000 m\n"
            + "STN 2  IS 1.914 m  HI 101.482 m  RL 99.568 m\nSTN 3  IS 2.306 m  HI 101.482 m  RL 99.176 m\n"
            + "STN 4  FS 2.118 m  HI 101.482 m  RL 99.364 m  CP, BS 1.204 m HI 100.568 m\n"
            + "BM 2  FS 1.880 m  HI 100.568 m  RL 98.688 m\nΣBS 2.686 m  ΣFS 3.998 m\n";

    @Test public void reducesTheDemoBookInEachMode() throws Exception {
        MainActivity a = Ui.open(5);
        Ui.type(a, "Closing RL", "98.700");
        // The misclosure is 98.688 − 98.700 = −0.012 m. The allowance for 2 setups with factor 12
        // is 12√2 ≈ 17 mm.
        assertEquals(DEMO_ROWS + "Setups 2  Σ distance —\nMisclosure -0.012 m  allowance 0.017 m  OK", Ui.tapFor(a, "Reduce"));
        Ui.tap(a, "Loop");
        assertTrue(Ui.tapFor(a, "Reduce").contains("Setups 1"));
        Ui.tap(a, "Differential");
        Settings.setHeightUnit("mm");
        // In mm, the rise at STN 4 is 2306 − 2118 = 188 and the fall to BM 2 is 1880 − 1204 = 676.
        // All three checks give −1312, so the residual is 0.
        assertTrue(Ui.tapFor(a, "Reduce").endsWith("STN 4  BS 1204 mm  FS 2118 mm  HOC 100568 mm  rise 188 mm  RL 99364 mm  CP\n"
                + "BM 2  FS 1880 mm  fall 676 mm  RL 98688 mm\nΣBS − ΣFS -1312 mm\nΣrise − Σfall -1312 mm"
                + "\nLast − first RL -1312 mm\nResidual 0 mm"));
        Ui.type(a, "Level book: station, BS|IS|FS, reading[, upper, lower[, code[, inv]]]", "BM 1, XS, 1");
        assertEquals("Reading type must be BS, IS or FS: XS", Ui.tapFor(a, "Reduce"));
    }

    @Test public void adjustsBySetupsAndNeedsStadiaForDistance() throws Exception {
        MainActivity a = Ui.open(5);
        assertEquals("Nothing to adjust", Ui.tapFor(a, "Adjust by setups"));
        Ui.type(a, "Closing RL", "98.700");
        Ui.tap(a, "Reduce");
        assertEquals("Nothing to adjust", Ui.tapFor(a, "Adjust by distance"));
        // The −0.012 m misclosure is spread evenly over 2 setups. Rows in setup 1 gain 0.006
        // (99.568 → 99.574), and BM 2 gains 0.012 to reach 98.700.
        assertEquals("Adjusted RLs:\nBM 1  100.000 m\nSTN 2  99.574 m\nSTN 3  99.182 m\nSTN 4  99.370 m\nBM 2  98.700 m",
                Ui.tapFor(a, "Adjust by setups"));
        Ui.tap(a, "Loop");
        Ui.tap(a, "Reduce");
        assertTrue(Ui.tapFor(a, "Adjust by setups").endsWith("STN 4  98.462 m\nBM 2  98.700 m"));
    }

    @Test public void designSetsCutAndFillOnTheChosenRows() throws Exception {
        MainActivity a = Ui.open(5);
        Ui.tap(a, "Reduce");
        Ui.type(a, "Design numbers: design RL", "99.176");
        Ui.type(a, "Station (empty: every row)", "STN 3");
        // A design RL equal to the row's RL prints AT LEVEL.
        assertEquals("Design 99.176 m\nSTN 3  RL 99.176 m  AT LEVEL", Ui.tapFor(a, "Set design"));
        Ui.tap(a, "Grade %");
        Ui.type(a, "Design numbers: RL₁, grade %, distance", "100, -2, 50");
        Ui.tap(a, "Ratio");
        Ui.type(a, "Design numbers: RL₁, run, rise", "100, 50, -1");
        // Ratio with RL₁ 100, run 50 and rise −1 gives 99.000.
        assertTrue(Ui.tapFor(a, "Set design").startsWith("Design 99.000 m\n"));
        Ui.tap(a, "Grade %");
        Ui.type(a, "Design numbers: RL₁, grade %, distance", "100, -2, 50");
        Ui.type(a, "Station (empty: every row)", "");
        String every = Ui.tapFor(a, "Set design");
        // Grade −2% over 50 gives 100 − 1 = 99. Each row with RL above 99 is a cut (100.000 → CUT
        // 1.000), and each row below is a fill (98.688 → FILL 0.312).
        assertTrue(every, every.startsWith("Design 99.000 m\nBM 1  RL 100.000 m  CUT 1.000 m\nSTN 2  RL 99.568 m  CUT 0.568 m"));
        assertTrue(every.endsWith("BM 2  RL 98.688 m  FILL 0.312 m"));
        Ui.tap(a, "Plane");
        Ui.type(a, "Design numbers: E₁, N₁, RL₁, E₂, N₂, RL₂, E₃, N₃, RL₃, E, N", "0,0,1, 1,1,2, 2,2,3, 5,5");
        // The three controls lie on one line, so they define no plane.
        assertEquals("The design controls give no level", Ui.tapFor(a, "Set design"));
        Ui.type(a, "Design numbers: E₁, N₁, RL₁, E₂, N₂, RL₂, E₃, N₃, RL₃, E, N", "1, 2");
        assertEquals("Plane takes 11 numbers", Ui.tapFor(a, "Set design"));
    }

    /**
     * Taps the button and unwraps the intent wrapped in the started activity's EXTRA_INTENT.
     */
    private static Intent sent(MainActivity a, String button) {
        Ui.tap(a, button);
        return shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test public void shareAndCsvCarryTheBook() throws Exception {
        MainActivity a = Ui.open(5);
        assertEquals("Reduce a Single or Loop book first", Ui.tapFor(a, "Share"));
        Ui.tap(a, "Reduce");
        Intent share = sent(a, "Share");
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Levels - Single\nPoints: 5  Setups: 2\nBM 1  RL 100.000\n"));
        Intent csv = sent(a, "CSV");
        assertEquals("text/csv", csv.getType());
        // The change-point station gives two CSV rows: its foresight row and a separate "CP
        // backsight" row with the new HI.
        assertTrue(csv.getStringExtra(Intent.EXTRA_TEXT).contains("\nSTN 4,,,,2.118,101.482,99.364,,,\nSTN 4,,1.204,,,100.568,,,,CP backsight\n"));
    }

    private static FieldLevels.Reading reading(String station, int type, double value, boolean inverted) {
        return new FieldLevels.Reading(station, null, type, value, inverted);
    }

    @Test public void reduceRulesForBlankRowsInvertedStaffAndLoops() {
        List<FieldLevels.Reading> rows = Arrays.asList(reading("X", FieldLevels.FS, 1.0, false),
                reading("A", FieldLevels.BS, 1.5, true), reading("B", FieldLevels.FS, 0.5, true),
                reading("B", FieldLevels.BS, 1.0, false), reading("C", FieldLevels.FS, 2.0, false));
        // X is a foresight before any backsight, so it has no HI and its RL stays null. Inverted
        // readings are negated: the backsight 1.5 gives HI 100 − 1.5 = 98.5, and the foresight 0.5
        // gives RL 98.5 + 0.5 = 99.0. B's later backsight 1.0 makes B a change point with HI
        // 100.0, so C = 100 − 2 = 98.0.
        FieldLevels.Result r = FieldLevels.reduce(rows, 100, false, Double.NaN, 12);
        assertNull(r.lines.get(0).rl);
        List<FieldLevels.Reading> blankCp = Arrays.asList(reading("A", FieldLevels.FS, 1.0, false),
                reading("A", FieldLevels.BS, 1.0, false), reading("B", FieldLevels.FS, 1.0, false),
                reading("B", FieldLevels.BS, 1.0, false), reading("C", FieldLevels.FS, 1.0, false));
        // Here the readings give RL 100 at B and C, so the closing RL 99.99 leaves 0.01 to remove
        // over 2 setups. B is in setup 1 and gets 100 − 0.005 = 99.995.
        FieldLevels.Result cp = FieldLevels.reduce(blankCp, 100, false, 99.99, 12);
        assertTrue(FieldLevels.adjust(cp, blankCp, 100, false));
        assertEquals(99.995, cp.lines.get(2).adjRl, 1e-9);
        assertEquals(98.5, r.lines.get(1).hi, 0);
        assertEquals(99.0, r.lines.get(2).rl, 0);
        assertTrue(r.lines.get(2).cp);
        assertEquals(100.0, r.lines.get(2).cpHi, 0);
        assertEquals(98.0, r.lastRl, 0);
        assertEquals(-1, r.verdict);
        FieldLevels.Result loop = FieldLevels.reduce(rows, 100, true, 100, 12);
        assertEquals(1, loop.setups);
        assertEquals(96.5, loop.lastRl, 0);
        assertEquals(2, loop.verdict);
        assertEquals(0, LevelsEngine.verdict(0.0004, 0), 0);
        assertEquals(1, LevelsEngine.verdict(-0.024, LevelsEngine.allowance(4, 12)));
        // allowance(4, 12) is 12√4 mm = 0.024 m, and allowance(0, 12) returns 0.012 m.
        assertEquals(0.012, LevelsEngine.allowance(0, 12), 1e-15);
    }

    @Test public void differentialChecksNameTheFailingPair() {
        List<LevelsEngine.Reading> rows = Arrays.asList(new LevelsEngine.Reading("A", LevelsEngine.BS, 1.5, ""),
                new LevelsEngine.Reading("B", LevelsEngine.FS, 1.0, ""), new LevelsEngine.Reading("C", LevelsEngine.FS, 1.2, ""));
        // A and B give a backsight and a foresight, but C's foresight follows B without a new
        // backsight. That leaves the book waiting for one.
        LevelsEngine.Result r = LevelsEngine.compute(rows, 100);
        assertTrue(r.waitingForBs);
        assertTrue(Double.isNaN(r.check3));
        // ΣBS − ΣFS = 1.5 − 2.2 = −0.7, while rises minus falls give +0.5 − 0.2 = 0.3. These two
        // disagree, so that pair is named.
        assertEquals(-0.7, r.check1, 1e-9);
        assertEquals(0.3, r.check2, 1e-9);
        assertEquals("\u03A3BS\u2212\u03A3FS vs \u03A3rise\u2212\u03A3fall", r.failingPair);
        LevelsEngine.Result demo = LevelsEngine.compute(LevelsEngine.demoBook(), 100);
        assertEquals("", demo.failingPair);
        assertEquals(Arrays.asList(101.482, 100.568), demo.hocs);
    }

    @Test public void adjustWeightsDesignAndCsvQuoting() {
        List<FieldLevels.Reading> rows = new ArrayList<>();
        // Stadia wires give distances 100 × (upper − lower) = 30, 40 and 30 m.
        double[][] wires = {{1.15, 0.85}, {1.2, 0.8}, {1.15, 0.85}};
        for (int i = 0; i < 3; i++) {
            FieldLevels.Reading r = reading("P" + i, i == 0 ? FieldLevels.BS : FieldLevels.FS, 1.0, false);
            r.upper = wires[i][0];
            r.lower = wires[i][1];
            rows.add(r);
        }
        rows.get(2).station = "a\"b,c";
        FieldLevels.Result r = FieldLevels.reduce(rows, 100, false, 99.99, 12);
        assertTrue(FieldLevels.adjust(r, rows, 100, true));
        assertEquals(99.997, r.lines.get(0).adjRl, 1e-9);
        assertEquals(99.993, r.lines.get(1).adjRl, 1e-9);
        // The 0.01 misclosure is spread by cumulative distance out of 100 m: 30 m gives −0.003, 70
        // m gives −0.007 and 100 m gives −0.010.
        assertEquals(99.99, r.lines.get(2).adjRl, 1e-9);
        // Without a closing RL (NaN), adjust reports false.
        assertFalse(FieldLevels.adjust(FieldLevels.reduce(rows, 100, false, Double.NaN, 12), rows, 100, false));
        // A station holding a quote and a comma is wrapped in quotes, with the inner quote
        // doubled.
        assertTrue(FieldLevels.toCsv(r).contains("\n\"a\"\"b,c\",,,,1.000,"));
        assertTrue(Double.isNaN(FieldLevels.designPlane(0, 0, 1, 1, 1, 2, 2, 2, 3, 5, 5)));
        // Linear interpolation from RL 100 to 101 over 100 m gives 100.25 at 25 m.
        assertEquals(100.25, FieldLevels.designInterp(100, 0, 101, 100, 25), 1e-12);
        assertEquals(2, FieldLevels.cutFillState(0.005, 0.005));
        assertEquals(0, FieldLevels.cutFillState(-0.006, 0.005));
        FieldLevels.flagOutliers(r, 0.2);
        assertFalse(r.lines.get(1).outlier);
    }
}
