/*
 * Builds a tabbed survey calculator screen entirely in code. onCreate lays out a scrolling row of
 * tab buttons above a scrolling content area, and show swaps in one tab page, building it through
 * build on first use and caching it in pages. Each tab method wires number fields, radio choices
 * and buttons to a static engine and writes formatted text into a result view. The button helper
 * turns any RuntimeException, including the IllegalArgumentException that num throws for a bad
 * field, into that view's text. Display choices such as decimals, coordinate order, bearing style
 * and height unit are read from Settings each time a value is formatted. Some buttons depend on
 * state left by an earlier press: ans and mem in Calc, book in Levels, transform in Transform, and
 * staked in Stakeout.
 */
package com.mitedor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputType;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * The survey tools screen: a row of tab buttons over the current tab's content. Every tab joins
 * its engine to plain views built in code; results and errors go to the tab's result text.
 */
public class MainActivity extends Activity {

    /**
     * The position of each name is the tab index: build's switch and show's check for the History
     * page (index 9) rely on this order, and the pages and tabs arrays are sized from its length,
     * so adding or moving a tab means updating the switch and that check too.
     */
    static final String[] TABS = {"Calc", "Convert", "Area", "Coords", "Traverse", "Levels",
            "Stakeout", "Transform", "UTM", "History", "Settings"};
    /**
     * A reading's type number is its index here: bookType returns the index of the matching label,
     * and the level book text and reduced output print BOOK_TYPES[type] back, so the order must
     * stay BS, IS, FS.
     */
    private static final String[] BOOK_TYPES = {"BS", "IS", "FS"};

    /**
     * Cache of built tab pages, null until a tab is first shown; because a page is built once,
     * typed field contents survive switching tabs and are lost only when the activity is
     * recreated.
     */
    private final View[] pages = new View[TABS.length];
    private final Button[] tabs = new Button[TABS.length];
    /**
     * The single container inside the ScrollView; show empties it and adds the current page.
     */
    private LinearLayout content;
    /**
     * Assigned only when the History page is built; show builds that page before calling
     * refreshHistory, so it is set whenever refreshHistory runs.
     */
    private TextView historyList;

    // Calc state: the last good value and the a..h memory, kept while the activity lives.
    private double ans;
    /**
     * Memory slots indexed by letter minus 'a', so 'a' is slot 0 and 'h' is slot 7; SciEngine.eval
     * receives the array with ans, so stored values can be read back in expressions.
     */
    private final double[] mem = new double[8];
    /** The last Single / Loop book, which Adjust, Design, Share and CSV work on. */
    private FieldLevels.Result book;
    /**
     * Null until Solve succeeds; Solve also stores null when the baselines are rejected, so the
     * local/grid buttons then refuse rather than use an older solution.
     */
    private TransformEngine.Result transform;
    /**
     * Each Check press appends a point and the whole list is reprinted; nothing in this class
     * removes entries, so the list lasts as long as the activity.
     */
    private final List<StakeoutEngine.StakedPoint> staked = new ArrayList<>();

    /**
     * Order matters here: settings must load before the theme is read, and the theme must be set
     * before super.onCreate.
     */
    @Override protected void onCreate(Bundle state) {
        // Every later Settings read, including the theme on the next line, depends on this
        // initialisation.
        Settings.init(this);
        // The theme has to be set before the window is created by super.onCreate.
        setTheme("light".equals(Settings.theme()) ? R.style.Theme_Survey_Light : R.style.Theme_Survey_Dark);
        super.onCreate(state);
        if (Flavor.UPDATER) UpdateActivity.checkOnLaunch(this);

        // The root stacks the horizontally scrolling tab row above the vertically scrolling page
        // area.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        HorizontalScrollView tabScroll = new HorizontalScrollView(this);
        LinearLayout tabRow = new LinearLayout(this);
        tabScroll.addView(tabRow);
        root.addView(tabScroll);
        // One button per tab name; its click plays haptic feedback if enabled and shows that tab.
        for (int i = 0; i < TABS.length; i++) {
            // The lambda needs an effectively final copy of the loop counter.
            final int index = i;
            tabs[i] = new Button(this);
            tabs[i].setText(TABS[i]);
            tabs[i].setAllCaps(false);
            tabs[i].setOnClickListener(v -> { haptic(v); show(index); });
            tabRow.addView(tabs[i]);
        }
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Converts 12 dp to pixels for the page padding; at a density of 2.0 this is 24 pixels.
        int pad = dp(12);
        content.setPadding(pad, pad, pad, pad);
        scroll.addView(content);
        // Height 0 with weight 1 lets the page area take all the height left below the tab row.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        setContentView(root);
        // Restores the tab open at the last start; show saves the index again.
        show(Settings.lastTab());
    }

    /** Shows tab {@code index} and remembers it for the next start. */
    void show(int index) {
        // Saving first means the next start returns to this tab.
        Settings.setLastTab(index);
        // Pages are built lazily, the first time their tab is opened.
        if (pages[index] == null) pages[index] = build(index);
        // History is the only page refreshed on every visit, since other tabs add entries while it
        // is hidden.
        if (index == 9) refreshHistory();
        // The cached page is detached from the content area and re-added; a view can have only one
        // parent at a time.
        content.removeAllViews();
        content.addView(pages[index]);
        // The current tab stands out; the others are dimmed.
        for (int i = 0; i < tabs.length; i++) tabs[i].setAlpha(i == index ? 1f : 0.55f);
    }

    /**
     * Every page starts with a large title taken from TABS; the default case covers the last
     * index, Settings.
     */
    private View build(int index) {
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(TABS[index]);
        title.setTextSize(22);
        p.addView(title);
        switch (index) {
            case 0: calcTab(p); break;
            case 1: convertTab(p); break;
            case 2: areaTab(p); break;
            case 3: coordsTab(p); break;
            case 4: traverseTab(p); break;
            case 5: levelsTab(p); break;
            case 6: stakeoutTab(p); break;
            case 7: transformTab(p); break;
            case 8: utmTab(p); break;
            case 9: historyTab(p); break;
            default: settingsTab(p); break;
        }
        return p;
    }

