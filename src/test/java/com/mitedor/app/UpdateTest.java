/*
 * Exercises UpdateActivity and MainActivity's launch-time check against an HTTPS server running
 * in-process on 127.0.0.1. serve() creates a fresh key pair with the JDK's keytool and uses that
 * one keystore for both the server's key and the client's trust, then makes the resulting TLS
 * context the default for HttpsURLConnection. Each test puts update.json and the APK bytes into
 * the shared served map, which the server reads by request path on every request. It then opens
 * the activity with the source stored in its preferences and polls the status text until the
 * background work settles. fresh() clears the map, the app statics and the recorded dialogs before
 * every test.
 */
package com.mitedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** UpdateActivity against a local HTTPS update source whose certificate the test trusts. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateTest {
    /**
     * Only these bytes matter: release() advertises their SHA-256, and since they are not a real
     * archive the package check rejects them.
     */
    private static final byte[] APK = "not really an apk".getBytes(StandardCharsets.UTF_8);
    /**
     * A concurrent map, because the server's handler threads read it while test code writes it.
     */
    private static final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private static HttpsServer server;
    private static String base;

    @BeforeClass public static void serve() throws Exception {
        File store = new File("target/update-test.p12");
        // Removes any earlier store so keytool creates the alias fresh instead of finding it
        // already present.
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "local",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2")
                .inheritIO().start();
        // A nonzero keytool exit fails the whole class here.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { keys.load(in, "secret".toCharArray()); }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, "secret".toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust comes from the same store, so the server's self-signed certificate is accepted by
        // the client.
        tm.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        // Connections the app opens through HttpsURLConnection in this JVM use this context by
        // default.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 lets the system choose a free port, which is read back into base.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of −1 tells the server that the 404 response has no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Stops the server without waiting for open exchanges to finish.
     */
    @AfterClass public static void stop() { server.stop(0); }

    @Before public void fresh() throws Exception { Ui.reset(); served.clear(); ShadowAlertDialog.reset(); }

    private static void release(long code, String sha) {
        // versionName is "1." followed by the code, so code 2 appears as 1.2.
        served.put("/update.json", ("{\"versionCode\":" + code + ",\"versionName\":\"1." + code + "\",\"apkUrl\":\""
                + base + "/app.apk\",\"sha256\":\"" + sha + "\",\"releaseNotes\":\"Fixes\"}").getBytes(StandardCharsets.UTF_8));
        served.put("/app.apk", APK);
    }

    private static String sha(byte[] data) throws Exception {
        StringBuilder s = new StringBuilder();
        // Masking with 0xff keeps negative bytes from sign-extending, so each byte becomes exactly
        // two lowercase hex digits, 64 in all.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) s.append(String.format("%02x", b & 0xff));
        return s.toString();
    }

    private static UpdateActivity open(String source) {
        // commit() finishes the write before the activity is built and reads the source.
        UpdateActivity.prefs(RuntimeEnvironment.getApplication()).edit().putString("source", source).commit();
        return Robolectric.buildActivity(UpdateActivity.class).setup().get();
    }

    /** The status text once it no longer reads {@code busy}. */
    private static String settle(UpdateActivity a, String busy) throws Exception {
        // Ui.await polls up to 400 times, 25 ms apart, idling the main looper each time so results
        // posted from background threads are applied.
        Ui.await(() -> !Ui.result(a, 0).startsWith(busy));
        return Ui.result(a, 0);
    }

    @Test public void saveSourceRefusesHttpAndKeepsAnHttpsSource() {
        UpdateActivity a = open("");
        Ui.type(a, "HTTPS update-info URL", "http://127.0.0.1/update.json");
        // A plain HTTP URL is refused.
        assertEquals("Use a complete HTTPS URL without a username, password or fragment.", Ui.tapFor(a, "Save source"));
        Ui.type(a, "HTTPS update-info URL", "");
        // Saving an empty field clears the source.
        assertEquals("Updates are not configured. Your offline tools still work.", Ui.tapFor(a, "Save source"));
        Ui.type(a, "HTTPS update-info URL", base + "/update.json");
        Ui.tap(a, "Save source");
        // A new activity must show the saved source read back from preferences.
        UpdateActivity again = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        assertEquals(base + "/update.json", ((EditText) Ui.find(again, "HTTPS update-info URL")).getText().toString());
    }

    @Test public void checkTellsNewerEqualAndInvalidApart() throws Exception {
        UpdateActivity a = open(base + "/update.json");
        // For this build, code 2 counts as newer and code 1 does not.
        release(2, sha(APK));
        Ui.tap(a, "Check for updates");
        assertTrue(settle(a, "Checking").startsWith("Available: 1.2 (build 2)"));
        assertTrue(Ui.find(a, "Download and install update").isEnabled());
        release(1, sha(APK));
        Ui.tap(a, "Check for updates");
        assertEquals("You have the latest version offered by this source.", settle(a, "Checking"));
        assertFalse(Ui.find(a, "Download and install update").isEnabled());
        // A body that is not JSON gives the invalid-information message.
        served.put("/update.json", "not json".getBytes(StandardCharsets.UTF_8));
        Ui.tap(a, "Check for updates");
        assertTrue(settle(a, "Checking").startsWith("Could not check for updates. The server did not return valid update information."));
    }

    private static String download(String sha) throws Exception {
        UpdateActivity a = open(base + "/update.json");
        release(2, sha);
        Ui.tap(a, "Check for updates");
        settle(a, "Checking");
        Ui.tap(a, "Download and install update");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm click posted to the main looper.
        ShadowLooper.idleMainLooper();
        String status = settle(a, "Download");
        // Whatever the outcome, no file is left in the cache's updates directory.
        assertEquals(0, new File(a.getCacheDir(), "updates").list().length);
        return status;
    }

    @Test public void wrongChecksumStopsAndRemovesTheFile() throws Exception {
        // The hash of one zero byte does not match the served bytes.
        assertTrue(download(sha(new byte[1])).startsWith("Update stopped. Checksum mismatch. Nothing was installed."));
    }

    @Test public void matchingChecksumReachesThePackageCheck() throws Exception {
        // The installer is the host's: Robolectric's PackageManager reads no archive, so verify() refuses.
        assertTrue(download(sha(APK)).startsWith("Update stopped. The downloaded APK has the wrong package or version."));
    }

    @Test public void launchCheckOffersANewerReleaseOncePerDay() throws Exception {
        release(2, sha(APK));
        UpdateActivity.prefs(RuntimeEnvironment.getApplication()).edit().putString("source", base + "/update.json").commit();
        // With the source already stored, starting MainActivity begins a background update check.
        Robolectric.buildActivity(MainActivity.class).setup();
        Ui.await(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Update available: 1.2", shadowOf(offer).getTitle().toString());
        // A second launch straight after the first.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Gives any background check started by the second launch time to post back before the
        // looper is idled.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // The first dialog is still the latest, so the second launch raised no new offer.
        assertSame(offer, ShadowAlertDialog.getLatestDialog());
    }
}
