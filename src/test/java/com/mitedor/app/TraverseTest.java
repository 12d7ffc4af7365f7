/*
 * Checks the traverse tab and TraverseEngine: closed, link and open traverses, angle balancing,
 * and the Bowditch, Compass and Transit adjustment rules. The UI tests open tab 4, which starts
 * with demo legs and a default start point, and read the first selectable result. The engine tests
 * build legs by hand, so each misclosure, precision, area and per-axis correction can be checked
 * against numbers worked out directly.
 */
package com.mitedor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TraverseTest {

    @Test public void demoLegsCloseWithEachRule() throws Exception {
        MainActivity a = Ui.open(4);
        // With no rule chosen, this closed result is kept as the baseline that Compass must match
        // exactly.
        String bowditch = Ui.tapFor(a, "Closed");
        assertTrue(bowditch, bowditch.startsWith("dE 0.012\ndN -0.021\nMisclosure 0.024\nPrecision 1 : 25,323 meets 1 : 10,000"
                + "\nPerimeter 612.480\nArea 23,541.294\nAdjusted corners:\nP1  E 931.620 N 935.388\n"));
        assertTrue(bowditch.contains("\nLeg 5  ΔE -0.003  ΔN 0.006"));
        // The sketch view is handed one easting per demo station, five in all.
        assertEquals(5, ((double[]) Ui.drawn(a, TraverseSketchView.class, "e")).length);
        // Each computation also adds an entry at the front of History.
        assertEquals(History.TRAVERSE, History.items().get(0).kind);
        Ui.tap(a, "Compass");
        assertEquals(bowditch, Ui.tapFor(a, "Closed"));
        Ui.tap(a, "Transit");
        String transit = Ui.tapFor(a, "Closed");
        assertFalse(transit.equals(bowditch));
        // Transit spreads the misclosure differently and prints no per-leg corrections.
        assertFalse(transit.contains("Leg corrections"));
        Ui.type(a, "Tolerance 1 : N", "30000");
        // A precision of 25,323 is below the 30,000 asked for.
        assertTrue(Ui.tapFor(a, "Closed").contains("1 : 25,323 fails 1 : 30,000"));
        Ui.type(a, "Legs: azimuth, distance", "90, ten");
        assertEquals("Invalid number: Legs: azimuth, distance", Ui.tapFor(a, "Closed"));
    }

    @Test public void linkClosesOnItsEndPoint() throws Exception {
        MainActivity a = Ui.open(4);
        Ui.type(a, "Legs: azimuth, distance", "90, 100\n0, 100");
        Ui.type(a, "Start E", "0");
        Ui.type(a, "Start N", "0");
        Ui.type(a, "End E (link)", "100.03");
        Ui.type(a, "End N (link)", "99.96");
        // Legs east 100 and north 100 reach (100, 100) instead of the fixed (100.03, 99.96). The
        // misclosure is √(0.03² + 0.04²) = 0.050 over 200 m, giving 1 : 4,000, and the middle
        // station takes half the correction, (+0.015, −0.020).
        assertEquals("Misclosure 0.050\nPrecision 1 : 4,000\nAdjusted stations:\nP1  E 0.000 N 0.000"
                + "\nP2  E 100.015 N -0.020\nP3  E 100.030 N 99.960", Ui.tapFor(a, "Link"));
    }

    @Test public void openChainListsAndSketchesItsStations() throws Exception {
        MainActivity a = Ui.open(4);
        Ui.type(a, "Legs: azimuth, distance", "90, 100\n180, 50");
        // Starting from the default E 931.620 N 935.388, the legs go east 100, then south 50.
        assertEquals("Stations:\nP1  E 931.620 N 935.388\nP2  E 1,031.620 N 935.388\nP3  E 1,031.620 N 885.388",
                Ui.tapFor(a, "Open"));
        assertEquals(3, ((double[]) Ui.drawn(a, TraverseSketchView.class, "e")).length);
    }

    @Test public void anglesAreBalancedAndCarriedToAzimuths() throws Exception {
        MainActivity a = Ui.open(4);
        // The fourth angle is 20″ over a right angle, so the total overshoots the interior sum of
        // 360° by 20″; taking 5″ off each angle gives 89°59′55″ three times and 90°00′15″ once.
        Ui.type(a, "Measured angles (°), one a line", "90\n90\n90\n" + (90 + 20 / 3600.0));
        Ui.type(a, "Backsight azimuth (°)", "45");
        // Each row's azimuth is the previous row's plus that row's balanced angle plus 180°, taken
        // mod 360: 45° + 89°59′55″ + 180° = 314°59′55″.
        assertEquals("Angular misclosure +0°00′20″\n1  89°59′55″  az 45°00′00″\n2  89°59′55″  az 314°59′55″"
                + "\n3  89°59′55″  az 224°59′50″\n4  90°00′15″  az 135°00′05″", tapAngles(a));
        Ui.tap(a, "Exterior angles");
        // Read as exterior angles, four near-right angles sum far short of the expected total.
        assertTrue(tapAngles(a).startsWith("Angular misclosure -"));
    }

    private static String tapAngles(MainActivity a) {
        Ui.tap(a, "Balance angles");
        // The balanced-angle listing is the tab's second selectable text.
        return Ui.result(a, 1);
    }

    private static List<TraverseEngine.Leg> square(double lastDist) {
        // North, east and south legs of 100 m each, then west by lastDist, which returns exactly
        // to the start only when it is 100.
        return Arrays.asList(new TraverseEngine.Leg(0, 100), new TraverseEngine.Leg(90, 100),
                new TraverseEngine.Leg(180, 100), new TraverseEngine.Leg(270, lastDist));
    }

    @Test public void misclosurePrecisionAndExactClose() {
        // The west leg overshoots by 0.04, so dE is −0.04; the perimeter 400.04 divided by 0.04
        // gives 1 : 10,001.
        TraverseEngine.Result r = TraverseEngine.compute(square(100.04), 0, 0);
        assertEquals(-0.04, r.dE, 1e-9);
        assertEquals(0.04, r.misclosure, 1e-9);
        assertEquals("1 : 10,001", TraverseEngine.precisionText(r));
        assertTrue(TraverseEngine.meets(r, 10000));
        assertFalse(TraverseEngine.meets(r, 10002));
        // An exact closure has zero misclosure, prints "Exact", meets any ratio, and encloses 100
        // × 100 = 10,000.
        TraverseEngine.Result exact = TraverseEngine.compute(square(100), 0, 0);
        assertEquals("Exact", TraverseEngine.precisionText(exact));
        assertTrue(TraverseEngine.meets(exact, 1e12));
        assertEquals(10000, exact.area, 1e-6);
    }

    @Test public void compassEqualsBowditchAndTransitSharesPerAxis() {
        List<TraverseEngine.Leg> legs = TraverseEngine.demoLegs();
        TraverseEngine.Result b = TraverseEngine.compute(legs, 0, 0), c = TraverseEngine.compute(legs, 0, 0);
        TraverseEngine.applyBowditch(b, legs);
        TraverseEngine.applyRule(c, legs, TraverseEngine.COMPASS);
        assertArrayEquals(b.adjE, c.adjE, 1e-12);
        assertArrayEquals(b.adjN, c.adjN, 1e-12);
        assertEquals(b.area, c.area, 1e-9);
        List<TraverseEngine.Leg> l = Arrays.asList(new TraverseEngine.Leg(0, 100), new TraverseEngine.Leg(90, 300));
        // The north leg has ΔN 100 and the east leg ΔE 300, ending at (300, 100) against the fixed
        // (300.04, 100.02).
        TraverseEngine.Result t = TraverseEngine.link(l, 0, 0, 300.04, 100.02, TraverseEngine.TRANSIT);
        // The due-north leg takes no easting correction and the due-east leg no northing one.
        assertEquals(0, t.adjE[1], 1e-12);
        // The whole northing misclosure of 0.02 falls on the north leg, and the whole easting one
        // on the east leg, so the last station lands on the fixed end.
        assertEquals(100.02, t.adjN[1], 1e-12);
        assertEquals(300.04, t.adjE[2], 1e-12);
        double[][] corr = TraverseEngine.legCorrections(b, legs);
        double sumE = 0;
        for (double[] leg : corr) sumE += leg[0];
        // The per-leg easting corrections add up to exactly cancel the easting misclosure.
        assertEquals(-b.dE, sumE, 1e-12);
    }

    @Test public void angularMisclosureInBothForms() {
        // Four interior angles should total (4 − 2) × 180 = 360; as exterior angles they should
        // total (4 + 2) × 180 = 1080, so four 90s read as exterior give 360 − 1080 = −720.
        assertEquals(0, TraverseEngine.angularMisclosure(new double[]{90, 90, 90, 90}, false), 0);
        assertEquals(0, TraverseEngine.angularMisclosure(new double[]{270, 270, 270, 270}, true), 0);
        assertEquals(-720, TraverseEngine.angularMisclosure(new double[]{90, 90, 90, 90}, true), 0);
        // A backsight of −30 with a zero angle gives 330, and the next azimuth adds 180: 510 wraps
        // to 150.
        assertArrayEquals(new double[]{330, 150}, TraverseEngine.azimuthsFromAngles(-30, new double[]{0, 0}), 1e-12);
    }
}
