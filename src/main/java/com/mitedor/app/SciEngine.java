package com.mitedor.app;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Scientific‑calculator engine — a tokenizer + recursive‑descent evaluator, with
 * degree-aware trigonometry, a factorial, and a Newton‑free root finder built on
 * a sign‑change scan plus bisection.
 *
 * <p>Grammar (each level delegates to the next):
 * <pre>  expr   := term (('+'|'−') term)*
 *   term   := unary ( ('×'|'÷')? unary )*      // juxtaposition multiplies
 *   unary  := ('−'|'+') unary | power
 *   power  := postfix ( '^' ('−'|'+')? postfix )*
 *   postfix := primary ( '!' | '%' | '²' | '³' )*
 *   primary := number | π | e | Ans | name '(' expr (',' expr)? ')' | '(' expr ')'</pre>
 *
 * <p>Angles are evaluated relative to the engine's {@link Angle mode}: {@code sin}, {@code cos},
 * {@code tan} interpret arguments in the selected unit (DEG/RAD/GRAD), and the
 * arc-functions return results in the selected unit too. A MathError is thrown
 * for out-of-domain calls and malformed input.
 */
public final class SciEngine {

    private SciEngine() { }

    /** Angle units the trig functions and radian conversions understand. */
    public enum Angle { DEG, RAD, GRAD }

    /**
     * Thrown for math errors (division by zero, domain violation) and for
     * syntax errors; the message is reported in {@link Result#error}.
     */
    public static final class MathError extends RuntimeException {
        public MathError(String m) { super(m); }
    }

    // ── Angle conversions ───────────────────────────────────────────────────
    static double toRad(double v, Angle a) {
        switch (a) {
            case RAD:  return v;
            case GRAD: return v * Math.PI / 200d;
            case DEG:
            default:   return Math.toRadians(v);
        }
    }

    static double fromRad(double v, Angle a) {
        switch (a) {
            case RAD:  return v;
            case GRAD: return v * 200d / Math.PI;
            case DEG:
            default:   return Math.toDegrees(v);
        }
    }

    /**
     * Converts a degree value to the given unit; used for d°m′s″ input.
     */
    static double degToUnit(double degrees, Angle target) {
        switch (target) {
            case RAD:  return Math.toRadians(degrees);
            case GRAD: return degrees * 200d / 180d;
            case DEG:
            default:   return degrees;
        }
    }

    /** Snap values within rounding noise of zero or of an integer. */
    static double snap(double v) {
        // Math.sin(π) is about 1.2e-16, so it snaps to 0. Near integers the tolerance is relative:
        // 1e-13·|r|, and at least 1e-13.
        if (Math.abs(v) < 1e-14) return 0;
        double r = Math.rint(v);
        if (Math.abs(v - r) < Math.max(1, Math.abs(r)) * 1e-13) return r;
        return v;
    }
    
    static double sinU(double v, Angle a) {
        // Java's % keeps the dividend's sign, hence the +360: −30° becomes 330°, giving −0.5. The
        // table only matches exact degree values; anything else goes through Math.sin and snap.
        double deg = unitToDeg(v, a) % 360; if (deg < 0) deg += 360;
        if (deg == 0 || deg == 180) return 0; if (deg == 90) return 1; if (deg == 270) return -1;
        if (deg == 30 || deg == 150) return .5; if (deg == 210 || deg == 330) return -.5;
        return snap(Math.sin(toRad(v,a)));
    }
    static double cosU(double v, Angle a) {
        double deg = unitToDeg(v, a) % 360; if (deg < 0) deg += 360;
        if (deg == 90 || deg == 270) return 0; if (deg == 0) return 1; if (deg == 180) return -1;
        if (deg == 60 || deg == 300) return .5; if (deg == 120 || deg == 240) return -.5;
        return snap(Math.cos(toRad(v,a)));
    }
    static double tanU(double v, Angle a) {
        double deg = unitToDeg(v, a) % 180; if (deg < 0) deg += 180;
        // tan repeats every 180°, so 90° and 270° both land on 90 and are undefined.
        if (deg == 90) throw new MathError("Math error"); if (deg == 0) return 0; if (deg == 45) return 1; if (deg == 135) return -1;
        return snap(Math.tan(toRad(v,a)));
    }
    public static double unitToDeg(double v, Angle a) {
        switch (a) {
            case RAD:  return Math.toDegrees(v);
            case GRAD: return v * 180d / 200d;
            case DEG:
            default:   return v;
        }
    }

