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

    /** The shown field whose hint, or else the view whose text (buttons, choices), is {@code label}. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(Activity a, String label) {
        List<View> all = views(a.getWindow().getDecorView(), new ArrayList<>());
        for (View v : all)
            if (v instanceof EditText && label.equals(String.valueOf(((EditText) v).getHint()))) return (T) v;
        for (View v : all)
            if (v instanceof TextView && !(v instanceof EditText) && label.contentEquals(((TextView) v).getText())) return (T) v;
        throw new AssertionError("No view " + label);
    }

    static void type(Activity a, String hint, String text) { ((EditText) find(a, hint)).setText(text); }

    static void tap(Activity a, String label) { find(a, label).performClick(); }

    /** The text of the tab's n-th result. */
    static String result(Activity a, int n) {
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<>()))
            if (!(v instanceof EditText) && v instanceof TextView && ((TextView) v).isTextSelectable() && n-- == 0)
                return ((TextView) v).getText().toString();
        throw new AssertionError("No result " + n);
    }

    static String tapFor(Activity a, String label) {
        tap(a, label);
        return result(a, 0);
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
