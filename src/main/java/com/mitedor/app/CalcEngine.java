/*
 * Evaluates infix calculator expressions and formats the results as text. eval runs a
 * shunting-yard pass that keeps operands on one stack and operators, functions and open
 * parentheses on another. apply pops operands and pushes each result back, and applyFunc reuses
 * apply for a single value. Trig functions convert between the chosen Angle unit and radians
 * through toRad and fromRad.
 */
package com.mitedor.app;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * Small expression engine: a shunting-yard evaluator supporting
 * + − × ÷ ^, parentheses, unary minus, and trig/log/sqrt/inv/sq.
 * Pure Java (no Android classes).
 */
public final class CalcEngine {

    public enum Angle { DEG, RAD, GON }

    /**
     * Gon values are first scaled by 0.9 into degrees, so 100 gon becomes 90° and then π/2
     * radians; DEG takes the default branch.
     */
    public static double toRad(double v, Angle a) {
        switch (a) {
            case RAD: return v;
            case GON: return Math.toRadians(v * 0.9);
            default: return Math.toRadians(v);
        }
    }

    /**
     * Reverses toRad; for GON the degrees are divided by 0.9, so π/2 rad gives 100 gon.
     */
    public static double fromRad(double r, Angle a) {
        switch (a) {
            case RAD: return r;
            case GON: return Math.toDegrees(r) / 0.9;
            default: return Math.toDegrees(r);
        }
    }

    /**
     * The sign of dd is applied to the minutes and seconds too, so dms(-12, 30, 0) is -12.5, not
     * -11.5.
     */
    public static double dms(double dd, double mm, double ss) {
        return dd + (dd < 0 ? -1 : 1) * (mm / 60.0 + ss / 3600.0);
    }

    private interface Tok {}

    private static final class Num implements Tok {
        final double v;

        Num(double v) { this.v = v; }
    }

    private static final class Op implements Tok {
        final String s;

        Op(String s) { this.s = s; }
    }

    /**
     * Evaluate an infix token list (Double operands, String operators,
     * functions and parentheses).
     *
     * @throws ArithmeticException for malformed input
     */
    public static double eval(Object[] tokens, Angle angle) {
        Deque<Double> st = new ArrayDeque<>();
        Deque<String> ops = new ArrayDeque<>();
        for (Object token : tokens) {
            if (token instanceof Double) { st.push((Double) token); continue; }
            String t = (String) token;
            if (isFunc(t)) ops.push(t);
            else if ("(".equals(t)) ops.push(t);
            else if (")".equals(t)) {
                while (!ops.isEmpty() && !"(".equals(ops.peek())) apply(st, ops.pop(), angle);
                if (ops.isEmpty()) throw new ArithmeticException("mismatched )");
                ops.pop();
                // A function written before a parenthesised argument, as in sin ( 30 ), is applied
                // as soon as its argument closes.
                if (!ops.isEmpty() && isFunc(ops.peek())) apply(st, ops.pop(), angle);
            } else {
                // A pending function on top is applied before the operator is pushed, and equal
                // precedence pops first. So 8 / 4 / 2 evaluates as (8 / 4) / 2 = 1, and neg 2 ^ 2
                // gives (-2)^2 = 4.
                while (!ops.isEmpty() && !"(".equals(ops.peek())
                        && (isFunc(ops.peek()) || prec(ops.peek()) >= prec(t)))
                    apply(st, ops.pop(), angle);
                ops.push(t);
            }
        }
        while (!ops.isEmpty()) apply(st, ops.pop(), angle);
        // Two numbers with no operator between them, or an operator short of operands, leave a
        // stack size other than one.
        if (st.size() != 1) throw new ArithmeticException("bad expression");
        return st.pop();
    }

    private static boolean isFunc(String t) {
        return t.equals("sin") || t.equals("cos") || t.equals("tan") || t.equals("asin")
                || t.equals("acos") || t.equals("atan") || t.equals("log") || t.equals("ln")
                || t.equals("sqrt") || t.equals("inv") || t.equals("sq") || t.equals("neg");
    }

