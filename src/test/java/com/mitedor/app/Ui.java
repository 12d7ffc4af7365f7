package com.mitedor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: drives the app's views by their hints and labels, as a person reads them. */
final class Ui {
    private Ui() {}

    /** Settings and History are process-wide statics: each test starts from a fresh store. */
    static void reset() throws Exception {
        Field prefs = Settings.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        History.items().clear();
    }

    /** MainActivity opened on tab {@code tab}. */
    static MainActivity open(int tab) throws Exception {
        reset();
        Settings.init(RuntimeEnvironment.getApplication());
        Settings.setLastTab(tab);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static List<View> views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** MainActivity's tab row is left out, so a tab's own controls are found before a tab of the same name. */
    private static List<View> shown(Activity a) {
        View root = a.getWindow().getDecorView();
        if (a instanceof MainActivity)
            root = ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        return views(root, new ArrayList<>());
    }

    /** The n-th shown field whose hint, or else control whose text (buttons, choices), is {@code label}. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(Activity a, String label, int n) {
        List<View> all = shown(a);
        for (View v : all)
            if (v instanceof EditText && label.equals(String.valueOf(((EditText) v).getHint())) && n-- == 0) return (T) v;
        for (View v : all)
            if (v instanceof TextView && v.isClickable() && !(v instanceof EditText) && label.contentEquals(((TextView) v).getText()) && n-- == 0)
                return (T) v;
        throw new AssertionError("No view " + label);
    }

    static <T extends View> T find(Activity a, String label) { return find(a, label, 0); }

    static void type(Activity a, String hint, String text) { ((EditText) find(a, hint)).setText(text); }

    static void tap(Activity a, String label) { find(a, label).performClick(); }

    /** Taps MainActivity's tab {@code name}. */
    static void tab(Activity a, String name) {
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<>()))
            if (v instanceof TextView && name.contentEquals(((TextView) v).getText())) { v.performClick(); return; }
    }

    /** The text of the tab's n-th result. */
    static String result(Activity a, int n) {
        for (View v : shown(a))
            if (!(v instanceof EditText) && v instanceof TextView && ((TextView) v).isTextSelectable() && n-- == 0)
                return ((TextView) v).getText().toString();
        throw new AssertionError("No result " + n);
    }

    static String tapFor(Activity a, String label) {
        tap(a, label);
        return result(a, 0);
    }

    /** A private field of the shown custom view of class {@code type}: what it was handed to draw. */
    static Object drawn(Activity a, Class<? extends View> type, String field) throws Exception {
        for (View v : shown(a))
            if (type.isInstance(v)) {
                Field f = type.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(v);
            }
        throw new AssertionError("No " + type.getSimpleName());
    }

    /** Runs the main looper until {@code done} holds, for work that background threads post back. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("Timed out");
    }
}
