/*
 * Drives the app shell under Robolectric: the splash timer and its tap shortcut, the remembered
 * tab, saved settings and theme, and the calculation history. Every test starts from reset
 * statics, either through the @Before hook or through Ui.open, which also chooses the tab
 * MainActivity shows first.
 */
package com.mitedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Before public void fresh() throws Exception { Ui.reset(); }

    @Test public void splashAdvancesOnceOnItsTimer() {
        // create() alone is enough here, because the splash timer is already pending after
        // onCreate.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertNull(shadowOf(splash).getNextStartedActivity());
        // 3600 ms of main-looper time is enough for the splash delay to fire once.
        ShadowLooper.idleMainLooper(3600, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Idling for the same time again must start nothing, which proves the timer fires only
        // once.
        ShadowLooper.idleMainLooper(3600, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test public void tapSkipsTheWaitAndTheTimerStartsNothingMore() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // After a tap, idling well past the splash delay must start nothing more, so the pending
        // timer may not open a second MainActivity.
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test public void lastTabComesBackAfterARestart() throws Exception {
        MainActivity main = Ui.open(0);
        // Tapping the tab stores its index, 5, in Settings.
        Ui.tab(main, "Levels");
        assertEquals(5, Settings.lastTab());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh MainActivity must reopen on Levels; Ui.find throws an AssertionError if that
        // tab's "Benchmark RL" control is not shown.
        Ui.find(again, "Benchmark RL");
    }

    @Test public void settingChoiceIsSavedAndRead() throws Exception {
        MainActivity main = Ui.open(10);
        Ui.tap(main, "GON");
        assertEquals("GON", Settings.angleUnit());
        // 90° is a quarter circle, which is 100 gon on a 400-gon circle.
        assertEquals("100.000 gon", CoordsEngine.angle(90));
        Ui.type(main, "Levels tolerance (mm/√K)", "8");
        Ui.tap(main, "Save tolerance");
        assertEquals(8.0, Settings.mmPerSqrtN(), 1e-9);
        Ui.type(main, "Levels tolerance (mm/√K)", "eight");
        // Non-numeric input is refused with a message that names the field's hint.
        assertEquals("Invalid number: Levels tolerance (mm/√K)", Ui.tapFor(main, "Save tolerance"));
    }

    @Test public void themeChoiceRecreatesTheScreenLight() throws Exception {
        MainActivity main = Ui.open(10);
        Ui.tap(main, "light");
        assertEquals("light", Settings.theme());
        // The theme is applied only when an activity is built, so a new one is needed to see it.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.style.Theme_Survey_Light, (int) shadowOf(again).callGetThemeResId());
    }

    @Test public void historyListsNewestFirstAndClearTodayEmptiesIt() throws Exception {
        MainActivity main = Ui.open(0);
        for (String expr : new String[]{"1+1", "2*3"}) {
            Ui.type(main, "Expression", expr);
            Ui.tap(main, "=");
        }
        Ui.tab(main, "History");
        String list = Ui.result(main, 0);
        // Entries are listed newest first under a "Today" heading, each as "Calc", the expression
        // and its value, two spaces apart, with more text after.
        assertTrue(list, list.startsWith("Today\nCalc  2*3  6  ") && list.contains("\nCalc  1+1  2  "));
        assertEquals("No history yet", Ui.tapFor(main, "Clear today"));
        assertTrue(History.items().isEmpty());
    }
}
