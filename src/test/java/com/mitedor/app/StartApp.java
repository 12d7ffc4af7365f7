/*
 * Walks the splash into MainActivity the way a device would: it advances the main looper past the
 * splash delay, then builds MainActivity from the Intent the splash started. The NATIVE graphics
 * mode and the fixed screen qualifier let decor views draw into real bitmaps at a known size.
 */
package com.mitedor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric, the Android host here: the splash, then the survey tools
 * screen it advances to. Writes both as PNGs to target/screens/ and prints the tabs shown.
 * Run with {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class StartApp {

    @Test public void start() throws Exception {
        // Clears settings and history left by earlier tests in the same JVM.
        Ui.reset();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().visible().get();
        // After 1000 ms the splash is still showing.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        screenshot(splash, "splash.png");
        // Another 2600 ms brings the total to 3600 ms, by which point the splash has started
        // MainActivity.
        ShadowLooper.idleMainLooper(2600, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Building from the started Intent passes on anything the splash put in it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        screenshot(main, "main.png");
        // Child 0 of the content view is MainActivity's root layout, and its first child is the
        // tab row; Ui skips this row by starting from child 1.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0))
                .getChildAt(0);
        StringBuilder names = new StringBuilder("Tabs:");
        for (View tab : Ui.views(tabs, new java.util.ArrayList<>()))
            if (tab instanceof android.widget.Button) names.append(' ').append(((android.widget.Button) tab).getText());
        System.out.println(names);
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view's laid-out width and height, so the activity must already be
        // set up and visible.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screens/" + name);
    }
}