    // ── Shared helpers ──────────────────────────────────────────────────────

    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Feedback is given only when the haptics setting is on.
     */
    private void haptic(View v) {
        if (Settings.haptics()) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /** A number field named by its hint and by a caption above it. */
    private EditText field(LinearLayout p, String hint, String text) {
        // The small caption above the field; it stays visible after the hint disappears under
        // typed text.
        TextView name = new TextView(this);
        name.setTextSize(12);
        p.addView(name);
        EditText f = new EditText(this);
        // The tag links the field to its caption so name and the Area tab's show/hide code can
        // reach the caption from the field.
        f.setTag(name);
        name(f, hint);
        f.setText(text);
        // A numeric keyboard with decimal point and minus sign; num still parses the text and
        // rejects anything invalid.
        f.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        p.addView(f);
        return f;
    }

    /** Names field {@code f} on its caption, which stays once a value is typed, and in its hint. */
    private static void name(EditText f, String hint) {
        // The hint is also what num puts in its error message, so renaming a field keeps its
        // errors accurate.
        f.setHint(hint);
        ((TextView) f.getTag()).setText(hint);
    }

    /** A free-text field; multi-line ones hold a list, an item a line. */
    private EditText textField(LinearLayout p, String hint, String text, boolean multiLine) {
        // Built through field so it gets a caption tag, then switched from numeric to free-text
        // input.
        EditText f = field(p, hint, text);
        f.setInputType(InputType.TYPE_CLASS_TEXT | (multiLine ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        // Single-line fields ignore Enter; multi-line ones keep line breaks, which lines splits
        // on.
        f.setSingleLine(!multiLine);
        return f;
    }

    /**
     * Result text is selectable so values can be copied.
     */
    private TextView result(LinearLayout p) {
        TextView t = new TextView(this);
        t.setTextIsSelectable(true);
        t.setPadding(0, dp(8), 0, dp(8));
        p.addView(t);
        return t;
    }

    /**
     * A button whose job writes to {@code out}. An engine's exception, or a field that is not a
     * number, shows its message there instead of ending the app.
     */
    private void button(LinearLayout p, String label, TextView out, Runnable job) {
        // Labels keep their case because all-caps is turned off.
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setOnClickListener(v -> {
            haptic(v);
            // Only RuntimeException needs catching, as a Runnable cannot throw checked exceptions.
            try {
                job.run();
            } catch (RuntimeException e) {
                // Some exceptions carry no message, so the class name from toString is shown
                // instead of an empty result.
                out.setText(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        });
        p.addView(b);
    }

    /**
     * A horizontally scrolling row, so a line of buttons wider than the screen can still be
     * reached.
     */
    private LinearLayout row(LinearLayout p) {
        HorizontalScrollView s = new HorizontalScrollView(this);
        LinearLayout r = new LinearLayout(this);
        s.addView(r);
        p.addView(s);
        return r;
    }

    /** A row of choices, {@code checked} selected. */
    private RadioGroup choice(LinearLayout p, String title, String[] labels, int checked) {
        // A null title adds no caption; Convert's kind choice and Area's shape choice use this.
        if (title != null) {
            TextView t = new TextView(this);
            t.setText(title);
            t.setPadding(0, dp(8), 0, 0);
            p.addView(t);
        }
        RadioGroup g = new RadioGroup(this);
        g.setOrientation(RadioGroup.HORIZONTAL);
        // Fills the group and checks the starting choice before it is wrapped in a scroller.
        setChoices(g, labels, checked);
        HorizontalScrollView s = new HorizontalScrollView(this);
        s.addView(g);
        p.addView(s);
        return g;
    }

    /**
     * Replaces all buttons, so a group can switch label sets; checked must index an existing
     * label, or getChildAt returns null and getId throws.
     */
    private void setChoices(RadioGroup g, String[] labels, int checked) {
        g.removeAllViews();
        for (String label : labels) {
            RadioButton b = new RadioButton(this);
            b.setText(label);
            g.addView(b);
        }
        // Checking works by id, relying on the ids RadioGroup gives children added without one.
        g.check(g.getChildAt(checked).getId());
    }

    /**
     * Turns the checked button's id back into its position, so callers can index label and unit
     * arrays with it; every group built by choice starts with one button checked.
     */
    private static int chosen(RadioGroup g) { return g.indexOfChild(g.findViewById(g.getCheckedRadioButtonId())); }

    /**
     * Parses the whole field, naming it in any error.
     */
    private double num(EditText f) { return num(f.getText().toString(), f); }

    /** An empty field reads as NaN. */
    private double optNum(EditText f) { return f.getText().toString().trim().isEmpty() ? Double.NaN : num(f); }

    /** {@code text}, an item of field {@code from}, as a number. */
    private double num(String text, EditText from) {
        // Trims before parsing, so " 12.5 " reads as 12.5, while "12,5" or an empty field throws
        // an error naming the field's hint.
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid number: " + from.getHint());
        }
    }

    /** The non-empty lines of a multi-line field. */
    private static List<String> lines(EditText f) {
        // Blank or space-only lines are skipped and kept lines are not trimmed; callers trim each
        // item they split out.
        List<String> out = new ArrayList<>();
        // A trailing newline leaves no empty last item, and blank lines between entries are
        // ignored.
        for (String l : f.getText().toString().split("\n")) if (!l.trim().isEmpty()) out.add(l);
        return out;
    }

    /**
     * All lengths and values on these pages use the decimals setting through this call.
     */
    private static String fmt(double v) { return SurveyUnits.fmt(v, Settings.decimals()); }

    /**
     * Orders the pair by the coordinate-order setting: "NE" prints northing first, any other value
     * prints easting first.
     */
    private static String point(double e, double n) {
        return "NE".equals(Settings.coordOrder()) ? "N " + fmt(n) + " E " + fmt(e) : "E " + fmt(e) + " N " + fmt(n);
    }

    /**
     * Only hours and minutes are stamped; the day is not part of this string.
     */
    private static String now() { return new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date()); }

    /**
     * Joins values with ", " between them, using SciEngine's number format rather than the
     * decimals setting, so two roots print as "first, second".
     */
    private static String join(double[] values) {
        StringBuilder s = new StringBuilder();
        for (double v : values) s.append(s.length() == 0 ? "" : ", ").append(SciEngine.fmt(v));
        return s.toString();
    }

    // ── Calc ────────────────────────────────────────────────────────────────

    private static SciEngine.Angle angleMode() {
        // Maps the stored angle unit to the engine's mode; "GON" becomes GRAD, and any value other
        // than "RAD" or "GON" falls back to degrees.
        switch (Settings.angleUnit()) {
            case "RAD": return SciEngine.Angle.RAD;
            case "GON": return SciEngine.Angle.GRAD;
            default: return SciEngine.Angle.DEG;
        }
    }

    /**
     * Calc page: the expression evaluator, DMS display, memory store, an equation solver over a
     * range and a quadratic solver all write to one result view.
     */
    private void calcTab(LinearLayout p) {
        EditText expr = textField(p, "Expression", "", false);
        TextView out = result(p);
        LinearLayout keys = row(p);
        // An error result is shown and returns before ans changes, so DMS and STO keep using the
        // last good value.
        button(keys, "=", out, () -> {
            SciEngine.Result r = SciEngine.eval(expr.getText().toString(), angleMode(), ans, mem);
            if (r.error != null) { out.setText(r.error); return; }
            // ans is updated before the text is shown and history is recorded.
            ans = r.value;
            out.setText(r.extra == null ? r.text : r.text + "\n" + r.extra);
            // Only successful evaluations are recorded in history.
            History.add(History.make(expr.getText().toString(), r.text, now(), History.CALC));
        });
        // Converts the last answer, not the expression field, to degrees-minutes-seconds.
        button(keys, "DMS", out, () -> out.setText(SciEngine.toDms(ans)));
        LinearLayout sto = row(p);
        // One store button per letter in the string; each writes ans to slot letter minus 'a', so
        // STO c writes slot 2.
        for (char letter : "abcdfgh".toCharArray()) {
            button(sto, "STO " + letter, out, () -> {
                mem[letter - 'a'] = ans;
                out.setText(letter + " = " + SciEngine.fmt(ans));
            });
        }

        // The equation may contain one side only, or "left = right"; From and To bound the search
        // range.
        EditText equation = textField(p, "Equation in x", "", false);
        EditText from = field(p, "From", "-100");
        EditText to = field(p, "To", "100");
        button(p, "Solve", out, () -> {
            String eq = equation.getText().toString();
            // Splits at the first '=': "x^2=4" gives left "x^2" and right "4"; with no '=' the
            // right side is passed as null.
            int at = eq.indexOf('=');
            List<Double> roots = at < 0
                    ? SciEngine.roots(eq, null, angleMode(), num(from), num(to))
                    : SciEngine.roots(eq.substring(0, at), eq.substring(at + 1), angleMode(), num(from), num(to));
            // Unboxes the roots so join can format them.
            double[] xs = new double[roots.size()];
            for (int i = 0; i < xs.length; i++) xs[i] = roots.get(i);
            out.setText(xs.length == 0 ? "No real root" : "x = " + join(xs));
        });

        // Coefficients of a x² + b x + c.
        EditText a = field(p, "a", ""), b = field(p, "b", ""), c = field(p, "c", "");
        button(p, "Quadratic", out, () -> {
            // An empty array means no real root.
            double[] xs = SciEngine.quadratic(num(a), num(b), num(c));
            out.setText(xs.length == 0 ? "No real root" : "x = " + join(xs));
        });
    }

    // ── Convert ─────────────────────────────────────────────────────────────

    private static ConvertEngine.Unit[] units(int kind) {
        // Kind 0 is length, 1 is area and any other value volume, matching the Length, Area,
        // Volume radio order.
        return kind == 0 ? ConvertEngine.lengthUnits() : kind == 1 ? ConvertEngine.areaUnits() : ConvertEngine.volumeUnits();
    }

    /**
     * A unit with a non-empty note is shown as "name (note)".
     */
    private static String[] unitNames(ConvertEngine.Unit[] units) {
        String[] names = new String[units.length];
        for (int i = 0; i < units.length; i++)
            names[i] = units[i].note.isEmpty() ? units[i].name : units[i].name + " (" + units[i].note + ")";
        return names;
    }

    private void convertTab(LinearLayout p) {
        RadioGroup kind = choice(p, null, new String[]{"Length", "Area", "Volume"}, 0);
        EditText value = field(p, "Value", "1");
        // From starts on the first unit and To on the second, so each unit list must have at least
        // two entries.
        RadioGroup from = choice(p, "From", unitNames(units(0)), 0);
        RadioGroup to = choice(p, "To", unitNames(units(0)), 1);
        // Changing the kind rebuilds both unit groups with the new names and resets their choices,
        // so the indexes read by Convert stay in range for the new list.
        kind.setOnCheckedChangeListener((g, id) -> {
            String[] names = unitNames(units(chosen(kind)));
            setChoices(from, names, 0);
            setChoices(to, names, 1);
        });
        TextView out = result(p);
        button(p, "Convert", out, () -> {
            // Units are fetched again from the kind at press time, matching the rebuilt groups.
            ConvertEngine.Unit[] u = units(chosen(kind));
            ConvertEngine.Unit a = u[chosen(from)], b = u[chosen(to)];
            double v = num(value);
            out.setText(fmt(v) + " " + a.name + " = " + fmt(ConvertEngine.linear(v, a, b)) + " " + b.name);
        });

        // Minutes and seconds default to 0, so whole degrees can be entered alone.
        EditText d = field(p, "D", ""), m = field(p, "M", "0"), s = field(p, "S", "0");
        button(p, "Angle", out, () -> {
            double deg = ConvertEngine.dmsToDecimal(num(d), num(m), num(s));
            // The one decimal-degree value is shown in three units: degrees, gon and radians.
            out.setText(fmt(deg) + "°\n" + fmt(ConvertEngine.degToGon(deg)) + " gon\n"
                    + fmt(ConvertEngine.degToRad(deg)) + " rad");
        });
    }

    // ── Area ────────────────────────────────────────────────────────────────

    private static final String[] SHAPES = {"Rectangle", "Triangle", "Circle", "Trapezoid"};
    /**
     * Parallel to SHAPES: each row names the fields a shape uses, and its length is how many of
     * them are read; the shape index also selects AreaEngine's formula and drawShape's figure.
     */
    private static final String[][] SHAPE_HINTS = {
            {"length", "width"}, {"base", "height"}, {"radius"}, {"side a", "side b", "height"}};

    /**
     * Area page: a shape choice controls which dimension fields are visible, and Compute shows
     * area, perimeter, the area in the chosen land unit, and a scaled drawing.
     */
    private void areaTab(LinearLayout p) {
        RadioGroup shape = choice(p, null, SHAPES, 0);
        // Three fields, the most any shape needs; they start unnamed until hints runs.
        EditText[] d = {field(p, "", ""), field(p, "", ""), field(p, "", "")};
        // Shows as many fields as the shape needs, hides the rest together with their captions,
        // and renames the visible ones.
        Runnable hints = () -> {
            String[] h = SHAPE_HINTS[chosen(shape)];
            for (int i = 0; i < d.length; i++) {
                d[i].setVisibility(i < h.length ? View.VISIBLE : View.GONE);
                ((View) d[i].getTag()).setVisibility(d[i].getVisibility());
                if (i < h.length) name(d[i], h[i]);
            }
        };
        // Run once at build time so the first shape's field names appear before any tap.
        hints.run();
        shape.setOnCheckedChangeListener((g, id) -> hints.run());
        TextView out = result(p);
        SolutionFigureView figure = new SolutionFigureView(this, null);
        button(p, "Compute", out, () -> {
            int s = chosen(shape);
            int n = SHAPE_HINTS[s].length;
            // Dimensions a shape does not use are passed as 0 without reading the field, so a
            // hidden field that is empty or holds text never raises an error; a circle reads only
            // d1.
            double d1 = num(d[0]), d2 = n > 1 ? num(d[1]) : 0, d3 = n > 2 ? num(d[2]) : 0;
            AreaEngine.Result r = AreaEngine.compute(s, d1, d2, d3);
            // A NaN perimeter prints as a dash.
            out.setText("Area " + fmt(r.areaM2) + " m²\nPerimeter "
                    + (Double.isNaN(r.perimeterM) ? "—" : fmt(r.perimeterM) + " m") + "\n" + areaLine(r.areaM2));
            History.add(History.make(SHAPES[s] + " area", fmt(r.areaM2) + " m²", now(), History.AREA));
            drawShape(figure, s, d1, d2, d3);
        });
        // Added after the button so the drawing sits below it.
        p.addView(figure, new LinearLayout.LayoutParams(MATCH_PARENT, dp(220)));
    }

    /** The area in the unit that Settings.areaUnits() names. */
    private static String areaLine(double area) {
        // "feddan", "qirat" and "ha" convert the whole area to one unit; "fqs" and any other value
        // split it into feddan, qirat and sahm.
        switch (Settings.areaUnits()) {
            case "feddan": return fmt(SurveyUnits.feddanDecimal(area)) + " feddan";
            case "qirat": return fmt(SurveyUnits.qiratDecimal(area)) + " qirat";
            case "ha": return fmt(SurveyUnits.hectares(area)) + " ha";
            default:
                SurveyUnits.Fqs f = SurveyUnits.split(area, Settings.decimals());
                return f.feddan + " feddan " + f.qirat + " qirat " + fmt(f.sahm) + " sahm";
        }
    }

    /** Draws the shape in the figure's 100×100 space, its longest dimension 70 units. */
    private void drawShape(SolutionFigureView f, int s, double d1, double d2, double d3) {
        // Starts from an empty figure, so each Compute replaces the previous drawing.
        f.clearAll();
        String[] h = SHAPE_HINTS[s];
        // The circle uses radius 35, half of the 70-unit size, with a dashed radius from the
        // centre to the right edge at 85.
        if (s == 2) {
            f.arc(50, 50, 35, 0, 360);
            f.dashed(50, 50, 85, 50);
            f.dot(50, 50);
            f.label(67, 46, h[0] + " " + fmt(d1));
        } else {
            // Bottom side d1; the top is d1 (rectangle), a point (triangle) or side b (trapezoid).
            double height = s == 3 ? d3 : d2, top = s == 0 ? d1 : s == 1 ? 0 : d2;
            // Scale so the longest of bottom, top and height spans 70 units; a 20 by 10 rectangle
            // gives k = 3.5, a 70-unit base and 35-unit height.
            float k = (float) (70 / Math.max(Math.max(d1, top), height));
            // The shape is centred on y = 50; a drawn height of 35 puts the bottom at 67.5 and the
            // top at 32.5, larger y being lower.
            float bottomY = 50 + (float) height * k / 2, topY = 50 - (float) height * k / 2;
            // Half-widths of the bottom and top; the 20-wide rectangle gives 35 each, so corners
            // sit at x 15 and 85.
            float bw = (float) d1 * k / 2, tw = (float) top * k / 2;
            // Corners run bottom-left, bottom-right, top-right, top-left; a triangle's top
            // half-width is 0, so both top corners meet at the apex above the base centre.
            f.shape(new float[]{50 - bw, 50 + bw, 50 + tw, 50 - tw}, new float[]{bottomY, bottomY, topY, topY});
            // The base label sits 10 units below the bottom side.
            f.label(50, bottomY + 10, h[0] + " " + fmt(d1));
            if (s == 0) {
                // The rectangle's width is labelled just right of its right side.
                f.label(50 + bw + 2, 50, h[1] + " " + fmt(d2), Paint.Align.LEFT, 9f);
            } else {
                // Triangle and trapezoid show their height as a dashed vertical line through the
                // centre.
                f.dashed(50, topY, 50, bottomY);
                // The height's value sits inside the shape, beside its dashed line.
                f.label(52, 50, fmt(height), Paint.Align.LEFT, 9f);
                // Only the trapezoid has a top side to label, placed just above it.
                if (s == 3) f.label(50, topY - 4, h[1] + " " + fmt(d2));
            }
        }
        // Called after all drawing calls so the figure uses the new elements.
        f.ready();
    }

    // ── Coords ──────────────────────────────────────────────────────────────

    private static String bearing(double az) {
        // The bearing setting "quadrant" chooses quadrant bearings; any other value prints the
        // plain azimuth angle.
        return "quadrant".equals(Settings.bearing()) ? CoordsEngine.quadrant(az) : CoordsEngine.angle(az);
    }

    /**
     * Builds a point from an easting field and a northing field, in that order.
     */
    private CoordsEngine.Pt pt(EditText e, EditText n) { return new CoordsEngine.Pt(num(e), num(n)); }

    private void coordsTab(LinearLayout p) {
        // Demo points fill P1 and P2 so Inverse works on first use.
        CoordsEngine.Pt d1 = CoordsEngine.demoP1(), d2 = CoordsEngine.demoP2();
        EditText e1 = field(p, "P1 E", String.valueOf(d1.e)), n1 = field(p, "P1 N", String.valueOf(d1.n));
        EditText e2 = field(p, "P2 E", String.valueOf(d2.e)), n2 = field(p, "P2 N", String.valueOf(d2.n));
        TextView out = result(p);
        button(p, "Inverse", out, () -> {
            // Distance and azimuth from P1 to P2, with the back azimuth derived from the forward
            // one.
            CoordsEngine.Inverse r = CoordsEngine.inverse(pt(e1, n1), pt(e2, n2));
            out.setText("dE " + fmt(r.dE) + "\ndN " + fmt(r.dN) + "\nDistance " + fmt(r.dist)
                    + "\nAzimuth " + bearing(r.azDeg) + "\nBack azimuth " + bearing(CoordsEngine.backAz(r.azDeg)));
            History.add(History.make("P1 → P2", fmt(r.dist) + " m, " + bearing(r.azDeg), now(), History.BEARING));
        });
        // This azimuth field is shared by Forward and Intersection.
        EditText az1 = field(p, "Azimuth at P1 (°)", ""), dist = field(p, "Distance", "");
        button(p, "Forward", out, () -> {
            // The new point lies the given distance along the azimuth from P1.
            CoordsEngine.Pt r = CoordsEngine.forward(pt(e1, n1), num(az1), num(dist));
            out.setText("Point " + point(r.e, r.n));
        });
        // Intersection uses a ray from P1 at the first azimuth and one from P2 at this one.
        EditText az2 = field(p, "Azimuth at P2 (°)", "");
        button(p, "Intersection", out, () -> {
            // A null result means the two rays never meet.
            CoordsEngine.Pt r = CoordsEngine.intersect(pt(e1, n1), num(az1), pt(e2, n2), num(az2));
            out.setText(r == null ? "Bearings are parallel" : "Intersection " + point(r.e, r.n));
        });
        EditText pe = field(p, "Point E", ""), pn = field(p, "Point N", "");
        button(p, "Offset", out, () -> {
            // Measures the point against the line P1 to P2; the returned point's e field carries
            // chainage and n carries the offset, positive to the right.
            CoordsEngine.Pt r = CoordsEngine.offset(pt(e1, n1), pt(e2, n2), pt(pe, pn));
            out.setText("Chainage " + fmt(r.e) + "\nOffset " + fmt(r.n) + " (+ right)");
        });
    }

    // ── UTM ─────────────────────────────────────────────────────────────────

    /** A signed latitude or longitude as an angle with its hemisphere letter. */
    private static String hemisphere(double deg, String positive, String negative) {
        // Prints the magnitude with the letter for its sign: -33.5 with "N" and "S" prints the
        // angle of 33.5 followed by "S".
        return CoordsEngine.angle(Math.abs(deg)) + " " + (deg < 0 ? negative : positive);
    }

    private void utmTab(LinearLayout p) {
        EditText lat = field(p, "Latitude (°)", ""), lon = field(p, "Longitude (°)", "");
        TextView out = result(p);
        button(p, "To UTM", out, () -> {
            // The zone is chosen from the longitude and then used both for projecting and for
            // reporting its central meridian.
            int zone = UTMEngine.zoneOf(num(lon));
            // en[0] is the easting and en[1] the northing.
            double[] en = UTMEngine.forward(num(lat), num(lon), zone);
            out.setText("Zone " + zone + " (central meridian " + fmt(UTMEngine.centralMeridian(zone)) + "°)\n"
                    + point(en[0], en[1]));
        });
        EditText e = field(p, "Easting", ""), n = field(p, "Northing", ""), zone = field(p, "Zone", "");
        button(p, "To latitude / longitude", out, () -> {
            // The zone is truncated to a whole number, so "33.7" is zone 33.
            int z = (int) num(zone);
            // ll[0] is latitude and ll[1] longitude, both signed degrees.
            double[] ll = UTMEngine.inverse(num(e), num(n), z);
            // The extra line appears only when the computed longitude falls outside the zone
            // given.
            out.setText("Latitude " + hemisphere(ll[0], "N", "S") + "\nLongitude " + hemisphere(ll[1], "E", "W")
                    + (UTMEngine.inZoneBand(ll[1], z) ? "" : "\nOutside the band of zone " + z));
        });
    }

    // ── Traverse ────────────────────────────────────────────────────────────

    private List<TraverseEngine.Leg> legs(EditText f) {
        // Each non-empty line of the field becomes one leg: "45, 100" is azimuth 45 and distance
        // 100.
        List<TraverseEngine.Leg> legs = new ArrayList<>();
        for (String l : lines(f)) {
            String[] v = l.split(",");
            // Exactly two items are accepted; "45, 100, 3" and "45" are both rejected with the
            // offending line.
            if (v.length != 2) throw new IllegalArgumentException("A leg is \"azimuth, distance\": " + l.trim());
            legs.add(new TraverseEngine.Leg(num(v[0], f), num(v[1], f)));
        }
        // An empty field is refused before any engine call.
        if (legs.isEmpty()) throw new IllegalArgumentException("Enter at least one leg");
        return legs;
    }

    /**
     * Each non-empty line is one number; the error message refers to angles because the traverse
     * angle field is its caller.
     */
    private double[] numberLines(EditText f) {
        List<String> ls = lines(f);
        double[] out = new double[ls.size()];
        for (int i = 0; i < out.length; i++) out[i] = num(ls.get(i), f);
        if (out.length == 0) throw new IllegalArgumentException("Enter at least one angle");
        return out;
    }

    /**
     * Stations are numbered from P1 in array order, one line each, formatted by point.
     */
    private void stations(StringBuilder s, double[] e, double[] n) {
        for (int i = 0; i < e.length; i++) s.append("\nP").append(i + 1).append("  ").append(point(e[i], n[i]));
    }

    private void traverseTab(LinearLayout p) {
        // The engine's demo legs fill the field, one "azimuth, distance" line each.
        StringBuilder demo = new StringBuilder();
        for (TraverseEngine.Leg l : TraverseEngine.demoLegs()) demo.append(l.azDeg).append(", ").append(l.dist).append('\n');
        EditText legField = textField(p, "Legs: azimuth, distance", demo.toString().trim(), true);
        EditText startE = field(p, "Start E", String.valueOf(TraverseEngine.demoStartE()));
        EditText startN = field(p, "Start N", String.valueOf(TraverseEngine.demoStartN()));
        // Index 0 is Bowditch, 1 Compass, 2 Transit; Closed and Link each map this index to a
        // rule.
        RadioGroup rule = choice(p, "Adjustment", new String[]{"Bowditch", "Compass", "Transit"}, 0);
        // The precision target is entered as N in 1 : N, so the default means 1 : 10000.
        EditText tolerance = field(p, "Tolerance 1 : N", "10000");
        // The end coordinates are read only by Link; Closed and Open leave them empty without
        // error.
        EditText endE = field(p, "End E (link)", ""), endN = field(p, "End N (link)", "");
        TextView out = result(p);
        TraverseSketchView sketch = new TraverseSketchView(this, null);
        LinearLayout kinds = row(p);
        // Closed traverse: compute, apply the chosen rule, report misclosure, precision against
        // the target, perimeter, area, adjusted corners and, for two of the rules, per-leg
        // corrections.
        button(kinds, "Closed", out, () -> {
            List<TraverseEngine.Leg> legs = legs(legField);
            double tol = num(tolerance);
            TraverseEngine.Result r = TraverseEngine.compute(legs, num(startE), num(startN));
            int ruleIndex = chosen(rule);
            // The chosen rule works on r itself, since no result is used: Bowditch through its own
            // method, Compass and Transit through applyRule.
            if (ruleIndex == 0) TraverseEngine.applyBowditch(r, legs);
            else TraverseEngine.applyRule(r, legs, ruleIndex == 1 ? TraverseEngine.COMPASS : TraverseEngine.TRANSIT);
            StringBuilder s = new StringBuilder();
            s.append("dE ").append(fmt(r.dE)).append("\ndN ").append(fmt(r.dN))
             .append("\nMisclosure ").append(fmt(r.misclosure))
             .append("\nPrecision ").append(TraverseEngine.precisionText(r))
             .append(TraverseEngine.meets(r, tol) ? " meets 1 : " : " fails 1 : ").append(SurveyUnits.fmt(tol, 0))
             .append("\nPerimeter ").append(fmt(r.perimeter)).append("\nArea ").append(fmt(r.area))
             .append("\nAdjusted corners:");
            stations(s, r.adjE, r.adjN);
            // Leg corrections are listed for Bowditch and Compass, not for Transit.
            if (ruleIndex != 2) {
                s.append("\nLeg corrections:");
                double[][] c = TraverseEngine.legCorrections(r, legs);
                for (int i = 0; i < c.length; i++)
                    s.append("\nLeg ").append(i + 1).append("  ΔE ").append(fmt(c[i][0])).append("  ΔN ").append(fmt(c[i][1]));
            }
            out.setText(s);
            // The sketch gets the unadjusted stations and the end point reached from the start
            // plus dE and dN.
            sketch.setData(r.e, r.n, r.e[0] + r.dE, r.n[0] + r.dN);
            History.add(History.make("Closed traverse", TraverseEngine.precisionText(r), now(), History.TRAVERSE));
        });
        // Link traverse between known start and end: Transit keeps TRANSIT, and both Bowditch and
        // Compass map to COMPASS; empty end fields make num throw.
        button(kinds, "Link", out, () -> {
            TraverseEngine.Result r = TraverseEngine.link(legs(legField), num(startE), num(startN), num(endE), num(endN),
                    chosen(rule) == 2 ? TraverseEngine.TRANSIT : TraverseEngine.COMPASS);
            StringBuilder s = new StringBuilder();
            s.append("Misclosure ").append(fmt(r.misclosure)).append("\nPrecision ").append(TraverseEngine.precisionText(r))
             .append("\nAdjusted stations:");
            stations(s, r.adjE, r.adjN);
            out.setText(s);
        });
        // Open traverse: stations are run out from the start with no adjustment.
        button(kinds, "Open", out, () -> {
            // pts[0] holds eastings and pts[1] northings, one per station.
            double[][] pts = TraverseEngine.openPoints(legs(legField), num(startE), num(startN));
            StringBuilder s = new StringBuilder("Stations:");
            stations(s, pts[0], pts[1]);
            out.setText(s);
            // The last station is passed as the sketch's end point.
            int last = pts[0].length - 1;
            sketch.setData(pts[0], pts[1], pts[0][last], pts[1][last]);
        });
        p.addView(sketch, new LinearLayout.LayoutParams(MATCH_PARENT, dp(240)));

        // Angle balancing works on its own fields and result view, apart from the coordinate
        // traverse above.
        EditText angles = textField(p, "Measured angles (°), one a line", "", true);
        EditText backsight = field(p, "Backsight azimuth (°)", "");
        CheckBox exterior = new CheckBox(this);
        exterior.setText("Exterior angles");
        p.addView(exterior);
        TextView angleOut = result(p);
        // Misclosure is taken from the raw angles; the balanced angles then carry azimuths forward
        // from the backsight.
        button(p, "Balance angles", angleOut, () -> {
            double[] measured = numberLines(angles);
            double bs = num(backsight);
            double mis = TraverseEngine.angularMisclosure(measured, exterior.isChecked());
            double[] balanced = TraverseEngine.balanceAngles(measured, exterior.isChecked());
            double[] az = TraverseEngine.azimuthsFromAngles(bs, balanced);
            // The sign is written separately because the angle formatter receives the absolute
            // value.
            StringBuilder s = new StringBuilder("Angular misclosure ")
                    .append(mis < 0 ? "-" : "+").append(CoordsEngine.angle(Math.abs(mis)));
            for (int i = 0; i < balanced.length; i++)
                s.append("\n").append(i + 1).append("  ").append(CoordsEngine.angle(balanced[i]))
                 .append("  az ").append(CoordsEngine.angle(az[i]));
            angleOut.setText(s);
        });
    }

    // ── Levels ──────────────────────────────────────────────────────────────

    private static final String[] MODES = {"Single", "Loop", "Differential"};
    /**
     * DESIGNS, DESIGN_NUMBERS and DESIGN_ORDER are parallel by method index: Plane, for one, takes
     * 11 numbers in the order its DESIGN_ORDER entry lists.
     */
    private static final String[] DESIGNS = {"Fixed", "Grade %", "Ratio", "Interpolate", "Plane"};
    private static final int[] DESIGN_NUMBERS = {1, 3, 3, 5, 11};
    private static final String[] DESIGN_ORDER = {"design RL", "RL₁, grade %, distance", "RL₁, run, rise",
            "RL₁, chainage₁, RL₂, chainage₂, chainage", "E₁, N₁, RL₁, E₂, N₂, RL₂, E₃, N₃, RL₃, E, N"};

    /**
     * Case and surrounding spaces are ignored, so " fs" is type 2; anything else throws with the
     * item.
     */
    private static int bookType(String s) {
        for (int t = 0; t < BOOK_TYPES.length; t++) if (BOOK_TYPES[t].equalsIgnoreCase(s.trim())) return t;
        throw new IllegalArgumentException("Reading type must be BS, IS or FS: " + s.trim());
    }

    /** The book's lines as {@code station, BS|IS|FS, reading[, upper, lower[, code[, inv]]]}. */
    private List<FieldLevels.Reading> readings(EditText f) {
        // Fields by position: 0 station, 1 type, 2 reading, 3 and 4 upper and lower stadia, 5
        // code, 6 the word "inv".
        List<FieldLevels.Reading> rows = new ArrayList<>();
        for (String l : lines(f)) {
            // A limit of -1 keeps empty items, so "A, FS, 1.2, , , TP" still has its code at
            // position 5.
            String[] v = l.split(",", -1);
            if (v.length < 3) throw new IllegalArgumentException("A reading is \"station, BS|IS|FS, reading\": " + l.trim());
            String code = v.length > 5 ? v[5].trim() : "";
            FieldLevels.Reading r = new FieldLevels.Reading(v[0].trim(), code, bookType(v[1]), num(v[2], f),
                    v.length > 6 && "inv".equalsIgnoreCase(v[6].trim()));
            // Stadia readings are set only when both are present; a line with one of them left
            // empty keeps none.
            if (v.length > 4 && !v[3].trim().isEmpty() && !v[4].trim().isEmpty()) {
                r.upper = num(v[3], f);
                r.lower = num(v[4], f);
            }
            rows.add(r);
        }
        return rows;
    }

    /**
     * Height unit codes passed to FieldLevels.fmtUnit: 0 for metres and any unknown value, 1 for
     * cm, 2 for mm.
     */
    private static int heightUnit() {
        switch (Settings.heightUnit()) {
            case "cm": return 1;
            case "mm": return 2;
            default: return 0;
        }
    }

    /**
     * Formats a value in metres in the chosen height unit.
     */
    private static String h(Double metres) { return FieldLevels.fmtUnit(metres, heightUnit()); }

    private void levelsTab(LinearLayout p) {
        // The demo book fills the field with three-item lines only: station, type label, reading.
        StringBuilder demo = new StringBuilder();
        for (LevelsEngine.Reading r : LevelsEngine.demoBook())
            demo.append(r.station).append(", ").append(BOOK_TYPES[r.type]).append(", ").append(r.value).append('\n');
        EditText bookField = textField(p, "Level book: station, BS|IS|FS, reading[, upper, lower[, code[, inv]]]", demo.toString().trim(), true);
        EditText bm = field(p, "Benchmark RL", "100.000");
        // Optional: an empty field becomes NaN through optNum and is passed to reduce as such.
        EditText closing = field(p, "Closing RL", "");
        // MODES must stay in the order of FieldLevels' mode numbers, since the checked index is
        // compared with MODE_SINGLE, MODE_LOOP and MODE_DIFFERENTIAL.
        RadioGroup mode = choice(p, "Mode", MODES, FieldLevels.MODE_SINGLE);
        EditText spike = field(p, "Spike (m)", "0.2");
        TextView out = result(p);
        button(p, "Reduce", out, () -> {
            List<FieldLevels.Reading> rows = readings(bookField);
            // Differential mode keeps only station, type and reading, runs LevelsEngine instead,
            // and clears book, so Adjust, Design, Share and CSV then refuse.
            if (chosen(mode) == FieldLevels.MODE_DIFFERENTIAL) {
                List<LevelsEngine.Reading> plain = new ArrayList<>();
                for (FieldLevels.Reading r : rows) plain.add(new LevelsEngine.Reading(r.station, r.type, r.value, ""));
                book = null;
                out.setText(differential(LevelsEngine.compute(plain, num(bm))));
                return;
            }
            // Loop mode is set by the mode choice; the allowance rate comes from the levels
            // tolerance saved in Settings.
            FieldLevels.Result res = FieldLevels.reduce(rows, num(bm), chosen(mode) == FieldLevels.MODE_LOOP,
                    optNum(closing), Settings.mmPerSqrtN());
            // Readings beyond the spike value are flagged in the result before it is stored.
            FieldLevels.flagOutliers(res, num(spike));
            // book changes only after reduce and flagOutliers succeed; if either throws, the
            // previous book stays.
            book = res;
            out.setText(reduced(res));
        });
        LinearLayout adjustRow = row(p);
        // Two buttons on one row: the first adjusts by distance, the second by number of setups.
        for (boolean byDistance : new boolean[]{true, false}) {
            button(adjustRow, byDistance ? "Adjust by distance" : "Adjust by setups", out, () -> {
                // With no book nothing is parsed; otherwise the readings and benchmark are read
                // again from the fields, and a false result also shows "Nothing to adjust".
                if (book == null || !FieldLevels.adjust(book, readings(bookField), num(bm), byDistance)) {
                    out.setText("Nothing to adjust");
                    return;
                }
                StringBuilder s = new StringBuilder("Adjusted RLs:");
                for (FieldLevels.Line l : book.lines)
                    if (l.adjRl != null) s.append('\n').append(l.station).append("  ").append(h(l.adjRl));
                out.setText(s);
            });
        }

        RadioGroup method = choice(p, "Design", DESIGNS, 0);
        EditText numbers = textField(p, "Design numbers: " + DESIGN_ORDER[0], "", false);
        // The numbers field's caption and hint follow the chosen method's expected order.
        method.setOnCheckedChangeListener((g, id) -> name(numbers, "Design numbers: " + DESIGN_ORDER[chosen(method)]));
        // An empty station applies the design to every row that has an RL.
        EditText station = textField(p, "Station (empty: every row)", "", false);
        EditText tolerance = field(p, "Tolerance (m)", "0.005");
        button(p, "Set design", out, () -> {
            out.setText(design(chosen(method), numbers, station.getText().toString().trim(), num(tolerance)));
        });
        LinearLayout share = row(p);
        // Share and CSV go through book(), so without a Single or Loop book its message appears in
        // the result; the mode label is read when Share is pressed.
        button(share, "Share", out, () -> send("text/plain", FieldLevels.toShareText(book(), MODES[chosen(mode)])));
        button(share, "CSV", out, () -> send("text/csv", FieldLevels.toCsv(book())));
    }

    /**
     * Used where a missing book must fail with a message instead of returning quietly.
     */
    private FieldLevels.Result book() {
        if (book == null) throw new IllegalArgumentException("Reduce a Single or Loop book first");
        return book;
    }

    private void send(String type, String text) {
        // A plain ACTION_SEND intent shown through the chooser so the user picks the receiving
        // app.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(type);
        send.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(send, "Share levels"));
    }

    /**
     * One line per reading with whichever optional values the reduction set, then totals and the
     * closing check.
     */
    private static String reduced(FieldLevels.Result res) {
        StringBuilder s = new StringBuilder();
        for (FieldLevels.Line l : res.lines) {
            s.append(l.station).append("  ").append(BOOK_TYPES[l.type]).append(' ').append(h(l.reading));
            if (l.hi != null) s.append("  HI ").append(h(l.hi));
            if (l.rl != null) s.append("  RL ").append(h(l.rl));
            if (l.stadiaDist != null) s.append("  dist ").append(fmt(l.stadiaDist));
            // A change point also prints its backsight and new height of instrument when the
            // backsight is present.
            if (l.cp && l.cpBs != null) s.append("  CP, BS ").append(h(l.cpBs)).append(" HI ").append(h(l.cpHi));
            if (l.outlier) s.append("  outlier");
            s.append('\n');
        }
        s.append("ΣBS ").append(h(res.sumBs)).append("  ΣFS ").append(h(res.sumFs))
         .append("\nSetups ").append(res.setups)
         .append("  Σ distance ").append(Double.isNaN(res.sumDist) ? "—" : fmt(res.sumDist));
        // The closing check is printed only when a misclosure was computed; verdict 0 is EXACT, 1
        // OK and any other value OVER.
        if (res.misclosure != null) {
            s.append("\nMisclosure ").append(h(res.misclosure)).append("  allowance ").append(h(res.allowance))
             .append("  ").append(res.verdict == 0 ? "EXACT" : res.verdict == 1 ? "OK" : "OVER");
        }
        return s.toString();
    }

    /**
     * Differential output: each row shows its readings and derived values, then the three
     * arithmetic checks and the residual.
     */
    private static String differential(LevelsEngine.Result r) {
        StringBuilder s = new StringBuilder();
        for (LevelsEngine.Line l : r.lines) {
            s.append(l.station);
            if (l.bs != null) s.append("  BS ").append(h(l.bs));
            if (l.is != null) s.append("  IS ").append(h(l.is));
            if (l.fs != null) s.append("  FS ").append(h(l.fs));
            if (l.hoc != null) s.append("  HOC ").append(h(l.hoc));
            // The sign picks the word and the size is printed without sign: -0.120 prints as fall
            // 0.120 in metres.
            if (l.riseFall != null) s.append(l.riseFall >= 0 ? "  rise " : "  fall ").append(h(Math.abs(l.riseFall)));
            if (l.rl != null) s.append("  RL ").append(h(l.rl));
            if (l.cp) s.append("  CP");
            s.append('\n');
        }
        s.append("ΣBS − ΣFS ").append(h(r.check1)).append("\nΣrise − Σfall ").append(h(r.check2))
         .append("\nLast − first RL ").append(Double.isNaN(r.check3) ? "—" : h(r.check3))
         .append("\nResidual ").append(h(r.residual));
        // Printed only when the engine reported a failing pair.
        if (!r.failingPair.isEmpty()) s.append("\nFailing: ").append(r.failingPair);
        return s.toString();
    }

    /** Sets the design RL and cut/fill on the chosen rows of the current book. */
    private String design(int method, EditText numbers, String station, double tolerance) {
        // Numbers are comma separated; "100, 2, 50" gives three values for Grade %; an empty field
        // fails as an invalid number before the count check.
        String[] items = numbers.getText().toString().split(",");
        double[] v = new double[items.length];
        for (int i = 0; i < v.length; i++) v[i] = num(items[i], numbers);
        // The count must equal DESIGN_NUMBERS for the method.
        if (v.length != DESIGN_NUMBERS[method])
            throw new IllegalArgumentException(DESIGNS[method] + " takes " + DESIGN_NUMBERS[method] + " numbers");
        double d;
        switch (method) {
            case 0: d = FieldLevels.designFixed(v[0]); break;
            case 1: d = FieldLevels.designGradePercent(v[0], v[1], v[2]); break;
            case 2: d = FieldLevels.designGradeRatio(v[0], v[1], v[2]); break;
            case 3: d = FieldLevels.designInterp(v[0], v[1], v[2], v[3], v[4]); break;
            default: d = FieldLevels.designPlane(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10]);
        }
        // A NaN design level returns a message and leaves the book untouched.
        if (Double.isNaN(d)) return "The design controls give no level";
        StringBuilder s = new StringBuilder("Design ").append(h(d));
        // The numbers are parsed before book() is checked, so a bad number is reported ahead of a
        // missing book.
        for (FieldLevels.Line l : book().lines) {
            // Rows without an RL are skipped, and with a station given only rows whose station
            // matches it exactly are changed.
            if (l.rl == null || !(station.isEmpty() || station.equals(l.station))) continue;
            l.design = d;
            // Design and cut/fill are written into the stored book lines, so they stay until the
            // next Reduce replaces the book.
            l.cutFill = d - l.rl;
            int state = FieldLevels.cutFillState(l.cutFill, tolerance);
            // State 2 prints AT LEVEL; otherwise FILL or CUT with the size of the difference.
            s.append('\n').append(l.station).append("  RL ").append(h(l.rl)).append("  ")
             .append(state == 2 ? "AT LEVEL" : (state == 1 ? "FILL " : "CUT ") + h(Math.abs(l.cutFill)));
        }
        return s.toString();
    }

    // ── Stakeout ────────────────────────────────────────────────────────────

    private void stakeoutTab(LinearLayout p) {
        // Station and backsight set up the instrument; the target is the point to set out.
        EditText se = field(p, "Station E", ""), sn = field(p, "Station N", "");
        EditText be = field(p, "Backsight E", ""), bn = field(p, "Backsight N", "");
        EditText te = field(p, "Target E", ""), tn = field(p, "Target N", "");
        EditText id = textField(p, "Target id", "", false);
        TextView out = result(p);
        // The dial shows the line, backsight and turn angles after Compute.
        StakeoutDialView dial = new StakeoutDialView(this, null);
        // Separate from the result view, it keeps the full list of checked points.
        TextView list = new TextView(this);
        list.setTextIsSelectable(true);
        // {line azimuth, backsight azimuth, turn, distance} from the fields.
        Supplier<double[]> lineOf = () -> {
            double lineAz = StakeoutEngine.azimuth(num(te) - num(se), num(tn) - num(sn));
            double bsAz = StakeoutEngine.azimuth(num(be) - num(se), num(bn) - num(sn));
            // The distance is the plane distance from station to target.
            return new double[]{lineAz, bsAz, StakeoutEngine.turnRight(lineAz, bsAz),
                    Math.hypot(num(te) - num(se), num(tn) - num(sn))};
        };
        button(p, "Compute", out, () -> {
            double[] s = lineOf.get();
            out.setText("Turn right " + StakeoutEngine.dms(s[2]) + "\nBearing " + StakeoutEngine.quadrant(s[0])
                    + "\nDistance " + fmt(s[3]));
            dial.setAngles(s[0], s[1], s[2]);
        });
        EditText along = field(p, "Along (m)", ""), left = field(p, "Left offset (m)", "");
        button(p, "Offset point", out, () -> {
            // Along runs from station toward target and left is the side offset; a null result
            // means station and target coincide.
            double[] r = StakeoutEngine.lineOffset(num(se), num(sn), num(te), num(tn), num(along), num(left));
            out.setText(r == null ? "Zero-length line" : "Offset point " + point(r[0], r[1]));
        });
        // The measured degrees, minutes and seconds are cast to whole numbers before conversion,
        // so "12.7" seconds counts as 12.
        EditText d = field(p, "Measured D", ""), m = field(p, "Measured M", ""), s = field(p, "Measured S", "");
        EditText measured = field(p, "Measured distance (m)", "");
        EditText angleTol = field(p, "Angle tolerance (″)", "10"), distTol = field(p, "Distance tolerance (m)", "0.010");
        button(p, "Check", out, () -> {
            double[] set = lineOf.get();
            StakeoutEngine.StakedPoint pt = new StakeoutEngine.StakedPoint();
            pt.id = id.getText().toString().trim();
            pt.e = num(te);
            pt.n = num(tn);
            pt.angle = StakeoutEngine.dmsToDeg((int) num(d), (int) num(m), (int) num(s));
            pt.dist = num(measured);
            pt.azimuth = set[0];
            pt.time = now();
            // The angle error is the measured angle minus the computed turn, passed through
            // TransformEngine.norm180 and multiplied by 3600 to give seconds: 0.01° is 36″.
            pt.dAngleSec = TransformEngine.norm180(pt.angle - set[2]) * 3600;
            // Positive means the measured distance is longer than the computed one.
            pt.dDistM = pt.dist - set[3];
            // Both errors are judged against the entered tolerances; verdict 0 is OK and anything
            // else Out.
            pt.status = StakeoutEngine.verdict(pt.dAngleSec, pt.dDistM, num(angleTol), num(distTol)) == 0 ? "OK" : "Out";
            // The point is kept even when Out, and the list below is rebuilt from every kept
            // point.
            staked.add(pt);
            out.setText(pt.status + ": angle " + SurveyUnits.fmt(pt.dAngleSec, 1) + "″, distance " + fmt(pt.dDistM) + " m");
            StringBuilder l = new StringBuilder("Staked points:");
            for (StakeoutEngine.StakedPoint k : staked)
                l.append('\n').append(k.time).append("  ").append(k.id).append("  ").append(point(k.e, k.n)).append("  ")
                 .append(k.status).append("  ").append(SurveyUnits.fmt(k.dAngleSec, 1)).append("″  ").append(fmt(k.dDistM)).append(" m");
            list.setText(l);
        });
        p.addView(dial, new LinearLayout.LayoutParams(MATCH_PARENT, dp(220)));
        p.addView(list);
    }

    // ── Transform ───────────────────────────────────────────────────────────

    private static String signedDms(double deg) { return (deg < 0 ? "-" : "") + TransformEngine.dms2(deg); }

    /** Scale and its terms need more places than lengths. */
    private static String fine(double v) { return SurveyUnits.fmt(v, Math.max(Settings.decimals(), 6)); }

    /**
     * Transform page: two control points known in local and grid coordinates solve a transform,
     * which then converts single points either way.
     */
    private void transformTab(LinearLayout p) {
        EditText[] c = new EditText[8];
        // The eight fields are two control pairs, each local E, local N, grid E, grid N.
        String[] hints = {"Local E 1", "Local N 1", "Grid E 1", "Grid N 1", "Local E 2", "Local N 2", "Grid E 2", "Grid N 2"};
        for (int i = 0; i < c.length; i++) c[i] = field(p, hints[i], "");
        TextView out = result(p);
        button(p, "Solve", out, () -> {
            double[] v = new double[8];
            for (int i = 0; i < v.length; i++) v[i] = num(c[i]);
            TransformEngine.Result r = TransformEngine.solve(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]);
            // Stored even when null, clearing any earlier solution.
            transform = r;
            if (r == null) { out.setText("Control baselines must be at least 1 mm"); return; }
            // A second estimate of scale and rotation, printed beside the solved values.
            double[] route = TransformEngine.fieldRoute(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]);
            StringBuilder s = new StringBuilder();
            s.append("k ").append(fine(r.k)).append("\nθ ").append(signedDms(r.theta))
             .append("\na ").append(fine(r.a)).append("\nb ").append(fine(r.b))
             .append("\ntE ").append(fmt(r.tE)).append("\ntN ").append(fmt(r.tN))
             .append("\nField route k ").append(fine(route[0])).append("  θ ").append(signedDms(route[1]));
            // Residuals for both control pairs: pair i uses values 4i to 4i+3, so the second pair
            // uses v[4] to v[7].
            for (int i = 0; i < 2; i++) {
                double[] res = TransformEngine.residual(r, v[4 * i], v[4 * i + 1], v[4 * i + 2], v[4 * i + 3]);
                // res[2] in metres is judged against the millimetre tolerance from Settings; 0
                // prints OK, 1 within, anything else OUT.
                int verdict = TransformEngine.verdict(res[2], Settings.residualTolMm());
                s.append("\nPair ").append(i + 1).append(" residual ").append(fmt(res[2])).append(" m ")
                 .append(verdict == 0 ? "OK" : verdict == 1 ? "within" : "OUT");
            }
            out.setText(s);
        });
        EditText pe = field(p, "Point E", ""), pn = field(p, "Point N", "");
        for (boolean toGrid : new boolean[]{true, false}) {
            button(p, toGrid ? "Local → grid" : "Grid → local", out, () -> {
                if (transform == null) { out.setText("Solve the transform first"); return; }
                // Both directions use the last solved transform; the point fields are read as
                // local or grid by direction.
                double[] r = toGrid ? TransformEngine.apply(transform, num(pe), num(pn))
                        : TransformEngine.applyInverse(transform, num(pe), num(pn));
                out.setText((toGrid ? "Grid " : "Local ") + point(r[0], r[1]));
            });
        }
    }

    // ── History ─────────────────────────────────────────────────────────────

    private void historyTab(LinearLayout p) {
        // Sets the field refreshHistory writes to.
        historyList = result(p);
        button(p, "Clear today", historyList, () -> {
            // Clears the entries stored under the day label "Today", then reprints the list.
            History.clearDay("Today");
            refreshHistory();
        });
    }

    /**
     * A day heading is printed whenever an entry's day differs from the one before, so entries of
     * one day share a heading only when they come in a row.
     */
    private void refreshHistory() {
        StringBuilder s = new StringBuilder();
        String day = null;
        for (History.Entry e : History.items()) {
            // Every heading but the first is preceded by a blank line.
            if (!e.day.equals(day)) s.append(day == null ? "" : "\n").append(day = e.day).append('\n');
            s.append(e.kind).append("  ").append(e.title).append("  ").append(e.meta).append("  ").append(e.time).append('\n');
        }
        // The trim drops the trailing newline; with no entries a placeholder is shown.
        historyList.setText(s.length() == 0 ? "No history yet" : s.toString().trim());
    }

    // ── Settings ────────────────────────────────────────────────────────────

    /** A choice saved with its setter as soon as it is tapped. */
    private void setting(LinearLayout p, String title, String[] values, String current, Consumer<String> save) {
        // If the saved value is not among the options, the first option is checked.
        int at = 0;
        for (int i = 0; i < values.length; i++) if (values[i].equals(current)) at = i;
        RadioGroup g = choice(p, title, values, at);
        // The listener is attached after the starting choice is checked, so building the page
        // saves nothing; every later change saves at once.
        g.setOnCheckedChangeListener((grp, id) -> save.accept(values[chosen(grp)]));
    }

    private void settingsTab(LinearLayout p) {
        // The theme is applied only in onCreate, so the activity is recreated, rebuilding every
        // page.
        setting(p, "Theme", new String[]{"dark", "light"}, Settings.theme(), v -> {
            Settings.setTheme(v);
            recreate();
        });
        setting(p, "Angle unit", new String[]{"DEG", "GON", "RAD"}, Settings.angleUnit(), Settings::setAngleUnit);
        // Choices are text, so the chosen decimals are parsed back to a number before saving.
        setting(p, "Decimals", new String[]{"0", "1", "2", "3", "4", "5", "6"}, String.valueOf(Settings.decimals()),
                v -> Settings.setDecimals(Integer.parseInt(v)));
        setting(p, "Area units", new String[]{"fqs", "feddan", "qirat", "ha"}, Settings.areaUnits(), Settings::setAreaUnits);
        setting(p, "Height unit", new String[]{"m", "cm", "mm"}, Settings.heightUnit(), Settings::setHeightUnit);
        setting(p, "Coordinate order", new String[]{"EN", "NE"}, Settings.coordOrder(), Settings::setCoordOrder);
        setting(p, "Bearing", new String[]{"azimuth", "quadrant"}, Settings.bearing(), Settings::setBearing);
        setting(p, "Haptics", new String[]{"on", "off"}, Settings.haptics() ? "on" : "off",
                v -> Settings.setHaptics("on".equals(v)));
        // Shown with one decimal; the value is saved only when the button below is pressed.
        EditText tolerance = field(p, "Levels tolerance (mm/√K)", SurveyUnits.fmt(Settings.mmPerSqrtN(), 1));
        TextView out = result(p);
        button(p, "Save tolerance", out, () -> {
            // An invalid number leaves the saved tolerance as it was and shows the field's error.
            Settings.setMmPerSqrtN(num(tolerance));
            out.setText("Levels tolerance " + SurveyUnits.fmt(Settings.mmPerSqrtN(), 1) + " mm/√K");
        });
        if (Flavor.UPDATER) {
            // This button exists only when Flavor.UPDATER is true, matching the launch check in
            // onCreate.
            button(p, "App updates", out, () -> startActivity(new Intent(this, UpdateActivity.class)));
        }
    }
}