    /** Format a fractional number as DMS in plain decimal: "1°59′29.9″". */
    public static String toDms(double val) {
        boolean neg = val < 0;
        double abs = Math.abs(val);
        // Rounding to whole centiseconds first lets carries propagate. 1.9999999 gives 720000 cs
        // and shows 2°00′00″, never 60 seconds.
        long tot = Math.round(abs * 3600.0 * 100);           // centiseconds
        long cs  = tot % 100;
        long sec = (tot / 100) % 60;
        long min = (tot / 100 / 60) % 60;
        long deg = (tot / 100 / 60) / 60;
        String s;
        if (cs == 0) s = String.format("%02d", sec);
        else s = String.format("%02d.%02d", sec, cs).replaceAll("0+$", "");
        return (neg ? "-" : "") + deg + "°" + String.format("%02d", min) + "′" + s + "″";
    }

    /**
     * Render a numeric value: up to 10 significant digits with trailing zeros
     * trimmed, switching to scientific notation only for extreme magnitudes.
     */
    public static String fmt(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) throw new MathError("Math error");
        if (v == 0) return "0";
        // new BigDecimal(v) holds the exact binary value; rounding to 10 significant digits
        // removes the tail, so 0.1 prints as "0.1".
        BigDecimal bd = new BigDecimal(v).round(new MathContext(10, RoundingMode.HALF_EVEN));
        double a = Math.abs(v);
        if (a >= 1e10 || a < 1e-4) {
            String s = String.format(Locale.ROOT, "%.9E", bd.doubleValue());
            int e = s.indexOf('E');
            String man = s.substring(0, e);
            String ex  = s.substring(e + 1);
            // "%.9E" gives 10 significant digits. Trailing zeros and a bare dot are dropped, and
            // parseInt removes '+' and leading zeros: 1.234500000E+10 becomes 1.2345E10.
            if (man.contains(".")) man = man.replaceAll("0+$", "").replaceAll("\\.$", "");
            // trimmed mantissa, no leading zeros or '+' on exponent
            return man + "E" + Integer.parseInt(ex);
        }
        return bd.stripTrailingZeros().toPlainString();
    }

    // ── Tokenizer ───────────────────────────────────────────────────────────
    private static final class Token {
        /**
         * type codes: 0 number, 1 name, 2 operator, 3 end of input.
         */
        final String t; final int type; final double num;
        Token(String s, int ty, double n) { t = s; type = ty; num = n; }
    }

    private static List<Token> lex(String s) {
        ArrayList<Token> out = new ArrayList<>();
        int n = s.length(), i = 0;
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            if (Character.isDigit(c) || c == '.') {
                int st = i; boolean dot = false;
                // Only one dot is taken per number. A second dot right after it is rejected below,
                // so 1.2.3 is a syntax error; a lone "." fails parseDouble.
                while (i < n && (Character.isDigit(s.charAt(i)) || (s.charAt(i) == '.' && !dot))) { if (s.charAt(i) == '.') dot = true; i++; }
                if (i < n && s.charAt(i) == '.') throw new MathError("Syntax error");
                double v;
                try { v = Double.parseDouble(s.substring(st, i)); }
                catch (Exception e) { throw new MathError("Syntax error"); }
                // scientific notation suffix: 6.022E23, 2E-3 — only when
                // the 'E' is immediately followed by an exponent (digit/sign),
                // otherwise 'E' is lexed as a name (e.g. 2E)
                if (i < n && s.charAt(i) == 'E'
                        && (i + 1 < n && (Character.isDigit(s.charAt(i + 1))
                            || ((s.charAt(i + 1) == '-' || s.charAt(i + 1) == '+')
                                && i + 2 < n && Character.isDigit(s.charAt(i + 2)))))) {
                    // 6.022E23 is 6.022 × 10^23. Only uppercase E is read here; otherwise it
                    // lowercases to the constant e, so 2E = 2·e.
                    int ej = i + 1;
                    if (s.charAt(ej) == '-' || s.charAt(ej) == '+') ej++;
                    while (ej < n && Character.isDigit(s.charAt(ej))) ej++;
                    // An exponent too long for an int is reported like any other malformed number.
                    try { v *= Math.pow(10, Integer.parseInt(s.substring(i + 1, ej).replace("+", ""))); }
                    catch (NumberFormatException e) { throw new MathError("Syntax error"); }
                    i = ej;
                }
                out.add(new Token(s.substring(st, i), 0, v));
                continue;
            }
            // π is itself a letter, so it must be matched before names
            if (c == 'π') { out.add(new Token("pi", 1, 0)); i++; continue; }
            if (Character.isLetter(c)) {
                // Names run over letters and digits and are lowercased, so SIN works and sinx is
                // one unknown name.
                int st = i;
                while (i < n && (Character.isLetter(s.charAt(i)) || Character.isDigit(s.charAt(i)))) i++;
                String w = s.substring(st, i);
                out.add(new Token(w.toLowerCase(), 1, 0));
                continue;
            }
            switch (c) {
                case 'π': out.add(new Token("pi", 1, 0)); i++; break;
                case '√': out.add(new Token("sqrt", 1, 0)); i++; break;
                case '×': case '*': out.add(new Token("*", 2, 0)); i++; break;
                case '÷': case '/': out.add(new Token("/", 2, 0)); i++; break;
                case '−': case '-': out.add(new Token("-", 2, 0)); i++; break;
                case '°': out.add(new Token("deg", 2, 0)); i++; break;
                case '′': case '\'': out.add(new Token("min", 2, 0)); i++; break;
                case '″': case '"': out.add(new Token("sec", 2, 0)); i++; break;
                case '²': out.add(new Token("sq", 2, 0)); i++; break;
                case '³': out.add(new Token("cube", 2, 0)); i++; break;
                case '+': case '^': case '(': case ')':
                case '!': case '%': case ',': case '=':
                    out.add(new Token(String.valueOf(c), 2, 0)); i++; break;
                default: throw new MathError("Syntax error");
            }
        }
        // The end token keeps peek() and the lookahead in primary inside the list.
        out.add(new Token("", 3, 0));
        return out;
    }

    // ── Functions / special constants ───────────────────────────────────────
    static double pow(double b, double e) {
        // 0 raised to a zero or negative power is a math error, including 0^0.
        if (b == 0 && e <= 0) throw new MathError("Math error");
        if (b < 0 && e != Math.rint(e)) {
            double r = 1 / e;
            // A negative base is allowed only for an odd-integer root. (−8)^(1/3) has 1/e = 3,
            // giving −(8^(1/3)) = −2; (−8)^0.5 throws.
            if (Math.abs(r - Math.rint(r)) < 1e-12 && (long) Math.rint(r) % 2 != 0) return -Math.pow(-b, e);
            throw new MathError("Math error");
        }
        return snapInt(Math.pow(b, e));
    }

    static double snapInt(double v) {
        double r = Math.rint(v);
        return (Math.abs(v - r) <= Math.max(1, Math.abs(r)) * 1e-12) ? r : v;
    }

    static double fact(double v) {
        if (v < 0 || v != Math.rint(v)) throw new MathError("Math error");
        // 171! exceeds the largest double, so 170 is the limit.
        if (v > 170) throw new MathError("Math error");
        double r = 1;
        for (int i = 2; i <= (int) v; i++) r *= i;
        return r;
    }

    private static Node func(String name, Node a0, Node a1) {
        switch (name) {
            case "sin":  return c -> sinU(a0.ev(c), c.ang);
            case "cos":  return c -> cosU(a0.ev(c), c.ang);
            case "tan":  return c -> tanU(a0.ev(c), c.ang);
            case "asin": return c -> { double v = a0.ev(c); if (Math.abs(v) > 1) throw new MathError("Math error"); return snapAngle(fromRad(Math.asin(v), c.ang), c.ang); };
            case "acos": return c -> { double v = a0.ev(c); if (Math.abs(v) > 1) throw new MathError("Math error"); return snapAngle(fromRad(Math.acos(v), c.ang), c.ang); };
            case "atan": return c -> snapAngle(fromRad(Math.atan(a0.ev(c)), c.ang), c.ang);
            case "sinh": return c -> Math.sinh(a0.ev(c));
            case "cosh": return c -> Math.cosh(a0.ev(c));
            case "tanh": return c -> Math.tanh(a0.ev(c));
            case "ln":   return c -> { double v = a0.ev(c); if (v <= 0) throw new MathError("Math error"); return snapInt(Math.log(v)); };
            case "log":  return c -> { double v = a0.ev(c); if (v <= 0) throw new MathError("Math error"); return snapInt(Math.log10(v)); };
            case "sqrt": return c -> { double v = a0.ev(c); if (v < 0) throw new MathError("Math error"); return snapInt(Math.sqrt(v)); };
            case "cbrt": return c -> snapInt(Math.cbrt(a0.ev(c)));
            case "abs":  return c -> Math.abs(a0.ev(c));
            case "exp":  return c -> Math.exp(a0.ev(c));
            case "fact": return c -> fact(a0.ev(c));
            // root(n, y) is the n-th root of y, index first: root(3, −8) = −2 via pow's odd-root
            // rule.
            case "root": if (a1 != null) return c -> { double x = a0.ev(c); double y = a1.ev(c); return pow(y, 1 / x); };
                         break;
            case "pol":  if (a1 != null) return c -> {
                             double x = a0.ev(c), y = a1.ev(c);
                             // Pol returns the radius and leaves θ in the context for eval to
                             // report. Rec returns X and leaves Y.
                             c.second = snapAngle(fromRad(Math.atan2(y, x), c.ang), c.ang); c.secondLabel = "θ";
                             return Math.hypot(x, y);
                         };
                         break;
            case "rec":  if (a1 != null) return c -> {
                             double r = a0.ev(c), th = a1.ev(c);
                             c.second = r * sinU(th, c.ang); c.secondLabel = "Y";
                             return r * cosU(th, c.ang);
                         };
                         break;
            case "npr":  if (a1 != null) return c -> { double nn = a0.ev(c), r = a1.ev(c); return fact(nn) / fact(nn - r); };
                         break;
            // Rounds away division noise so the count is an integer; nPr is not rounded.
            case "ncr":  if (a1 != null) return c -> { double nn = a0.ev(c), r = a1.ev(c); return Math.rint(fact(nn) / (fact(r) * fact(nn - r))); };
                         break;
            default:     throw new MathError("Syntax error");
        }
        // Two-argument functions called with one argument break out of the switch and end here.
        throw new MathError("Syntax error");
    }

    /** Removes floating-point noise from angles: rounds to 9 dp when within 1e-10 of that. */
    static double snapAngle(double v, Angle m) {
        // Nine decimals: 44.99999999999 snaps to 45.
        double r = Math.rint(v * 1e9) / 1e9;
        return (Math.abs(v - r) < 1e-10) ? r : v;
    }

    // ── Expression tree ─────────────────────────────────────────────────────
    public interface Node { double ev(Ctx c); }

    public static final class Ctx {
        /** Free variable for root/solve. NaN while plain evaluating. */
        public double x = Double.NaN;
        /** Previous Ans value exposed as the {@code Ans} variable. */
        public double ans = 0;
        /** Active angle unit for trig functions and d°m′s″ input. */
        public Angle ang = Angle.DEG;
        /** Memory slots for the variables a..h; m reads slot 0. */
        public double[] mem = new double[8];
        /** Optional second output value (Rec, Pol) the most recent compute produced. */
        public double second = Double.NaN;
        public String secondLabel = null;
    }

    // ── Parser ──────────────────────────────────────────────────────────────
    private static final class Parser {
        final List<Token> toks; int pos = 0;
        Parser(List<Token> t) { toks = t; }
        Token peek() { return toks.get(pos); }
        Token next() { return toks.get(pos++); }
        boolean isOp(String s) { Token t = peek(); return t.type == 2 && t.t.equals(s); }

        Node expr() {
            Node l = term();
            while (isOp("+") || isOp("-")) {
                boolean add = next().t.equals("+");
                Node r = term();
                // The lambda needs an effectively final copy, since l is reassigned each round.
                Node lc = l;
                if (add) l = c -> lc.ev(c) + r.ev(c);
                else     l = c -> lc.ev(c) - r.ev(c);
            }
            return l;
        }
        boolean startsPrimary() {
            Token t = peek();
            return t.type == 0 || t.type == 1 || (t.type == 2 && t.t.equals("("));
        }
        Node term() {
            Node l = unary();
            // A number, name or '(' right after an operand multiplies by juxtaposition, at the
            // same level as × and ÷: 2π, 3sin(30), and 1/2π = (1/2)·π.
            for (;;) {
                if (isOp("*")) { next(); Node r = unary(); Node lc = l; l = c -> lc.ev(c) * r.ev(c); }
                else if (isOp("/")) { next(); Node r = unary(); Node lc = l; l = c -> { double d = r.ev(c); if (d == 0) throw new MathError("Math error"); return lc.ev(c) / d; }; }
                else if (startsPrimary()) { Node r = unary(); Node lc = l; l = c -> lc.ev(c) * r.ev(c); }
                else break;
            }
            return l;
        }
        Node unary() {
            // Unary minus wraps power(), so −2^2 = −(2^2) = −4.
            if (isOp("-")) { next(); Node a = unary(); return c -> -a.ev(c); }
            if (isOp("+")) { next(); return unary(); }
            return power();
        }
        Node power() {
            Node b = postfix();                       // base: a primary with its ! % ² ³
            while (isOp("^")) {
                next();
                boolean neg = false;
                if (isOp("-")) { next(); neg = true; }
                else if (isOp("+")) { next(); }
                Node e = postfix();
                Node bc = b; boolean fneg = neg;
                // The exponent is parsed as a postfix, not a unary, so its sign is taken here:
                // 2^-1 = 0.5. The loop builds left to right, so 2^3^2 = (2^3)^2 = 64.
                b = c -> pow(bc.ev(c), fneg ? -e.ev(c) : e.ev(c));
            }
            return b;
        }
        Node postfix() {
            Node n = primary();
            for (;;) {
                if (isOp("!"))  { next(); Node nc = n; n = c -> fact(nc.ev(c)); }
                else if (isOp("%"))  { next(); Node nc = n; n = c -> nc.ev(c) / 100; }
                else if (isOp("sq")) { next(); Node nc = n; n = c -> { double v = nc.ev(c); return v * v; }; }
                else if (isOp("cube")) { next(); Node nc = n; n = c -> { double v = nc.ev(c); return v * v * v; }; }
                else break;
            }
            return n;
        }
        Node primary() {
            Token t = next();
            if (t.type == 0) {                                        // number (with optional d°m′s″ form)
                double v = t.num;
                // greedy DMS trailing: 23°27'08.5"
                if (isOp("deg")) {
                    next();
                    double m = 0, s = 0;
                    // Minutes and seconds are taken only when a number is directly followed by ′
                    // or ″. pos+1 is always in range because the end token follows every number.
                    // Example: 23°27′08.5″ = 23 + 27/60 + 8.5/3600 ≈ 23.4523611°.
                    if (peek().type == 0 && toks.get(pos+1).type == 2 && toks.get(pos+1).t.equals("min")) { m = next().num; next(); }
                    if (peek().type == 0 && toks.get(pos+1).type == 2 && toks.get(pos+1).t.equals("sec")) { s = next().num; next(); }
                    double d = v + m / 60 + s / 3600;
                    // The d°m′s″ value is always degrees and is converted to the active unit, so
                    // 90° in RAD mode evaluates to π/2.
                    return c -> degToUnit(d, c.ang);
                }
                return c -> v;
            }
            if (t.type == 1) {
                String nm = t.t;
                switch (nm) {
                    case "pi": return c -> Math.PI;
                    case "e":  return c -> Math.E;
                    case "ans": return c -> c.ans;
                    // x only has a value while roots() is solving. In plain evaluation it is NaN
                    // and reported as a syntax error.
                    case "x":  return c -> { if (Double.isNaN(c.x)) throw new MathError("Syntax error"); return c.x; };
                    case "a": case "b": case "c": case "d":
                    case "f": case "g": case "h": {
                        // 'e' is the constant, so no name reads slot 4; h maps to slot 7.
                        int idx = nm.charAt(0) - 'a';
                        return c -> c.mem[idx];
                    }
                    case "m":  return c -> c.mem[0];
                    default: break;
                }
                // function call
                if (isOp("(")) { next(); Node a0 = expr(); Node a1 = null; if (isOp(",")) { next(); a1 = expr(); } if (!isOp(")")) throw new MathError("Syntax error"); next(); return SciEngine.func(nm, a0, a1); }
                throw new MathError("Syntax error");
            }
            if (t.type == 2 && t.t.equals("(")) { Node n = expr(); if (!isOp(")")) throw new MathError("Syntax error"); next(); return n; }
            throw new MathError("Syntax error");
        }
    }

    /** Outcome of evaluating one expression: value and text, optional Rec/Pol second value, or an error message. */
    public static final class Result {
        public double value; public String text; public String extra; public String error;
    }

    public static Node parse(String src) {
        Parser p = new Parser(lex(src)); Node n = p.expr();
        // Anything left before the end token, such as a stray ')' or '=', is a syntax error.
        if (p.peek().type != 3) throw new MathError("Syntax error");
        return n;
    }

    public static Result eval(String src, Angle ang, double ans, double[] mem) {
        Result r = new Result();
        // Deeply nested input can overflow the recursive parser or evaluator; that is reported as
        // a syntax error.
        try {
            // The caller's mem array is used by the context itself, not copied.
            Ctx c = new Ctx(); c.ang = ang; c.ans = ans; if (mem != null) c.mem = mem;
            double v = parse(src).ev(c);
            if (Double.isNaN(v) || Double.isInfinite(v)) throw new MathError("Math error");
            r.value = v; r.text = fmt(v);
            // second stays NaN unless Pol or Rec ran in this fresh context.
            if (!Double.isNaN(c.second)) r.extra = c.secondLabel + " = " + fmt(c.second);
        } catch (MathError e) { r.error = e.getMessage(); }
        catch (StackOverflowError e) { r.error = "Syntax error"; }
        return r;
    }

    // ── Root finding (Solve) ────────────────────────────────────────────────
    /** A real→real function of one variable. */
    public interface Fn { double f(double x); }

    /**
     * Find up to 8 real roots of {@code lhs = rhs} (just {@code lhs} when rhs is
     * null) on [lo,hi]. Throws a MathError when the equation holds at every
     * probe point, i.e. every x is a solution.
     */
    public static List<Double> roots(String lhs, String rhs, Angle ang, double lo, double hi) {
        Node a = parse(lhs);
        Node b = rhs == null ? null : parse(rhs);
        Ctx c = new Ctx(); c.ang = ang;
        // The one Ctx is shared by every call, so x is set before each evaluation; f is lhs − rhs,
        // zero where the two sides agree.
        Fn f = x -> { c.x = x; return a.ev(c) - (b == null ? 0 : b.ev(c)); };
        // identity probe: zero at every fixed point where defined (at least 5) → every x
        double[] probes = new double[]{-977.3, -311.7, -45.1, -2.9, -0.37, 0.61, 1.7, 13.9, 205.3, 733.1};
        boolean zeroAll = true; int samples = 0;
        // Probes where f is undefined or throws come back NaN from safe and are skipped. The first
        // clearly nonzero value ends the check.
        for (double p : probes) {
            double y = safe(f, p);
            if (Double.isNaN(y)) continue; samples++;
            if (Math.abs(y) > 1e-12) { zeroAll = false; break; }
        }
        // At least five defined probes are required, so an expression undefined almost everywhere
        // is not reported as an identity.
        if (zeroAll && samples >= 5) throw new MathError("Every x is a solution");
        return roots(f, lo, hi);
    }

    /** Find up to 8 real roots of {@code f(x)=0} on [lo,hi] by scanning for sign changes, then bisecting. */
    public static List<Double> roots(Fn f, double lo, double hi) {
        List<Double> out = new ArrayList<>();
        // 8000 equal steps. A root where f touches zero without changing sign is found only if a
        // sample lands on it exactly.
        final int N = 8000; double step = (hi - lo) / N;
        double prevX = lo, prevV = safe(f, lo);
        for (int i = 1; i <= N && out.size() < 8; i++) {
            double x = lo + i * step, v = safe(f, x);
            if (!Double.isNaN(prevV) && !Double.isNaN(v)) {
                // An exact zero on a sample is taken as a root without bisecting. The pair that
                // ends on a zero gives prevV·v = 0, so it is not bisected either.
                if (prevV == 0) addRoot(out, prevX);
                else if (prevV * v < 0) {
                    // bisect
                    double rootLo = prevX, fLo = prevV, rootHi = x;
                    for (int it = 0; it < 200; it++) {
                        double mid = (rootLo + rootHi) * 0.5, fMid = safe(f, mid);
                        if (Double.isNaN(fMid)) break;
                        // fLo·fMid ≤ 0 keeps the root in the left half; fLo is only refreshed when
                        // the left end moves.
                        if (fLo * fMid <= 0) { rootHi = mid; }
                        else { rootLo = mid; fLo = fMid; }
                    }
                    double xr = (rootLo + rootHi) * 0.5;
                    // A sign change across a pole, such as 1/x around 0, also bisects to a point.
                    // The point is kept only when f there is small against the two bracketing
                    // samples: max(1, |prevV|+|v|)·1e-6.
                    if (Math.abs(safe(f, xr)) < Math.max(1, Math.abs(prevV) + Math.abs(v)) * 1e-6) addRoot(out, xr);
                }
            }
            prevX = x; prevV = v;
        }
        // The loop only tests prevV, so a zero exactly at the last sample is checked here.
        if (!Double.isNaN(prevV) && prevV == 0) addRoot(out, prevX);
        return out;
    }

    private static void addRoot(List<Double> out, double x) {
        // snap values within 1e-10 of nine decimal places (62.000000000001 → 62)
        double r = Math.rint(x * 1e9) / 1e9;
        if (Math.abs(x - r) < 1e-10) x = r;
        // Roots arrive in scan order, so comparing with the last one is enough to drop a root
        // found twice within 1e-7.
        if (!out.isEmpty() && Math.abs(out.get(out.size() - 1) - x) < 1e-7) return;
        out.add(x);
    }

    private static double safe(Fn f, double x) {
        // NaN, infinities and MathError all become NaN, which the scan treats as a gap where no
        // sign change is tested.
        try { double v = f.f(x); return Double.isNaN(v) || Double.isInfinite(v) ? Double.NaN : v; }
        catch (MathError e) { return Double.NaN; }
    }

    /** Solve ax²+bx+c=0. Returns the real roots in ascending order, or an empty array when none. */
    public static double[] quadratic(double a, double b, double c) {
        // With a = 0 the equation is linear. When a = b = 0 there are no roots, even if c = 0.
        if (a == 0) return b == 0 ? new double[0] : new double[]{ -c / b };
        double disc = b * b - 4 * a * c;
        if (disc < 0) return new double[0];
        if (disc == 0) return new double[]{ -b / (2 * a) };
        double sq = Math.sqrt(disc);
        // numerically stable
        double q = -0.5 * (b + Math.copySign(sq, b));
        // q avoids subtracting nearly equal values, and the second root follows from r1·r2 = c/a.
        // Example: a=1, b=−3, c=2 gives disc=1, q=2, roots 2 and 1, returned as {1, 2}. q is never
        // 0 here, since disc > 0.
        double r1 = q / a, r2 = c / q;
        return r1 < r2 ? new double[]{r1, r2} : new double[]{r2, r1};
    }

}
