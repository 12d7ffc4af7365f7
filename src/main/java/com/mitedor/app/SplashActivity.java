/*
 * Builds a launch screen in code on a fixed dark background. It has a top Arabic line with its
 * translation, a centred image and title, and a bottom quotation picked from WISDOM by the current
 * second. onCreate fades the layout in, starts an endless colour sweep over the title and
 * schedules next after 3.6 s; a tap calls next sooner. The gone flag makes MainActivity start only
 * once. onDestroy cancels the animator and the pending callback.
 */
package com.mitedor.app;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Splash: cube image + animated colour title, rotating wisdom, 3.6s auto-advance, tap to skip. */
public class SplashActivity extends Activity {

    // Picked by the current second (Arabic · English · source) so wisdom varies across openings.
    private static final String[][] WISDOM = {
        {"\u0648\u064e\u0642\u064f\u0644 \u0631\u0651\u064e\u0628\u0651\u0650 \u0632\u0650\u062f\u0652\u0646\u0650\u064a \u0639\u0650\u0644\u0652\u0645\u064b\u0627", "My Lord, increase me in knowledge.", "Qur'an 20:114"},
        {"\u0625\u0650\u0646\u0651\u064e \u0645\u064e\u0639\u064e \u0627\u0644\u0652\u0639\u064f\u0633\u0652\u0631\u0650 \u064a\u064f\u0633\u0652\u0631\u064b\u0627", "Indeed, with hardship comes ease.", "Qur'an 94:6"},
        {"\u0625\u0650\u0646\u0651\u064e\u0645\u064e\u0627 \u0627\u0644\u0652\u0623\u064e\u0639\u0652\u0645\u064e\u0627\u0644\u064f \u0628\u0650\u0627\u0644\u0646\u0651\u0650\u064a\u0651\u064e\u0627\u062a\u0650", "Actions are judged by intentions.", "Hadith, Bukhari and Muslim"},
        {"\u0627\u0644\u062f\u0651\u0650\u064a\u0646\u064f \u0627\u0644\u0646\u0651\u064e\u0635\u0650\u064a\u062d\u064e\u0629\u064f", "Religion is sincere advice.", "Hadith, Muslim"},
        {"\u0645\u064e\u0646\u0652 \u0644\u064e\u0627 \u064a\u064e\u0634\u0652\u0643\u064f\u0631\u0650 \u0627\u0644\u0646\u0651\u064e\u0627\u0633\u064e \u0644\u064e\u0627 \u064a\u064e\u0634\u0652\u0643\u064f\u0631\u0650 \u0627\u0644\u0644\u0651\u064e\u0647\u064e", "Whoever does not thank people has not thanked God.", "Hadith, Abu Dawud and Tirmidhi"},
    };
    // Soft tints for the verse + translation. The source line stays fixed grey.
    private static final int[] SOFT = {
        0xFFC7F26B, 0xFF9FD8FF, 0xFFFFD98A, 0xFFFFB3C7, 0xFF9FF0C9, 0xFFCDBBFF };

