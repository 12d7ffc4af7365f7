/*
 * Checks the stakeout and two-point transform tabs through their labelled fields, and the engine
 * methods those tabs rely on directly. stakeout() fills tab 6 with a station at (1000, 1000), a
 * backsight due north and a named target to the north-east. transform() fills tab 7's two
 * local/grid control pairs in hint order. The UI tests compare formatted result text, while the
 * engine tests pin angle wrapping, rounding carries and the verdict limits.
 */
package com.mitedor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class StakeoutTransformTest {

    private static MainActivity stakeout() throws Exception {
        MainActivity a = Ui.open(6);
        // The backsight lies 100 m due north of the station, and the target lies 100 m east and
        // 100 m north of it.
        String[][] fields = {{"Station E", "1000"}, {"Station N", "1000"}, {"Backsight E", "1000"}, {"Backsight N", "1100"},
                {"Target E", "1100"}, {"Target N", "1100"}, {"Target id", "T1"}};
        for (String[] f : fields) Ui.type(a, f[0], f[1]);
        return a;
    }

    @Test public void computeTurnsBearsAndSetsTheDial() throws Exception {
        MainActivity a = stakeout();
        // From a backsight at 0° to a target at 45° is a 45° right turn; the distance is √(100² +
        // 100²) = 141.421. The dial view must be handed the same 45.
        assertEquals("Turn right 45°00′00″\nBearing N 45°00′00″ E\nDistance 141.421", Ui.tapFor(a, "Compute"));
        assertEquals(45.0, (double) Ui.drawn(a, StakeoutDialView.class, "turn"), 1e-9);
    }

    @Test public void offsetPointLiesLeftOfTheLine() throws Exception {
        MainActivity a = stakeout();
        Ui.type(a, "Along (m)", "50");
        Ui.type(a, "Left offset (m)", "10");
        // Going 50 m along the 45° line reaches (1035.355, 1035.355); 10 m to the left points
        // north-west, (−7.071, +7.071), which gives E 1028.284 N 1042.426.
        assertEquals("Offset point E 1,028.284 N 1,042.426", Ui.tapFor(a, "Offset point"));
        Ui.type(a, "Target E", "1000");
        Ui.type(a, "Target N", "1000");
        // Moving the target onto the station leaves no line direction to offset from.
        assertEquals("Zero-length line", Ui.tapFor(a, "Offset point"));
    }

    @Test public void checkGivesOkOrOutAndListsEachPoint() throws Exception {
        MainActivity a = stakeout();
        // Measured 45°00′05″ and 141.425 m differ from the computed 45° and 141.421 by 5″ and
        // 0.004 m.
        String[][] fields = {{"Measured D", "45"}, {"Measured M", "0"}, {"Measured S", "5"}, {"Measured distance (m)", "141.425"}};
        for (String[] f : fields) Ui.type(a, f[0], f[1]);
        assertEquals("OK: angle 5.0″, distance 0.004 m", Ui.tapFor(a, "Check"));
        Ui.type(a, "Measured S", "20");
        // 20″ fails where 5″ passed, with the same distance.
        assertEquals("Out: angle 20.0″, distance 0.004 m", Ui.tapFor(a, "Check"));
        String[] list = Ui.result(a, 1).split("\n");
        assertEquals(3, list.length);
        // The third line, read past its first seven characters, gives the target id, its
        // coordinates, the verdict and both differences.
        assertEquals("T1  E 1,100.000 N 1,100.000  Out  20.0″  0.004 m", list[2].substring(7));
    }

    private static MainActivity transform(String... values) throws Exception {
        MainActivity a = Ui.open(7);
        String[] hints = {"Local E 1", "Local N 1", "Grid E 1", "Grid N 1", "Local E 2", "Local N 2", "Grid E 2", "Grid N 2"};
        for (int i = 0; i < hints.length; i++) Ui.type(a, hints[i], values[i]);
        return a;
    }

    @Test public void solveShowsScaleRotationAndResiduals() throws Exception {
        // Local north (0, 10) maps onto grid east (1010, 2000), with a 10 m baseline in both
        // systems, so k is 1 and θ is 90°.
        MainActivity a = transform("0", "0", "1000", "2000", "0", "10", "1010", "2000");
        // Applying the transform before a solve is refused.
        assertEquals("Solve the transform first", Ui.tapFor(a, "Local → grid"));
        assertEquals("k 1.000000\nθ 90°00′00.00″\na 0.000000\nb 1.000000\ntE 1,000.000\ntN 2,000.000"
                + "\nField route k 1.000000  θ 90°00′00.00″\nPair 1 residual 0.000 m OK\nPair 2 residual 0.000 m OK",
                Ui.tapFor(a, "Solve"));
        Ui.type(a, "Point E", "5");
        Ui.type(a, "Point N", "5");
        // With this fit, local (5, 5) lands at E 1005, N 1995, and grid → local brings it back.
        assertEquals("Grid E 1,005.000 N 1,995.000", Ui.tapFor(a, "Local → grid"));
        Ui.type(a, "Point E", "1005");
        Ui.type(a, "Point N", "1995");
        assertEquals("Local E 5.000 N 5.000", Ui.tapFor(a, "Grid → local"));
        Ui.type(a, "Local N 2", "0.0005");
        // The second local point is then only 0.5 mm from the first, below the 1 mm baseline
        // floor.
        assertEquals("Control baselines must be at least 1 mm", Ui.tapFor(a, "Solve"));
    }

    @Test public void stakeoutAnglesWrapAndCarry() {
        // azimuth(dE, dN) is measured clockwise from north: due east gives 90, due south 180 and
        // due west 270.
        assertEquals(90, StakeoutEngine.azimuth(1, 0), 0);
        assertEquals(180, StakeoutEngine.azimuth(0, -1), 0);
        assertEquals(270, StakeoutEngine.azimuth(-1, 0), 0);
        // turnRight(a, b) gives a − b wrapped into a full circle: 10 − 350 gives 20 and 350 − 10
        // gives 340.
        assertEquals(20, StakeoutEngine.turnRight(10, 350), 1e-12);
        assertEquals(340, StakeoutEngine.turnRight(350, 10), 1e-12);
        assertEquals("S 30°00′00″ W", StakeoutEngine.quadrant(210));
        // Rounding to whole seconds carries upward: just under 1° shows as 1°00′00″, and just
        // under 360° wraps to 0°00′00″.
        assertEquals("1°00′00″ 0°00′00″", StakeoutEngine.dms(59.9999 / 60) + " " + StakeoutEngine.dms(359.99999));
        assertNull(StakeoutEngine.lineOffset(1, 1, 1, 1, 5, 5));
        // Differences equal to their limits pass with 0, a negative one included; going just past
        // either limit gives 1.
        assertEquals(0, StakeoutEngine.verdict(10, -0.01, 10, 0.01));
        assertEquals(1, StakeoutEngine.verdict(10.001, 0, 10, 0.01));
        assertEquals(1, StakeoutEngine.verdict(0, 0.0101, 10, 0.01));
    }

    @Test public void transformFitsExactlyAndInverts() {
        TransformEngine.Result r = TransformEngine.solve(10, 20, 5012.3, 7020.1, 110, 60, 5105.9, 7097.4);
        // Two points fix the fit exactly, so the second pair's residual is zero on both axes.
        assertArrayEquals(new double[]{0, 0, 0}, TransformEngine.residual(r, 110, 60, 5105.9, 7097.4), 1e-9);
        double[] grid = TransformEngine.apply(r, 33.3, -44.4);
        assertArrayEquals(new double[]{33.3, -44.4}, TransformEngine.applyInverse(r, grid[0], grid[1]), 1e-9);
        double[] route = TransformEngine.fieldRoute(10, 20, 5012.3, 7020.1, 110, 60, 5105.9, 7097.4);
        assertEquals(r.k, route[0], 1e-12);
        assertEquals(r.theta, route[1], 1e-9);
        // A 0.9 mm local baseline is under the 1 mm floor, so no result is returned.
        assertNull(TransformEngine.solve(0, 0, 0, 0, 0, 0.0009, 5, 5));
        // norm180 lands in (−180, 180]: 190 gives −170, and both −180 and 540 give 180.
        assertEquals(-170, TransformEngine.norm180(190), 0);
        assertEquals(180, TransformEngine.norm180(-180), 0);
        assertEquals(180, TransformEngine.norm180(540), 0);
        // Two-decimal seconds also carry into the degree, and −5.2″ prints without a sign.
        assertEquals("1°00′00.00″ 0°00′05.20″", TransformEngine.dms2(59.99996 / 60) + " " + TransformEngine.dms2(-5.2 / 3600));
        assertEquals(0, TransformEngine.verdict(0.0004, 0));
        // 0.020 against 20 gives 1, while 0.0201 gives 2, so the boundary value stays in the lower
        // band.
        assertEquals(1, TransformEngine.verdict(0.020, 20));
        assertEquals(2, TransformEngine.verdict(0.0201, 20));
    }
}
