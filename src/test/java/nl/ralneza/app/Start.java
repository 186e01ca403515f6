/*
 * Drives MainActivity under Robolectric as a line protocol: main runs the start test through
 * JUnit, and start reads JSON lines from standard input and answers each with one JSON line on the
 * real standard output. doe posts a line with methodName to the bridge with a new callback id.
 * wacht then idles the main looper and collects fromNative scripts from Web.SCRIPTS until the
 * answer with that id arrives, or until venster sees that the call opened a window. In that case
 * the id is kept in wachtend and the window's intent in venster. A later verb (kies, terugknop,
 * vinger or wis) feeds the window's result back and waits on that id again.
 */
package nl.ralneza.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.biometrics.BiometricManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.getcapacitor.MessageHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nl.ralneza.host.Documenten;
import nl.ralneza.host.Lens;
import nl.ralneza.host.Media;
import nl.ralneza.host.Sleutels;
import nl.ralneza.host.Vinger;
import nl.ralneza.host.Web;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: runs MainActivity under Robolectric and plays the host's part. It reads standard
 * input a line at a time and prints one line for each: a plugin call as the web layer sends it
 * goes through the bridge; any other line is a verb for what the user and Android do (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Scripts that carry a call's answer start with this, and the rest up to the closing
     * parenthesis is the answer's JSON.
     */
    private static final String ANTWOORD = "window.Capacitor.fromNative(";

    private ActivityController<MainActivity> hoofd;
    private ActivityController<CameraActivity> camera;
    /** The call that opened a window and waits for it, and that window. */
    private String wachtend;
    private Intent venster;
    /**
     * Counter for callback ids: the first call is c1, the next c2.
     */
    private int volgnr;
    /**
     * Answers that arrived while another id was awaited, kept until a wacht asks for their id.
     */
    private final Map<String, JSONObject> antwoorden = new HashMap<>();

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Only the answers go to standard output.
        System.setOut(System.err);
        // Running through JUnit gives the start Robolectric's runner; the exit code is 0 only if
        // the start test passed.
        Result r = new JUnitCore().run(Start.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Writes to the real standard output through its descriptor, since main turned System.out
        // to standard error; autoflush sends each answer as soon as it is printed.
        PrintStream uit = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        open();
        for (String regel; (regel = in.readLine()) != null; ) {
            // Blank lines get no answer.
            if (regel.isBlank()) continue;
            String a;
            try {
                a = doe(regel);
            } catch (Exception e) {
                e.printStackTrace();
                a = new JSONObject().put("fout", String.valueOf(e)).toString();
            }
            uit.println(a);
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new process: the host's parts in place, then MainActivity launched. */
    void open() {
        // The host's providers and shadows are registered and reset before the activity is built,
        // so MainActivity finds them as it is created; camera and fine location are granted, and
        // biometrics report that they can authenticate.
        Sleutels.installeer();
        Sleutels.vergeet();
        Documenten.installeer();
        Media.installeer();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        ((ShadowBiometricManager) Shadow.extract(app().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // Drops scripts left from before, so that wacht can't read an old answer.
        Web.SCRIPTS.clear();
        Kluis.vergrendel(app());
        SafeCamPlugin.buiten = false;
        start(null);
    }

    private void start(Intent intent) {
        // Robolectric's WebView needs a current WebView package; setup() then takes MainActivity
        // through create, start and resume, which sets up the bridge.
        PackageInfo web = new PackageInfo();
        web.packageName = "com.google.android.webview";
        web.versionName = "131.0.6778.39";
        ShadowWebView.setCurrentWebViewPackage(web);
        hoofd = Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    MainActivity activiteit() {
        return hoofd.get();
    }

    String doe(String regel) throws Exception {
        JSONObject o = new JSONObject(regel);
        if (o.has("methodName")) {
            // Each call gets a fresh id such as c3 and goes in through the androidBridge
            // JavaScript interface of the bridge's WebView, the same entry the web layer uses.
            String id = "c" + ++volgnr;
            o.put("callbackId", id);
            // Forgets activities started earlier, so wacht's getNextStartedActivity reports only
            // what this call opened.
            shadowOf(app()).clearNextStartedActivities();
            ((MessageHandler) shadowOf(hoofd.get().getBridge().getWebView())
                    .getJavascriptInterface("androidBridge")).postMessage(o.toString());
            return wacht(id);
        }
        JSONObject uit = new JSONObject().put("ok", true);
        switch (o.getString("doe")) {
            case "achtergrond":
                // Paused and stopped but not destroyed, as when the user leaves the app; voorgrond
                // restarts and resumes the same activity.
                hoofd.pause().stop();
                break;
            case "voorgrond":
                hoofd.restart().resume();
                break;
            case "deel": {
                JSONArray a = o.getJSONArray("uris");
                ArrayList<Uri> uris = new ArrayList<>();
                for (int i = 0; i < a.length(); i++) uris.add(Uri.parse(a.getString(i)));
                // One uri is sent as ACTION_SEND with a single EXTRA_STREAM, and any other count,
                // none included, as ACTION_SEND_MULTIPLE with a list.
                Intent i = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
                if (uris.size() == 1) i.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                else i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                // The old activity is destroyed and a new one launched with the share intent,
                // without open(), so the registered providers and plugin flags keep their state.
                hoofd.pause().stop().destroy();
                start(i);
                break;
            }
            case "kies": {
                // A missing or empty list answers the picker as cancelled; one uri comes as the
                // intent's data, several as ClipData with the first uri as the clip's first item.
                JSONArray a = o.optJSONArray("uris");
                Intent data = null;
                if (a != null && a.length() == 1) {
                    data = new Intent().setData(Uri.parse(a.getString(0)));
                } else if (a != null && a.length() > 1) {
                    data = new Intent();
                    data.setClipData(ClipData.newRawUri(null, Uri.parse(a.getString(0))));
                    for (int i = 1; i < a.length(); i++) {
                        data.getClipData().addItem(new ClipData.Item(Uri.parse(a.getString(i))));
                    }
                }
                // The window covered MainActivity, so it is restarted, given the result for the
                // intent that venster kept, and resumed, as on a return from another activity;
                // then wacht waits on the call that opened the window.
                hoofd.restart();
                shadowOf(hoofd.get()).receiveResult(venster,
                        data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
                hoofd.resume();
                return wacht(wachtend);
            }
            case "wis": {
                boolean ja = o.getBoolean("ja");
                // The pending delete request is carried out only on yes, before the activity
                // learns the answer.
                Media.verwijderVerzoek(ja);
                hoofd.restart();
                // The result goes straight to onActivityResult under WIS_CODE rather than through
                // receiveResult.
                hoofd.get().onActivityResult(MainActivity.WIS_CODE,
                        ja ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                hoofd.resume();
                return wacht(wachtend);
            }
            case "lens":
                Lens.beeld = new File(o.getString("bestand"));
                break;
            case "sluiter":
            case "volumeknop": {
                // The first Button found depth first in the camera's content view; a click on it
                // or a volume-up key press takes the picture.
                Button knop = knop((ViewGroup) camera.get().findViewById(android.R.id.content));
                if ("sluiter".equals(o.getString("doe"))) knop.performClick();
                else camera.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
                int s = 0;
                // The user waits while the timer counts down.
                for (; !knop.isEnabled() && s < 100; s++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                uit.put("seconden", s);
                break;
            }
            case "terugknop": {
                // The camera handles back first, so its result code and intent are read from its
                // shadow before it is destroyed, then handed to MainActivity for the intent that
                // venster kept.
                camera.get().onBackPressed();
                ShadowActivity sc = shadowOf(camera.get());
                camera.pause().stop().destroy();
                hoofd.restart();
                shadowOf(hoofd.get()).receiveResult(venster, sc.getResultCode(), sc.getResultIntent());
                hoofd.resume();
                return wacht(wachtend);
            }
            case "vinger":
                // False means no fingerprint prompt was showing, and the line answers with an
                // error instead of waiting.
                if (!Vinger.leg(o.getBoolean("goed"), 10)) return "{\"fout\":\"geen vingerafdrukvenster\"}";
                return wacht(wachtend);
            case "nieuweVinger":
                Sleutels.vergeet();
                break;
            case "galerij": {
                File f = new File(o.getString("bestand"));
                // guessContentTypeFromName goes by the extension, so a .mp4 name goes to the
                // gallery as a video and any other name as not a video.
                String type = URLConnection.guessContentTypeFromName(f.getName());
                try (InputStream in = new FileInputStream(f)) {
                    uit.put("uri", Kluis.naarGalerij(app(), f.getName(),
                            type != null && type.startsWith("video/"), in).toString());
                }
                break;
            }
            case "wisdata":
                // Empties the files and cache folders and deletes each shared preferences file by
                // its name without .xml, then locks the vault; a missing shared_prefs folder lists
                // null and is skipped.
                for (File d : new File[]{app().getFilesDir(), app().getCacheDir()}) wisInhoud(d);
                String[] prefs = new File(app().getDataDir(), "shared_prefs").list();
                for (String p : prefs == null ? new String[0] : prefs) {
                    app().deleteSharedPreferences(p.replaceFirst("\\.xml$", ""));
                }
                Kluis.vergrendel(app());
                break;
            case "plek": {
                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(o.getDouble("breedte"));
                l.setLongitude(o.getDouble("lengte"));
                // Stamped with the current time and set as the GPS provider's last known location.
                l.setTime(System.currentTimeMillis());
                shadowOf(app().getSystemService(LocationManager.class))
                        .setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
                break;
            }
            default:
                return "{\"fout\":\"onbekend\"}";
        }
        return uit.toString();
    }

    private static void wisInhoud(File d) {
        File[] fs = d.listFiles();
        // Depth first, so a folder's contents go before the folder, since File.delete fails on a
        // folder that isn't empty; the folder passed in stays.
        for (File f : fs == null ? new File[0] : fs) {
            wisInhoud(f);
            f.delete();
        }
    }

    private static Button knop(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof Button) return (Button) v;
            // A child group is searched, and if it holds a Button that Button is returned; a group
            // without one is passed over.
            if (v instanceof ViewGroup && knop((ViewGroup) v) != null) return knop((ViewGroup) v);
        }
        return null;
    }

    /** Idles the main looper until the call answers, or a window that it opened shows. */
    private String wacht(String id) throws Exception {
        // At most 12000 rounds of 5 ms of looper time, 60 simulated seconds, each also sleeping 5
        // ms of real time for other threads, before answering geen antwoord.
        for (int n = 0; n < 12000; n++) {
            // Time passes as it does for the user.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            for (String s; (s = Web.SCRIPTS.poll()) != null; ) {
                if (s.startsWith(ANTWOORD)) {
                    // Strips the prefix and the last character: window.Capacitor.fromNative({...})
                    // gives {...}.
                    JSONObject a = new JSONObject(s.substring(ANTWOORD.length(), s.length() - 1));
                    // Each answer is stored by its callbackId, so one for another call isn't lost
                    // while this call is awaited.
                    antwoorden.put(a.getString("callbackId"), a);
                }
            }
            JSONObject a = antwoorden.remove(id);
            if (a != null) {
                // An activity that the call started without waiting for a result is reported by
                // its action under geopend.
                Intent g = shadowOf(app()).getNextStartedActivity();
                if (g != null) a.put("geopend", g.getAction());
                return a.toString();
            }
            String v = venster();
            // The call stays pending behind a window; its id is kept for the verb that answers
            // that window.
            if (v != null) {
                wachtend = id;
                return v;
            }
            Thread.sleep(5);
        }
        return "{\"fout\":\"geen antwoord\"}";
    }

    /** A window that the open call opened: it covers MainActivity until it is answered. */
    private String venster() throws Exception {
        // A showing fingerprint prompt counts as a window, answered by the vinger verb.
        if (Vinger.toont()) return "{\"venster\":\"vingerafdruk\"}";
        ShadowActivity.IntentForResult r = shadowOf(hoofd.get()).getNextStartedActivityForResult();
        if (r == null || r.requestCode < 0) return null;   // none, or opened without waiting
        // Clears the list of started activities, so that wacht doesn't later report this window
        // under geopend.
        shadowOf(app()).clearNextStartedActivities();
        // MainActivity is paused and stopped while the window covers it; the verb that answers the
        // window restarts and resumes it.
        hoofd.pause().stop();
        venster = r.intent;
        ComponentName c = r.intent.getComponent();
        if (c != null && c.getClassName().equals(CameraActivity.class.getName())) {
            // The app's camera activity is really built, so sluiter, volumeknop and terugknop can
            // act on it; any other window is only reported by its action, the picker as
            // ACTION_OPEN_DOCUMENT.
            camera = Robolectric.buildActivity(CameraActivity.class, r.intent).setup();
            return "{\"venster\":\"camera\"}";
        }
        return new JSONObject().put("venster", r.intent.getAction()).toString();
    }
}