    /**
     * Created while the activity is constructed on the main thread, so it posts next to the main
     * looper.
     */
    private final Handler handler = new Handler();
    /**
     * Set by the first call to next. Both the tap listener and the delayed post call next, and
     * this flag turns the second call into a no-op.
     */
    private boolean gone;
    /**
     * Adds 0.5 before truncating to round to the nearest pixel. At density 2.625, dp(20) gives
     * 52.5 + 0.5, which truncates to 53.
     */
    private int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density+0.5f); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Makes the Settings getters usable in this process from here on.
        Settings.init(this);
        // Splash always uses fixed dark bars.
        getWindow().setStatusBarColor(0xFF0E1310);
        getWindow().setNavigationBarColor(0xFF0E1310);

        Typeface sans    = ResourcesCompat.getFont(this, R.font.jannah_sans_arabic);
        Typeface verse   = ResourcesCompat.getFont(this, R.font.aref_ruqaa_bold);      // round Ruqaa verse
        Typeface arPlain = ResourcesCompat.getFont(this, R.font.amoshref_thulth);      // basmala + English
        Typeface striking= ResourcesCompat.getFont(this, R.font.marcellus);            // app title

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0E1310);   // splash is always dark (never themed)

        // basmala (top): Thulth basmala with a low-alpha English translation beneath.
        LinearLayout bs = new LinearLayout(this);
        bs.setOrientation(LinearLayout.VERTICAL); bs.setGravity(Gravity.CENTER_HORIZONTAL);
        bs.setPadding(dp(20), dp(28), dp(20), 0);
        TextView bsAr = new TextView(this);
        bsAr.setText("\u0628\u0650\u0633\u0652\u0645\u0650 \u0627\u0644\u0644\u0651\u064e\u0647\u0650 \u0627\u0644\u0631\u0651\u064e\u062d\u0652\u0645\u064e\u0670\u0646\u0650 \u0627\u0644\u0631\u0651\u064e\u062d\u0650\u064a\u0645\u0650");
        bsAr.setTextSize(38); bsAr.setTypeface(arPlain);
        bsAr.setTextColor(0xFFC7F26B); bsAr.setGravity(Gravity.CENTER);
        bsAr.setTextDirection(View.TEXT_DIRECTION_RTL); bs.addView(bsAr);
        TextView bsEn = new TextView(this);      // English basmala (low-alpha)
        bsEn.setText("In the name of Allah, the Most Gracious, the Most Merciful");
        bsEn.setTextSize(15); bsEn.setTypeface(arPlain);
        bsEn.setTextColor(0xFFEDF2E6); bsEn.setAlpha(0.8f); bsEn.setGravity(Gravity.CENTER);
        bsEn.setPadding(0, dp(8), 0, 0); bs.addView(bsEn);
        // Full width, natural height, pinned to the top.
        root.addView(bs, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));

        // Cube image, then the animated title beneath it, centered.
        LinearLayout mid = new LinearLayout(this);
        mid.setOrientation(LinearLayout.VERTICAL); mid.setGravity(Gravity.CENTER);
        ImageView cube = new ImageView(this);
        cube.setImageResource(R.drawable.splash_cube_soft);
        cube.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mid.addView(cube, new LinearLayout.LayoutParams(dp(300), dp(200)));   // fixed size above the title
        TextView title = new TextView(this);
        title.setText("Jannah Survey Assist"); title.setTextSize(25); title.setTypeface(striking);
        title.setLetterSpacing(0.06f); title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(20), 0, 0);   // spacing below the cube
        mid.addView(title);
        // The three blocks share one FrameLayout and are placed by gravity alone, so on a short
        // screen they overlap instead of pushing each other apart.
        root.addView(mid, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));

        // wisdom: three pieces; verse and translation take offset tints from SOFT,
        // the source is a fixed grey. The whole wisdom set rotates by second.
        int wi = (int)((System.currentTimeMillis()/1000) % WISDOM.length);
        String[] pw = WISDOM[wi];
        // The two tint indices always differ by 2 modulo 6, so the verse and its translation never
        // share a colour.
        int cArabic = SOFT[(wi+1) % SOFT.length];     // each piece has its own colour seed,
        int cEnglish = SOFT[(wi+3) % SOFT.length];     // offset so the pair contrasts

        LinearLayout wis = new LinearLayout(this);
        wis.setOrientation(LinearLayout.VERTICAL); wis.setGravity(Gravity.CENTER_HORIZONTAL);
        wis.setPadding(dp(24), 0, dp(24), dp(16));
        TextView wAr = new TextView(this);       // Arabic verse (round Ruqaa)
        wAr.setText(pw[0]); wAr.setTextSize(22); wAr.setTypeface(verse);
        wAr.setTextColor(cArabic); wAr.setGravity(Gravity.CENTER);
        wAr.setTextDirection(View.TEXT_DIRECTION_RTL);
        TextView wEn = new TextView(this);       // English translation (sans)
        wEn.setText(pw[1]); wEn.setTextSize(14); wEn.setTypeface(sans);
        wEn.setTextColor(cEnglish);
        wEn.setGravity(Gravity.CENTER); wEn.setPadding(0, dp(6), 0, 0);
        TextView wSrc = new TextView(this);
        wSrc.setText(pw[2]); wSrc.setTextSize(10); wSrc.setTypeface(sans);
        wSrc.setTextColor(0xFF8CA091);     // fixed grey for the source line
        wSrc.setGravity(Gravity.CENTER); wSrc.setPadding(0, dp(4), 0, 0);
        wis.addView(wAr); wis.addView(wEn); wis.addView(wSrc);
        root.addView(wis, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        setContentView(root);
        // Alpha is set to 0 first so the first frame is invisible instead of flashing at full
        // opacity.
        root.setAlpha(0f); root.animate().alpha(1f).setDuration(350).start();
        root.setOnClickListener(v -> next());

        // === color-changing title: animate a colour sweep across the title string ===
        final String word = "Jannah Survey Assist";
        final int[] colors = {0xFFC7F26B, 0xFF8FE3A8, 0xFFE6F29A, 0xFFEDF2E6, 0xFFFFD98A, 0xFF9FD8FF};
        // The value runs from 0 to the number of colours, one unit per colour. At 700 ms per unit,
        // one cycle takes 4.2 s and repeats without end.
        ValueAnimator a = ValueAnimator.ofFloat(0f, colors.length);
        long period = 700L * colors.length;     // full sweep
        a.setDuration(period);
        a.setInterpolator(new LinearInterpolator());
        a.setRepeatCount(ValueAnimator.INFINITE);
        ArgbEvaluator ev = new ArgbEvaluator();
        // Kept in a field so onDestroy can cancel it. Otherwise the endless animator would keep
        // rewriting the title.
        anim = a;
        a.addUpdateListener(animation -> {
            float t = (Float) animation.getAnimatedValue();
            SpannableString ss = new SpannableString(word);
            for (int i = 0; i < word.length(); i++) {
                // An offset of 0.25 per character puts four characters in each colour step, so the
                // colours travel along the title. Example: at t 5.6, character 2 gets ci 0.1, a
                // 10% blend from colors[0] toward colors[1]. Character 0 gets ci 5.6, a blend from
                // colors[5] back toward colors[0].
                float ci = (t + i * 0.25f) % colors.length;     // per-char colour offset
                int idx = (int)ci, nx = (idx+1) % colors.length;
                int c = (Integer) ev.evaluate(ci - idx, colors[idx], colors[nx]);
                ss.setSpan(new ForegroundColorSpan(c), i, i+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            title.setText(ss);
        });
        a.start();
        handler.postDelayed(this::next, 3600);
    }

    private void next() {
        if (gone) return; gone = true;
        startActivity(new Intent(this, MainActivity.class));
        // Called right after startActivity so the fade replaces the default transition. finish
        // then removes the splash from the back stack.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
    @Override protected void onDestroy() {
        // Stops the endless animator and drops any pending next, so neither acts on a destroyed
        // activity.
        if (anim != null) anim.cancel(); handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    /**
     * Assigned in onCreate before the animator starts. onDestroy checks it for null before
     * cancelling.
     */
    private ValueAnimator anim;
}
