/*
 * Drives the area, coordinate and UTM screens through the Ui helper and asserts the exact text
 * each button shows. It also calls AreaEngine, SurveyUnits, CoordsEngine and UTMEngine directly
 * for edge cases. Settings calls change area units, bearing style, coordinate order, angle unit
 * and decimals between taps. Each assertion therefore depends on the settings made earlier in the
 * same test.
 */
package com.mitedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AreaCoordsUtmTest {

    @Test public void areaPerShapeWithItsUnitLineAndFigure() throws Exception {
        MainActivity a = Ui.open(2);
        Ui.type(a, "length", "20");
        Ui.type(a, "width", "10");
        // A 20 × 10 rectangle gives 200 m² and a perimeter of 2 × (20 + 10) = 60 m. Before any
        // area unit is chosen, the third line splits the area into feddan, qirat and sahm.
        assertEquals("Area 200.000 m²\nPerimeter 60.000 m\n0 feddan 1 qirat 3.423 sahm", Ui.tapFor(a, "Compute"));
        assertNotNull(Ui.drawn(a, SolutionFigureView.class, "shape"));
        // Each Compute also adds a history entry, and the newest one is at index 0.
        assertEquals("Area", History.items().get(0).kind);
        Ui.tap(a, "Triangle");
        Settings.setAreaUnits("ha");
        Ui.type(a, "base", "200");
        Ui.type(a, "height", "100");
        // The area is 200 × 100 / 2 = 10,000 m², which the "ha" setting shows as 1.000 ha. A
        // triangle shows a dash for its perimeter.
        assertEquals("Area 10,000.000 m²\nPerimeter —\n1.000 ha", Ui.tapFor(a, "Compute"));
        Ui.tap(a, "Circle");
        // Switching to Circle hides the height field, because only the radius is read.
        assertEquals(View.GONE, Ui.find(a, "height").getVisibility());
        Settings.setAreaUnits("feddan");
        Ui.type(a, "radius", "2");
        // For radius 2, π·2² and 2π·2 both round to 12.566, so area and perimeter print the same
        // digits.
        assertEquals("Area 12.566 m²\nPerimeter 12.566 m\n0.003 feddan", Ui.tapFor(a, "Compute"));
        assertEquals(1, ((List<?>) Ui.drawn(a, SolutionFigureView.class, "arcs")).size());
        Ui.tap(a, "Trapezoid");
        Settings.setAreaUnits("qirat");
        Ui.type(a, "side a", "10");
        Ui.type(a, "side b", "6");
        Ui.type(a, "height", "-4");
        // A negative height is rejected with a message instead of a result.
        assertEquals("Invalid dimensions", Ui.tapFor(a, "Compute"));
        Ui.type(a, "height", "4");
        // The trapezoid area is (10 + 6) / 2 × 4 = 32 m².
        assertEquals("Area 32.000 m²\nPerimeter —\n0.183 qirat", Ui.tapFor(a, "Compute"));
    }

    @Test public void coordsInverseForwardIntersectionOffset() throws Exception {
        MainActivity a = Ui.open(3);
        // The preset points differ by dE 124.5 and dN 208.3, so the distance is √(124.5² + 208.3²)
        // = 242.671. The azimuth is atan2(124.5, 208.3) ≈ 30.867° = 30°52′, and the back azimuth
        // adds 180°.
        assertEquals("dE 124.500\ndN 208.300\nDistance 242.671\nAzimuth 30°52′00″\nBack azimuth 210°52′00″",
                Ui.tapFor(a, "Inverse"));
        assertEquals(History.BEARING, History.items().get(0).kind);
        Settings.setBearing("quadrant");
        // In quadrant style, 30°52′ becomes N … E and its back bearing becomes S … W.
        assertTrue(Ui.tapFor(a, "Inverse").endsWith("Azimuth N 30°52′00″ E\nBack azimuth S 30°52′00″ W"));
        Ui.type(a, "Azimuth at P1 (°)", "90");
        Ui.type(a, "Distance", "100");
        assertEquals("Point E 600.000 N 800.000", Ui.tapFor(a, "Forward"));
        Settings.setCoordOrder("NE");
        Ui.type(a, "Azimuth at P2 (°)", "0");
        // After setCoordOrder("NE"), northing is printed before easting.
        assertEquals("Intersection N 800.000 E 624.500", Ui.tapFor(a, "Intersection"));
        Ui.type(a, "Azimuth at P2 (°)", "270");
        // Azimuths 0° and 270° (given at P2) and 90° (from the forward step at P1) are parallel or
        // opposite, so no crossing point exists.
        assertEquals("Bearings are parallel", Ui.tapFor(a, "Intersection"));
        Ui.type(a, "Point E", "600");
        Ui.type(a, "Point N", "800");
        // The point is 100 m east of P1 along the bearing 30°52′ line. Chainage is 100 ×
        // sin(30.867°) = 51.304, and the offset is 100 × cos(30.867°) = 85.836, positive to the
        // right.
        assertEquals("Chainage 51.304\nOffset 85.836 (+ right)", Ui.tapFor(a, "Offset"));
    }

    @Test public void utmForwardAndInverseWithTheBandWarning() throws Exception {
        MainActivity a = Ui.open(8);
        Ui.type(a, "Latitude (°)", "30.0444");
        Ui.type(a, "Longitude (°)", "31.2357");
        // Zone 36 has central meridian 6 × 36 − 183 = 33°.
        assertEquals("Zone 36 (central meridian 33.000°)\nE 329,899.643 N 3,325,016.736", Ui.tapFor(a, "To UTM"));
        Ui.type(a, "Easting", "329899.643");
        Ui.type(a, "Northing", "3325016.736");
        Ui.type(a, "Zone", "36");
        assertEquals("Latitude 30°02′40″ N\nLongitude 31°14′09″ E", Ui.tapFor(a, "To latitude / longitude"));
        Ui.type(a, "Easting", "100000");
        // Easting 100,000 lands west of zone 36's band, so a warning line is appended to the
        // converted position.
        assertEquals("Latitude 29°59′27″ N\nLongitude 28°51′18″ E\nOutside the band of zone 36",
                Ui.tapFor(a, "To latitude / longitude"));
    }

    @Test public void areaRejectsInvalidAndOverflowingInput() {
        // Each row is the shape index followed by three dimensions. The fourth row squares 1e200,
        // which overflows, so it gets a range message instead of an invalid-dimension message.
        String[][] bad = {{"0", "0", "1", "1"}, {"1", "-1", "1", "1"}, {"3", "1", "1", "NaN"}, {"0", "1e200", "1e200", "0"}, {"7", "1", "1", "1"}};
        String[] messages = {"Invalid dimensions", "Invalid dimensions", "Invalid dimensions", "Result outside numeric range", "Unknown shape"};
        for (int i = 0; i < bad.length; i++) {
            try {
                AreaEngine.compute(Integer.parseInt(bad[i][0]), Double.parseDouble(bad[i][1]),
                        Double.parseDouble(bad[i][2]), Double.parseDouble(bad[i][3]));
                throw new AssertionError("accepted case " + i);
            } catch (IllegalArgumentException e) {
                assertEquals(messages[i], e.getMessage());
            }
        }
        // Shape 2 with radius 2 ignores the NaN in its unused arguments and returns perimeter
        // 2π·2.
        assertEquals(12.566, AreaEngine.compute(2, 2, Double.NaN, Double.NaN).perimeterM, 1e-3);
    }

    @Test public void fqsSplitCarriesIntoQiratAndFeddan() {
        SurveyUnits.Fqs whole = SurveyUnits.split(SurveyUnits.FEDDAN_M2, 3);
        // Exactly one feddan splits into 1, 0, 0.
        assertEquals("1 0 0.0", whole.feddan + " " + whole.qirat + " " + whole.sahm);
        SurveyUnits.Fqs nearQirat = SurveyUnits.split(SurveyUnits.QIRAT_M2 - 1e-4, 3);
        // An area just under one qirat rounds its sahm up to a whole qirat at three decimals, and
        // the split carries it instead of showing a full qirat's worth of sahm.
        assertEquals("0 1 0.0", nearQirat.feddan + " " + nearQirat.qirat + " " + nearQirat.sahm);
        SurveyUnits.Fqs fifty = SurveyUnits.split(SurveyUnits.QIRAT_M2 * 50 + SurveyUnits.SAHM_M2 * 2.5, 1);
        // Fifty qirat carry into 2 feddan and 2 qirat, since 50 = 2 × 24 + 2. The 2.5 sahm stay as
        // they are.
        assertEquals("2 2 2.5", fifty.feddan + " " + fifty.qirat + " " + fifty.sahm);
        // fmt rounds 0.125 up to 0.13, and a tiny negative number rounded to 0 decimals prints
        // without a minus sign.
        assertEquals("0.13 0", SurveyUnits.fmt(0.125, 2) + " " + SurveyUnits.fmt(-0.0001, 0));
    }

    @Test public void coordsAnglesFollowTheAngleUnit() throws Exception {
        Ui.open(3);
        // 359.99999° rounds up and wraps to 0°00′00″ rather than 360°. Azimuth 200° is quadrant S
        // 20° W.
        assertEquals("0°00′00″ S 20°00′00″ W", CoordsEngine.angle(359.99999) + " " + CoordsEngine.quadrant(200));
        Settings.setAngleUnit("GON");
        // In gon, 90° is 100 gon and the 20° quadrant angle is 20 × 400 / 360 = 22.222 gon.
        assertEquals("100.000 gon S 22.222 gon W", CoordsEngine.angle(90) + " " + CoordsEngine.quadrant(200));
        Settings.setAngleUnit("RAD");
        Settings.setDecimals(1);
        // With RAD, 90° prints as 1.571 rad at three decimals, even after setDecimals(1).
        assertEquals("1.571 rad", CoordsEngine.angle(90));
        assertEquals(270, CoordsEngine.norm360(-90), 0);
    }

    @Test public void utmRoundTripsInBothHemispheresAndClampsZones() {
        double[][] points = {{30.0444, 31.2357}, {-33.8688, 151.2093}, {0, -0.5}, {64.1466, -21.9426}};
        for (double[] p : points) {
            // Each point is projected in its own zone and converted back. The result must match
            // within 1e-8 degrees and stay inside that zone's band.
            int zone = UTMEngine.zoneOf(p[1]);
            double[] en = UTMEngine.forward(p[0], p[1], zone);
            double[] back = UTMEngine.inverse(en[0], en[1], zone);
            assertEquals(p[0], back[0], 1e-8);
            assertEquals(p[1], back[1], 1e-8);
            assertTrue(UTMEngine.inZoneBand(p[1], zone));
        }
        // South of the equator, forward returns a negative northing.
        assertTrue(UTMEngine.forward(-33.8688, 151.2093, 56)[1] < 0);
        // Longitude ±180 is clamped to zones 60 and 1.
        assertEquals(60, UTMEngine.zoneOf(180));
        assertEquals(1, UTMEngine.zoneOf(-180));
    }
}
