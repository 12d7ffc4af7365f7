/*
 * Checks the calculator screen (expressions, Ans, memory, solve, quadratic) and the converter
 * screen through the Ui helper. It then calls SciEngine and ConvertEngine directly for precedence,
 * error and round-trip rules. The screen tests chain taps, so later results read Ans, stored
 * variables or the angle unit set earlier in the same test.
 */
package com.mitedor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CalcConvertTest {

    /**
     * Types into the Expression field and returns the text shown after tapping "=".
     */
    private static String eval(MainActivity a, String expr) {
        Ui.type(a, "Expression", expr);
        return Ui.tapFor(a, "=");
    }

    @Test public void equalsKeepsAnsAndReadsTheAngleUnit() throws Exception {
        MainActivity a = Ui.open(0);
        assertEquals("14", eval(a, "2+3*4"));
        // The previous result 14 is held as Ans, so Ans*2 gives 28.
        assertEquals("28", eval(a, "Ans*2"));
        // pol(1,1) shows r = √2 and θ = 45° on two lines.
        assertEquals("1.414213562\nθ = 45", eval(a, "pol(1,1)"));
        assertEquals("Math error", eval(a, "1/0"));
        // 2Ans gives 2 × 1.414213562 = 2.828…. So Ans keeps pol's r value, and the failed 1/0
        // leaves it unchanged.
        assertEquals("2.828427125", eval(a, "2Ans"));
        Settings.setAngleUnit("GON");
        // In gon, sin(100) is sin of a right angle, 1.
        assertEquals("1", eval(a, "sin(100)"));
    }

    @Test public void stoKeepsAnsInMemoryAndDmsShowsIt() throws Exception {
        MainActivity a = Ui.open(0);
        eval(a, "1.5");
        // STO b stores the current Ans of 1.5.
        assertEquals("b = 1.5", Ui.tapFor(a, "STO b"));
        assertEquals("2.25", eval(a, "b+0.75"));
        // DMS shows the last result, 2.25°, as 2°15′00″.
        assertEquals("2°15′00″", Ui.tapFor(a, "DMS"));
        eval(a, "7");
        Ui.tap(a, "STO h");
        // h holds 7 and b still holds 1.5.
        assertEquals("8.5", eval(a, "h+b"));
    }

    @Test public void solveSplitsAtEqualsAndReportsEachOutcome() throws Exception {
        MainActivity a = Ui.open(0);
        Ui.type(a, "Equation in x", "x^2 = 4");
        assertEquals("x = -2, 2", Ui.tapFor(a, "Solve"));
        Ui.type(a, "Equation in x", "x^2+1");
        assertEquals("No real root", Ui.tapFor(a, "Solve"));
        Ui.type(a, "Equation in x", "2x = x+x");
        // 2x = x+x holds for every x, which is reported instead of a list of roots.
        assertEquals("Every x is a solution", Ui.tapFor(a, "Solve"));
        Ui.type(a, "From", "low");
        // A non-numeric search bound names the field it came from.
        assertEquals("Invalid number: From", Ui.tapFor(a, "Solve"));
    }

    @Test public void quadraticListsRealRoots() throws Exception {
        MainActivity a = Ui.open(0);
        Ui.type(a, "a", "1");
        Ui.type(a, "b", "-3");
        Ui.type(a, "c", "2");
        // The roots of x² − 3x + 2 are listed in ascending order.
        assertEquals("x = 1, 2", Ui.tapFor(a, "Quadratic"));
        Ui.type(a, "b", "0");
        assertEquals("No real root", Ui.tapFor(a, "Quadratic"));
    }

    @Test public void convertsEachKindWithItsUnits() throws Exception {
        MainActivity a = Ui.open(1);
        Ui.tap(a, "mile");
        // The index 1 selects the second "km" control, which is the target unit.
        Ui.find(a, "km", 1).performClick();
        assertEquals("1.000 mile = 1.609 km", Ui.tapFor(a, "Convert"));
        Ui.find(a, "survey ft (legacy)");
        Ui.tap(a, "Area");
        Ui.type(a, "Value", "2");
        Ui.find(a, "ha", 1).performClick();
        // 2 m² is 0.0002 ha, which rounds to 0.000 at three decimals.
        assertEquals("2.000 m² = 0.000 ha", Ui.tapFor(a, "Convert"));
        Ui.tap(a, "Volume");
        Ui.tap(a, "litre");
        Ui.find(a, "m³", 1).performClick();
        assertEquals("2.000 litre = 0.002 m³", Ui.tapFor(a, "Convert"));
    }

    @Test public void angleGoesToDegreesGonAndRadians() throws Exception {
        MainActivity a = Ui.open(1);
        Ui.type(a, "D", "-30");
        Ui.type(a, "M", "15");
        // The minus sign on D applies to the minutes as well, giving −(30 + 15/60) = −30.25°. That
        // is −30.25 × 400/360 = −33.611 gon.
        assertEquals("-30.250°\n-33.611 gon\n-0.528 rad", Ui.tapFor(a, "Angle"));
    }

    /**
     * Evaluates directly with a fresh 8-slot array and returns the error text if there is one,
     * otherwise the result text.
     */
    private static String sci(String expr, SciEngine.Angle unit) {
        SciEngine.Result r = SciEngine.eval(expr, unit, 0, new double[8]);
        return r.error != null ? r.error : r.text;
    }

    @Test public void sciPrecedenceJuxtapositionAndDmsInput() {
        // Unary minus binds looser than ^, so -2^2 is -4. ^ groups left, so 2^3^2 is (2^3)^2 = 64.
        // Juxtaposition ranks with division, so 1/2π is (1/2)·π. E followed by digits is an
        // exponent, while a lone E is Euler's number, so 2E is 2e.
        String[][] cases = {{"-2^2", "-4"}, {"2^3^2", "64"}, {"2^-1", "0.5"}, {"1/2π", "1.570796327"},
                {"3sin(30)", "1.5"}, {"(2)(3)", "6"}, {"2E3", "2000"}, {"2E", "5.436563657"}, {"10%", "0.1"},
                {"23°27'08.5\"", "23.45236111"}, {"3²+2³", "17"}, {"ncr(5,2)", "10"}};
        for (String[] c : cases) assertEquals(c[0], c[1], sci(c[0], SciEngine.Angle.DEG));
        // The ° mark converts degrees into the active unit: 90° is π/2 in RAD and 100 in GRAD.
        assertEquals("1.570796327", sci("90°", SciEngine.Angle.RAD));
        assertEquals("100", sci("90°", SciEngine.Angle.GRAD));
    }

    @Test public void sciDomainAndSyntaxErrors() {
        for (String e : new String[]{"0^0", "0^-1", "(-8)^0.5", "171!", "2.5!", "ln(0)", "sqrt(-1)", "asin(2)", "tan(90)", "1/0"})
            assertEquals(e, "Math error", sci(e, SciEngine.Angle.DEG));
        for (String e : new String[]{"1.2.3", "x", "foo(1)", "root(8)", "(1", "1)", "2+", "1E9999999999"})
            assertEquals(e, "Syntax error", sci(e, SciEngine.Angle.DEG));
        // A negative base with exponent 1/3 gives the real cube root, although (-8)^0.5 is a math
        // error.
        assertEquals("-2", sci("(-8)^(1/3)", SciEngine.Angle.DEG));
        assertEquals("7.257415615E306", sci("170!", SciEngine.Angle.DEG));
    }

    @Test public void sciRootScanAndQuadraticCases() {
        // 1/x changes sign across its pole at 0, and that is not reported as a root.
        assertEquals(Arrays.asList(), SciEngine.roots("1/x", null, SciEngine.Angle.DEG, -10, 10));
        assertEquals(Arrays.asList(0.0, 180.0), SciEngine.roots("sin(x)", null, SciEngine.Angle.DEG, 0, 200));
        assertArrayEquals(new double[]{-1}, SciEngine.quadratic(1, 2, 1), 0);
        assertArrayEquals(new double[]{2}, SciEngine.quadratic(0, 2, -4), 0);
        assertArrayEquals(new double[0], SciEngine.quadratic(0, 0, 0), 0);
        // The tiny root −1e-8 must be accurate to 1e-16 even though b² dwarfs 4ac.
        assertArrayEquals(new double[]{-1e8, -1e-8}, SciEngine.quadratic(1, 1e8, 1), 1e-16);
        // 1.9999999° rounds its seconds up and carries to 2°00′00″.
        assertEquals("-30°30′00″ 2°00′00″", SciEngine.toDms(-30.5) + " " + SciEngine.toDms(1.9999999));
    }

    @Test public void convertRoundTripsAndDmsSign() {
        ConvertEngine.Unit[][] kinds = {ConvertEngine.lengthUnits(), ConvertEngine.areaUnits(), ConvertEngine.volumeUnits()};
        for (ConvertEngine.Unit[] units : kinds)
            for (ConvertEngine.Unit from : units)
                for (ConvertEngine.Unit to : units)
                    assertEquals(123.456, ConvertEngine.linear(ConvertEngine.linear(123.456, from, to), to, from), 1e-9);
        // The sign of the degrees applies to the whole angle, so −30°15′ is −30.25, not −29.75.
        assertEquals(-30.25, ConvertEngine.dmsToDecimal(-30, 15, 0), 0);
        assertEquals(30.2525, ConvertEngine.dmsToDecimal(30, 15, 9), 1e-12);
        assertEquals(100, ConvertEngine.degToGon(90), 1e-12);
    }
}