    private static int prec(String t) {
        if (isFunc(t)) return 4;
        if ("^".equals(t)) return 3;
        if ("*".equals(t) || "/".equals(t)) return 2;
        return 1;
    }

    private static void apply(Deque<Double> st, String o, Angle a) {
        if (isFunc(o)) {
            if (st.isEmpty()) throw new ArithmeticException("stack");
            double x = st.pop();
            switch (o) {
                case "sin": st.push(snap0(Math.sin(toRad(x, a)))); break;
                case "cos": st.push(snap0(Math.cos(toRad(x, a)))); break;
                // tan is NaN where the snapped cosine is exactly zero; at 90° the cosine is about
                // 6e-17, so resultText shows Error instead of a huge value.
                case "tan": st.push(snap0(Math.cos(toRad(x, a))) == 0 ? Double.NaN : snap0(Math.tan(toRad(x, a)))); break;
                // Clamping to [-1, 1] means a rounding overshoot such as 1.0000000001 yields 90°
                // in DEG rather than NaN.
                case "asin": st.push(fromRad(Math.asin(clamp(x)), a)); break;
                case "acos": st.push(fromRad(Math.acos(clamp(x)), a)); break;
                case "atan": st.push(fromRad(Math.atan(x), a)); break;
                case "log": st.push(Math.log10(x)); break;
                case "ln": st.push(Math.log(x)); break;
                case "sqrt": st.push(Math.sqrt(x)); break;
                case "inv": st.push(1.0 / x); break;
                case "sq": st.push(x * x); break;
                case "neg": st.push(-x); break;
            }
            return;
        }
        if (st.size() < 2) throw new ArithmeticException("stack");
        // The later operand is on top, so it is popped first: for 10 - 4, right is 4 and left is
        // 10. ^ reaches the default branch, Math.pow.
        double right = st.pop();
        double left = st.pop();
        switch (o) {
            case "+": st.push(left + right); break;
            case "-": st.push(left - right); break;
            case "*": st.push(left * right); break;
            case "/": st.push(left / right); break;
            default: st.push(Math.pow(left, right));
        }
    }

    private static double clamp(double x) { return Math.max(-1, Math.min(1, x)); }

    /**
     * Apply a single-argument function (sin, cos, log, sqrt, inv, sq, …)
     * directly to a value.
     */
    public static double applyFunc(String f, double x, Angle a) {
        // A name that isFunc rejects is treated as a binary operator, and it throws because the
        // stack holds only one value.
        Deque<Double> st = new ArrayDeque<>();
        st.push(x);
        apply(st, f, a);
        return st.pop();
    }

    /**
     * Floating-point trig yields values such as cos(90°) as ~1e-17 instead of
     * zero. Snap anything this close to zero down to exact zero; it is far
     * below the 10-sig-figure display rounding, so nothing real is lost.
     */
    private static double snap0(double v) { return Math.abs(v) < 1e-12 ? 0.0 : v; }

    public static String resultText(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return "Error";
        if (v == 0) return "0";
        double a = Math.abs(v);
        // Very large or tiny magnitudes use scientific notation with six decimals, so 12345678901
        // becomes 1.234568E+10.
        if (a >= 1e10 || a < 1e-9)
            return String.format(Locale.ENGLISH, "%.6E", v);
        // new BigDecimal(double) takes the exact binary value before rounding to 10 significant
        // digits. So 0.1 + 0.2 (0.30000000000000004) becomes 0.3000000000, then 0.3 once the
        // trailing zeros are stripped.
        BigDecimal bd = new BigDecimal(v)
                .round(new MathContext(10, RoundingMode.HALF_UP))
                .stripTrailingZeros();
        // toPlainString drops the exponent form that stripTrailingZeros can leave, so 1000 prints
        // as 1000 rather than 1E+3.
        return bd.toPlainString();
    }
}
