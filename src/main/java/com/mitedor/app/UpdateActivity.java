/*
 * Runs a code-built screen for configuring an HTTPS update-info URL and for checking, downloading
 * and installing newer builds of the app. The URL and a last-auto-check time are kept in the
 * "updates" shared preferences. check() fetches the info on a worker thread (fetch → connect →
 * Release.parse) and keeps the release in available only if its version code is higher than the
 * installed one. The Download button confirms, then download() streams the APK to the cache while
 * hashing it, runs verify(), stores the file in pending and calls install(). install() may first
 * detour through Android's unknown-sources setting, resuming in onActivityResult. busy and setBusy
 * gate the controls while a thread runs, and fail() reports errors on the UI thread.
 */
package com.mitedor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends Activity {
    private EditText source;
    private Button check;
    private Button download;
    private TextView status;
    /**
     * The release offered by the last successful check. It is null when there is nothing newer or
     * after the source changes, and null keeps the Download button disabled.
     */
    private Release available;
    /**
     * The downloaded file that passed checksum and verify(); install() only proceeds while this
     * points to an existing file.
     */
    private File pending;
    /**
     * True while a worker thread is active; the click handlers return early while it is set.
     */
    private boolean busy;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // The orientation ignores the sensor, so turning the device does not rotate the screen.
        // Fields such as available and busy are not saved in the Bundle.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels; for example, at density 2.0 the padding is 40 px.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);
        setContentView(scroll);

        TextView title = new TextView(this);
        title.setText("App updates");
        title.setTextSize(24);
        root.addView(title);

        // If the package lookup fails, the version label is left empty rather than failing the
        // screen.
        String installed = "";
        try {
            PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
            installed = p.versionName + " (build " + code(p) + ")";
        } catch (Exception ignored) {
        }
        TextView about = new TextView(this);
        about.setText("Installed: " + installed + "\n\nSave the HTTPS update-info URL supplied "
                + "by the app publisher. Once configured, the app checks on launch, at most once "
                + "a day. You approve every download and Android confirms every install. Existing "
                + "results are kept during compatible updates.\n");
        root.addView(about);

        source = new EditText(this);
        source.setSingleLine(true);
        source.setHint("HTTPS update-info URL");
        source.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        source.setText(prefs(this).getString("source", ""));
        root.addView(source);

        Button save = new Button(this);
        save.setText("Save source");
        root.addView(save);
        // download and status are assigned later in onCreate; this listener only runs after
        // onCreate finishes, so they are set by then.
        save.setOnClickListener(v -> {
            if (busy) return;
            String s = source.getText().toString().trim();
            try {
                // An empty value is accepted and clears the configuration; any other value must
                // pass requireHttps.
                if (!s.isEmpty()) requireHttps(s);
                // Removing lastAuto makes checkOnLaunch treat the stored time as 0, so the next
                // launch checks the new source immediately.
                prefs(this).edit().putString("source", s).remove("lastAuto").apply();
                // A release found through the previous source no longer applies.
                available = null;
                download.setEnabled(false);
                status.setText(s.isEmpty()
                        ? "Updates are not configured. Your offline tools still work."
                        : "Source saved. Tap Check for updates.");
            } catch (Exception e) {
                // Shows the message from requireHttps's exception, or from the URI parser for
                // malformed text.
                status.setText(e.getMessage());
            }
        });

        check = new Button(this);
        check.setText("Check for updates");
        root.addView(check);
        check.setOnClickListener(v -> check());

        download = new Button(this);
        download.setText("Download and install update");
        download.setEnabled(false);
        root.addView(download);
        download.setOnClickListener(v -> {
            // Downloading starts only from the dialog's positive button.
            if (available == null || busy) return;
            (new AlertDialog.Builder(this))
                    .setTitle("Download " + available.name + "?")
                    .setMessage("This uses your internet connection. The APK must match the advertised "
                            + "checksum and this app's signing certificate. Android will ask you to "
                            + "confirm installation.")
                    .setPositiveButton("Download", (d, w) -> download())
                    .setNegativeButton("Cancel", null)
                    .show();
        });

        status = new TextView(this);
        status.setTextIsSelectable(true);
        status.setPadding(0, pad, 0, pad);
        root.addView(status);
        status.setText(prefs(this).getString("source", "").isEmpty()
                ? "Updates are not configured yet. Ask the publisher for the HTTPS update-info URL."
                : "Ready to check. No update has been downloaded.");

        Button back = new Button(this);
        back.setText("Back to survey tools");
        root.addView(back);
        back.setOnClickListener(v -> finish());
    }

    private void setBusy(boolean value) {
        // Download stays enabled only when idle and a newer release is known.
        busy = value;
        check.setEnabled(!value);
        source.setEnabled(!value);
        download.setEnabled(!value && available != null);
    }

    private void check() {
        // The URL is read from the text field rather than from preferences, so an unsaved edit is
        // checked as typed. An empty field fails requireHttps because it has no scheme.
        String address = source.getText().toString().trim();
        try {
            requireHttps(address);
        } catch (Exception e) {
            status.setText(e.getMessage());
            return;
        }
        // Cleared before the thread starts, so a stale release cannot be downloaded while the
        // check runs.
        available = null;
        setBusy(true);
        status.setText("Checking for updates...");
        new Thread(() -> {
            try {
                Release release = fetch(address);
                long installed = code(getPackageManager().getPackageInfo(getPackageName(), 0));
                runOnUiThread(() -> {
                    // The activity may have closed while the network call ran; touching its views
                    // then is skipped.
                    if (isFinishing() || isDestroyed()) return;
                    // Only a strictly higher version code counts; an equal build is reported as
                    // current.
                    available = release.code > installed ? release : null;
                    setBusy(false);
                    status.setText(available == null
                            ? "You have the latest version offered by this source."
                            : "Available: " + release.name + " (build " + release.code + ")\n\n"
                            + release.notes + "\n\nAPK: " + release.url);
                });
            } catch (Exception e) {
                fail("Could not check for updates. ", e);
            }
        }, "survey-update-fetch").start();
    }

    private void download() {
        // Copied into a local variable so the thread keeps working on this release even if
        // available changes later.
        Release release = available;
        if (release == null) return;
        setBusy(true);
        status.setText("Downloading update...");
        new Thread(() -> {
            File file;
            try {
                File dir = new File(getCacheDir(), "updates");
                // The cache subfolder is created on demand. createTempFile gives each download a
                // unique name.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Could not create the update folder.");
                }
                // Runs in its own try so that file is definitely assigned before the next block,
                // whose catch deletes it.
                file = File.createTempFile("update-", ".apk", dir);
            } catch (Exception e) {
                fail("Update stopped. ", e);
                return;
            }
            try {
                HttpURLConnection connection = connect(release.url);
                MessageDigest hash = MessageDigest.getInstance("SHA-256");
                try {
                    long total = 0;
                    long lastUpdate = 0;
                    try (InputStream input = connection.getInputStream();
                         OutputStream output = new FileOutputStream(file)) {
                        byte[] buffer = new byte[32 * 1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            total += read;
                            // The limit is tested before writing, so the file on disk never
                            // exceeds MAX_APK_BYTES. The first chunk that pushes total past
                            // 104,857,600 bytes aborts the download.
                            if (total > MAX_APK_BYTES) {
                                throw new IOException("The APK exceeds the 100 MB limit.");
                            }
                            output.write(buffer, 0, read);
                            hash.update(buffer, 0, read);
                            // A final copy for the lambda, since total keeps changing.
                            final long shown = total;
                            long now = System.currentTimeMillis();
                            // Progress is posted at most about once every 700 ms, so the UI thread
                            // is not flooded with one update per 32 KB buffer.
                            if (now - lastUpdate > 700) {
                                lastUpdate = now;
                                runOnUiThread(() -> status.setText("Downloaded "
                                        + (shown / 1024) + " KB..."));
                            }
                        }
                    }
                } finally {
                    connection.disconnect();
                }
                // hex() produces lowercase text, and parse lowercases sha, so hashes match
                // whatever case the server used.
                if (!hex(hash.digest()).equals(release.sha)) {
                    throw new IOException("Checksum mismatch. Nothing was installed.");
                }
                // Checks the package name, version and signing certificates; any failure throws
                // into the catch, which deletes the file.
                verify(file, release);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // pending is set on the UI thread, the same thread where install() and
                    // onActivityResult read it.
                    pending = file;
                    setBusy(false);
                    status.setText("Download verified. Ready for Android's installation confirmation.");
                    install();
                });
            } catch (Exception e) {
                file.delete();
                fail("Update stopped. ", e);
            }
        }, "survey-update-download").start();
    }

    private void install() {
        if (pending == null || !pending.isFile()) return;
        // From API 26, the app needs the user's unknown-sources permission before it may hand over
        // an APK. The dialog sends the user to settings, and onActivityResult picks up on return.
        if (Build.VERSION.SDK_INT >= 26
                && !getPackageManager().canRequestPackageInstalls()) {
            (new AlertDialog.Builder(this))
                    .setTitle("Allow update installation")
                    .setMessage("Android requires permission for this app to request an APK "
                            + "installation. Enable Allow from this source, then return here. "
                            + "Android will still ask you to confirm each install.")
                    .setPositiveButton("Open Android settings", (d, w) -> {
                        try {
                            startActivityForResult(
                                    new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                            Uri.parse("package:" + getPackageName())),
                                    REQUEST_INSTALL_PERMISSION);
                        } catch (Exception e) {
                            fail("Could not open Android settings. ", e);
                        }
                    })
                    .setNegativeButton("Not now", null)
                    .show();
            return;
        }
        try {
            // The authority must match the FileProvider declared for this package, and the cache
            // "updates" folder must be among its shared paths. Otherwise getUriForFile throws and
            // fail() reports it.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", pending);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // Lets the installer read the content URI without the app exposing the file path.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
            status.setText("Android's installer has opened. If you cancel, this app stays unchanged. "
                    + "After installing, reopen App updates to check the installed build.");
        } catch (Exception e) {
            fail("Could not open Android's installer. ", e);
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Re-checks the permission rather than trusting the result code. When it is granted,
        // install() continues with the same pending file.
        if (request == REQUEST_INSTALL_PERMISSION && Build.VERSION.SDK_INT >= 26) {
            if (getPackageManager().canRequestPackageInstalls()) install();
            else status.setText("Installation permission was not granted. Nothing was installed. "
                    + "Tap Download and install update to try again.");
        }
    }

    private void verify(File file, Release expected) throws Exception {
        PackageManager pm = getPackageManager();
        // Reads the package info and certificates from the downloaded archive, then compares them
        // with the installed package.
        PackageInfo candidate = pm.getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        PackageInfo current = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        // The archive must be this package, carry exactly the advertised version code and be
        // strictly newer than the installed build. This blocks mismatched or same-version APKs
        // even if the checksum matched.
        if (candidate == null || !getPackageName().equals(candidate.packageName)
                || code(candidate) != expected.code || code(candidate) <= code(current)) {
            throw new IOException("The downloaded APK has the wrong package or version.");
        }
        // Different certificate counts fail early. Otherwise, each certificate is reduced to a
        // SHA-256 hex string and the two sets must be equal, regardless of order.
        if (candidate.signatures == null || current.signatures == null
                || candidate.signatures.length != current.signatures.length) {
            throw new IOException("The APK signing certificate does not match.");
        }
        HashSet<String> candidateCerts = new HashSet<>();
        HashSet<String> installedCerts = new HashSet<>();
        for (Signature sig : candidate.signatures) {
            candidateCerts.add(hex(MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())));
        }
        for (Signature sig : current.signatures) {
            installedCerts.add(hex(MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())));
        }
        if (!candidateCerts.equals(installedCerts)) {
            throw new IOException("The APK signing certificate does not match. Nothing was installed.");
        }
    }

    private static String readableError(Exception e) {
        // Known network and parse failures are mapped to guidance text. Other exceptions show
        // their own message, or a generic line when the message is null.
        if (e instanceof JSONException) {
            return "The server did not return valid update information. Check the update-info URL.";
        }
        if (e instanceof SSLException) {
            return "The update server's secure connection could not be verified. Try another network or contact the publisher.";
        }
        if (e instanceof UnknownHostException) {
            return "The update server could not be reached. Check your connection and the update-info URL.";
        }
        if (e instanceof SocketTimeoutException) {
            return "The update server took too long to respond. Please try again.";
        }
        String message = e.getMessage();
        return message == null ? "An unexpected error occurred. Please try again." : message;
    }

    private void fail(String prefix, Exception e) {
        // Can be called from any thread; the UI work is posted to the main thread, clears busy and
        // keeps the reassurance suffix on every error.
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            setBusy(false);
            status.setText(prefix + readableError(e)
                    + "\nYour existing app and results have not been changed.");
        });
    }

    /**
     * 100 MiB, i.e. 104,857,600 bytes.
     */
    private static final long MAX_APK_BYTES = 100L * 1024L * 1024L;
    /**
     * Request code matched in onActivityResult to recognise the return from the settings screen.
     */
    private static final int REQUEST_INSTALL_PERMISSION = 801;

    /**
     * A private preferences file holding "source" (the saved URL) and "lastAuto" (the time in ms
     * of the last automatic check).
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("updates", MODE_PRIVATE);
    }

    static long code(PackageInfo p) {
        // Uses the long version code where the platform supplies it (API 28+) and the int
        // versionCode before that.
        return Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode;
    }

    private static String hex(byte[] raw) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff avoids sign extension, so byte -1 prints as "ff". A 32-byte SHA-256
        // digest yields 64 characters, the length Release.parse requires.
        for (byte b : raw) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    static void requireHttps(String value) throws Exception {
        // The scheme is compared case-insensitively and a host is required. URLs with user info or
        // a fragment are rejected, and malformed text makes the URI constructor throw.
        URI u = new URI(value);
        if (!"https".equalsIgnoreCase(u.getScheme()) || u.getHost() == null
                || u.getUserInfo() != null || u.getFragment() != null) {
            throw new IOException("Use a complete HTTPS URL without a username, password or fragment.");
        }
    }

    static HttpURLConnection connect(String value) throws Exception {
        String current = value;
        // Redirects are followed by hand, up to 6 requests in total. Each hop is re-validated with
        // requireHttps, so a redirect to plain HTTP fails.
        for (int i = 0; i < 6; i++) {
            requireHttps(current);
            HttpURLConnection c = (HttpURLConnection) new URL(current).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "MiteDorAssist-Updater");
            // getResponseCode sends the request, applying the 15 s connect and 20 s read timeouts.
            int status = c.getResponseCode();
            if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_SEE_OTHER
                    || status == 307 || status == 308) {
                String location = c.getHeaderField("Location");
                c.disconnect();
                if (location == null) throw new IOException("The server returned an invalid redirect.");
                // A relative Location such as "/v2/info.json" is resolved against the current URL.
                current = new URL(new URL(current), location).toString();
                continue;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                c.disconnect();
                throw new IOException("The server returned HTTP " + status + ".");
            }
            // The caller receives an open connection and must disconnect it.
            return c;
        }
        throw new IOException("Too many redirects.");
    }

    static Release fetch(String address) throws Exception {
        HttpURLConnection c = connect(address);
        try (InputStream input = c.getInputStream();
             ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The size is tested before writing, so a body over 65,536 bytes is rejected
                // rather than truncated.
                if (raw.size() + read > 64 * 1024) throw new IOException("Update information is too large.");
                raw.write(buffer, 0, read);
            }
            return Release.parse(raw.toString("UTF-8"));
        } finally {
            c.disconnect();
        }
    }

    static void checkOnLaunch(Activity activity) {
        SharedPreferences p = prefs(activity);
        String address = p.getString("source", "");
        long now = System.currentTimeMillis();
        // Skipped when no source is saved or when less than 24 hours have passed since lastAuto.
        if (address.isEmpty()
                || now - p.getLong("lastAuto", 0L) < 24L * 60L * 60L * 1000L) return;
        // The timestamp is stored before the fetch, so a failed check still waits a full day
        // before retrying.
        p.edit().putLong("lastAuto", now).apply();
        new Thread(() -> {
            try {
                Release release = fetch(address);
                PackageInfo current = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0);
                // Stays silent when the offered build is not newer.
                if (release.code <= code(current)) return;
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    (new AlertDialog.Builder(activity))
                            .setTitle("Update available: " + release.name)
                            .setMessage("A new version of Jannah Survey Assist is ready. "
                                    + "Review it before downloading.")
                            .setPositiveButton("Review update", (d, w) ->
                                    activity.startActivity(new Intent(activity, UpdateActivity.class)))
                            .setNegativeButton("Later", null)
                            .show();
                });
            } catch (Exception ignored) {
                // Background checks fail silently.
            }
        }, "survey-update-check").start();
    }

    /**
     * Parsed update information; url points to the APK, and sha holds its expected SHA-256 digest
     * in hex.
     */
    static class Release {
        long code;
        String name;
        String url;
        String sha;
        String notes;

        static Release parse(String json) throws Exception {
            JSONObject j = new JSONObject(json);
            Release r = new Release();
            // The getLong and getString calls throw JSONException when a required key is missing
            // or has the wrong type; readableError maps that to the invalid-update-info message.
            // releaseNotes is optional and defaults to empty.
            r.code = j.getLong("versionCode");
            r.name = j.getString("versionName");
            r.url = j.getString("apkUrl");
            r.sha = j.getString("sha256").toLowerCase(Locale.ROOT);
            r.notes = j.optString("releaseNotes", "");
            // Rejects a version code of 0 or less, an empty name or one over 80 characters, a sha
            // that is not 64 hex digits, and notes over 12,000 characters. The APK URL must also
            // pass requireHttps.
            if (r.code <= 0 || r.name.isEmpty() || r.name.length() > 80
                    || !r.sha.matches("[0-9a-f]{64}") || r.notes.length() > 12000) {
                throw new IOException("Invalid update information.");
            }
            requireHttps(r.url);
            return r;
        }
    }
}
