/*
 * A Capacitor plugin named "SafeCam" that connects the web layer to the Kluis store, the Reserve
 * backup, biometric unlock, the private preferences file "instellingen" and the app's own camera
 * activity. Slow Kluis and Reserve work runs on the two-thread pool lees, and imports run on
 * Kluis.WERK; each job resolves its PluginCall from that worker thread. Importing, restoring and
 * deleting go through system screens, so the static flag buiten is raised before they open and
 * lowered when the flow ends. A gallery delete request finishes outside this plugin, so its call
 * and partial result are parked in static fields until wisKlaar resolves them.
 */
package nl.ralneza.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

import org.json.JSONArray;

@CapacitorPlugin(name = "SafeCam")
public class SafeCamPlugin extends Plugin {

    /**
     * Two worker threads keep the Kluis and Reserve calls off the thread that dispatched the
     * plugin method; at most two such jobs run at once and the rest wait in the queue.
     */
    private final ExecutorService lees = Executors.newFixedThreadPool(2);

    /**
     * Returns the application context rather than the activity, and this is the context every
     * Kluis and Reserve call receives, including those made from background threads.
     */
    private Context ctx() {
        return getContext().getApplicationContext();
    }

    /**
     * instellingen, zetInstelling and vraagWissen all read and write this one private file, and
     * each reader supplies its own default value.
     */
    private SharedPreferences inst() {
        return getContext().getSharedPreferences("instellingen", Context.MODE_PRIVATE);
    }

    /**
     * True only when the default locale's language code is "nl"; it chooses between the Dutch and
     * English texts of the biometric prompt.
     */
    private boolean nl() {
        return "nl".equals(Locale.getDefault().getLanguage());
    }

    // ---------------- status ----------------

    @PluginMethod
    public void status(PluginCall call) {
        // bioKan reflects whether a strong biometric can authenticate right now, while bioAan is
        // the choice stored by Kluis. gedeeld counts share URIs in the activity's current intent,
        // so it drops to 0 once importeerGedeeld or vergeetGedeeld replaces that intent.
        JSObject o = new JSObject();
        o.put("ingesteld", Kluis.ingesteld(ctx()));
        o.put("open", Kluis.isOpen());
        o.put("bioKan", BiometricManager.from(ctx())
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS);
        o.put("bioAan", Kluis.bioAan(ctx()));
        o.put("aantal", Kluis.lijst(ctx()).length);
        o.put("gedeeld", gedeeldeUris().size());
        call.resolve(o);
    }

    // Is SafeCam de standaard camera?
    @PluginMethod
    public void standaardCamera(PluginCall call) {
        // Resolves the system handler for ACTION_IMAGE_CAPTURE; isStandaard is true only when that
        // handler's package is this app. Any exception leaves it false.
        boolean ja = false;
        try {
            Intent foto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ResolveInfo ri = ctx().getPackageManager()
                    .resolveActivity(foto, PackageManager.MATCH_DEFAULT_ONLY);
            ja = ri != null && ri.activityInfo != null
                    && ctx().getPackageName().equals(ri.activityInfo.packageName);
        } catch (Exception ignore) {}
        JSObject o = new JSObject();
        o.put("isStandaard", ja);
        // gevraagd is the flag that openStandaard and standaardGevraagd set; it stays false until
        // one of them has run.
        o.put("gevraagd", inst().getBoolean("standaardGevraagd", false));
        call.resolve(o);
    }

    // Open het instellingenscherm om de standaard camera te wisselen
    @PluginMethod
    public void openStandaard(PluginCall call) {
        // The flag is stored before any screen is tried, so it is set even when both attempts fail
        // and the call is rejected.
        inst().edit().putBoolean("standaardGevraagd", true).apply();
        try {
            // The default-apps screen is tried first, and the general settings screen is used only
            // if that start throws. FLAG_ACTIVITY_NEW_TASK is needed because the start goes
            // through the application context, not an activity.
            Intent i = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx().startActivity(i);
        } catch (Exception e) {
            try {
                Intent s = new Intent(Settings.ACTION_SETTINGS);
                s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx().startActivity(s);
            } catch (Exception e2) { call.reject("geen instellingen"); return; }
        }
        call.resolve();
    }

    @PluginMethod
    public void standaardGevraagd(PluginCall call) {
        // Records the same flag as openStandaard without opening any screen.
        inst().edit().putBoolean("standaardGevraagd", true).apply();
        call.resolve();
    }

    // ---------------- instellingen ----------------

    @PluginMethod
    public void instellingen(PluginCall call) {
        SharedPreferences p = inst();
        JSObject o = new JSObject();
        // These defaults are what the web layer sees for keys that were never written; vraagWissen
        // reads wisOrigineel with the same default of true, so the two agree.
        o.put("naarKluis",   p.getBoolean("naarKluis", true));
        o.put("gps",         p.getBoolean("gps", false));
        o.put("geluid",      p.getBoolean("geluid", true));
        o.put("raster",      p.getBoolean("raster", false));
        o.put("volumeKnop",  p.getBoolean("volumeKnop", true));
        o.put("schermSlot",  p.getBoolean("schermSlot", true));
        o.put("wisOrigineel",p.getBoolean("wisOrigineel", true));
        o.put("timer",       p.getInt("timer", 0));
        o.put("reserve",     p.getBoolean("reserve", true));
        call.resolve(o);
    }

    @PluginMethod
    public void zetInstelling(PluginCall call) {
        // Only "timer" is stored as an int. Every other key is stored as a boolean under the given
        // name, and a missing waarde is stored as false.
        String sleutel = call.getString("sleutel", "");
        if ("timer".equals(sleutel)) {
            inst().edit().putInt(sleutel, call.getInt("waarde", 0)).apply();
        } else {
            boolean aan = Boolean.TRUE.equals(call.getBoolean("waarde", false));
            inst().edit().putBoolean(sleutel, aan).apply();
            // De reserve volgt meteen: aan synchroniseert, uit wist alles
            if ("reserve".equals(sleutel)) {
                // Both directions are only scheduled through Reserve, so this call resolves
                // without waiting for the sync or the wipe.
                if (aan) Reserve.synchroniseerLater(ctx());
                else Reserve.alleWissenLater(ctx());
            }
            // Schermafdrukken en opnamen van het scherm blokkeren of toestaan
            if ("schermSlot".equals(sleutel)) {
                // Window flags may only be changed on the UI thread, so the change is posted
                // there, and the call resolves before the change has taken effect.
                getActivity().runOnUiThread(() -> {
                    if (aan) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                });
            }
        }
        call.resolve();
    }

    // ---------------- kluis ----------------

    @PluginMethod
    public void stelIn(PluginCall call) {
        // A missing password becomes an empty string. Any exception from Kluis.stelIn turns into a
        // rejection rather than a result.
        String ww = call.getString("wachtwoord", "");
        lees.execute(() -> {
            try {
                Kluis.stelIn(ctx(), ww.toCharArray());
                call.resolve();
            } catch (Exception e) {
                call.reject("instellen mislukt");
            }
        });
    }

    @PluginMethod
    public void ontgrendel(PluginCall call) {
        // Kluis.ontgrendel answers with a boolean, so a wrong password resolves with goed false
        // instead of rejecting.
        String ww = call.getString("wachtwoord", "");
        lees.execute(() -> {
            boolean goed = Kluis.ontgrendel(ctx(), ww.toCharArray());
            JSObject o = new JSObject();
            o.put("goed", goed);
            call.resolve(o);
        });
    }

    @PluginMethod
    public void vergrendel(PluginCall call) {
        // Runs synchronously on the calling thread, unlike unlocking.
        Kluis.vergrendel(ctx());
        call.resolve();
    }

    // Wijzigt het wachtwoord; "goed" zegt of het lukte
    @PluginMethod
    public void wijzigWachtwoord(PluginCall call) {
        String oud = call.getString("oud", "");
        String nieuw = call.getString("nieuw", "");
        lees.execute(() -> {
            try {
                // goed carries the boolean that Kluis returns, while an exception ends in a
                // rejection, so the web layer can tell a refused change from a failure.
                boolean goed = Kluis.wijzigWachtwoord(ctx(), oud.toCharArray(), nieuw.toCharArray());
                JSObject o = new JSObject();
                o.put("goed", goed);
                call.resolve(o);
            } catch (Exception e) {
                call.reject("wijzigen mislukt");
            }
        });
    }

    // ---------------- vingerafdruk ----------------

    private void vraagVinger(Cipher cipher, String titel,
                             BiometricPrompt.AuthenticationCallback cb) {
        // Shared by unlock and linking. The prompt allows strong biometrics only and is bound to
        // the given cipher, which the callback gets back through the CryptoObject. The prompt must
        // be built and shown on the UI thread, and its callbacks run on the main executor.
        // Pressing the negative button arrives in onAuthenticationError, which both callers treat
        // like any other error.
        getActivity().runOnUiThread(() -> {
            BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(titel)
                    .setNegativeButtonText(nl() ? "Wachtwoord gebruiken" : "Use password")
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .build();
            BiometricPrompt prompt = new BiometricPrompt(getActivity(),
                    ContextCompat.getMainExecutor(getContext()), cb);
            prompt.authenticate(info, new BiometricPrompt.CryptoObject(cipher));
        });
    }

    // Open de kluis met de vingerafdruk
    @PluginMethod
    public void ontgrendelBio(PluginCall call) {
        // If Kluis cannot prepare the decrypting cipher, the stored biometric link is switched off
        // and the call resolves with vervallen true, without showing a prompt. A single
        // unrecognised finger triggers onAuthenticationFailed, which is not overridden, so the
        // prompt stays open and the call waits for a success or an error.
        Cipher cipher;
        try {
            cipher = Kluis.bioCipherUit(ctx());
        } catch (Exception e) {
            // de vingerafdruk zelf klopt niet meer
            Kluis.bioUit(ctx());
            JSObject o = new JSObject();
            o.put("goed", false); o.put("vervallen", true);
            call.resolve(o);
            return;
        }
        vraagVinger(cipher, nl() ? "Open de Safe" : "Open the Safe",
            new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                    JSObject o = new JSObject();
                    try {
                        // Kluis opens with the cipher that the prompt has just authorised. If that
                        // throws, the result is goed false, but the biometric setting is left as
                        // it was.
                        Kluis.bioOntgrendel(ctx(), r.getCryptoObject().getCipher());
                        o.put("goed", true);
                    } catch (Exception e) {
                        o.put("goed", false);
                    }
                    call.resolve(o);
                }
                @Override
                public void onAuthenticationError(int code, CharSequence msg) {
                    JSObject o = new JSObject();
                    o.put("goed", false);
                    call.resolve(o);
                }
            });
    }

    // Koppelt de vingerafdruk, of breekt 'm
    @PluginMethod
    public void zetBio(PluginCall call) {
        // Switching off needs no prompt and works while Kluis is closed. Switching on requires
        // Kluis.isOpen(), and otherwise rejects before any prompt is shown.
        boolean aan = Boolean.TRUE.equals(call.getBoolean("aan", false));
        if (!aan) {
            Kluis.bioUit(ctx());
            call.resolve(new JSObject().put("aan", false));
            return;
        }
        if (!Kluis.isOpen()) {
            call.reject("kluis dicht");
            return;
        }

        Cipher cipher;
        try {
            // A failure here rejects, whereas a cancelled or failed prompt later resolves with aan
            // false, so the two outcomes stay distinguishable.
            cipher = Kluis.bioCipherIn();
        } catch (Exception e) {
            // geen vingerafdruk beschikbaar op dit toestel
            call.reject("vingerafdruk niet beschikbaar");
            return;
        }

        vraagVinger(cipher, nl() ? "Vingerafdruk koppelen aan de Safe" : "Link fingerprint to the Safe",
            new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                    try {
                        // A failure while storing, like any prompt error, calls bioUit and
                        // resolves with aan false instead of rejecting.
                        Kluis.bioBewaar(ctx(), r.getCryptoObject().getCipher());
                        call.resolve(new JSObject().put("aan", true));
                    } catch (Exception e) {
                        Kluis.bioUit(ctx());
                        call.resolve(new JSObject().put("aan", false));
                    }
                }
                @Override
                public void onAuthenticationError(int code, CharSequence msg) {
                    Kluis.bioUit(ctx());
                    call.resolve(new JSObject().put("aan", false));
                }
            });
    }

    // ---------------- camera en kluis ----------------

    // Opent de eigen camera en geeft terug waar de opnamen heen gingen.
    @PluginMethod
    public void camera(PluginCall call) {
        // The result comes back through cameraKlaar, which is named here as the callback method.
        Intent i = new Intent(getContext(), CameraActivity.class);
        startActivityForResult(call, i, "cameraKlaar");
    }

    @ActivityCallback
    private void cameraKlaar(PluginCall call, ActivityResult result) {
        // With no call there is nothing to resolve. When no result intent comes back, naar is
        // "weg"; otherwise it is whatever CameraActivity put under the naar extra, which may be
        // null.
        if (call == null) return;
        Intent data = result.getData();
        String naar = data == null ? "weg" : data.getStringExtra("naar");
        JSObject o = new JSObject();
        o.put("naar", naar);
        call.resolve(o);
    }

    @PluginMethod
    public void lijst(PluginCall call) {
        // Unlike duim and bekijk, this runs on the calling thread and makes no open check. Entries
        // follow the order of Kluis.lijst, and grootte is the length() of what Kluis.inhoud
        // returns for each id.
        JSArray a = new JSArray();
        for (String id : Kluis.lijst(ctx())) {
            JSObject o = new JSObject();
            o.put("id", id);
            o.put("video", Kluis.isVideo(id));
            o.put("datum", Kluis.datum(id));
            o.put("grootte", Kluis.inhoud(ctx(), id).length());
            a.put(o);
        }
        JSObject r = new JSObject();
        r.put("items", a);
        call.resolve(r);
    }

    // Haalt één duimnagel op, op de achtergrond
    @PluginMethod
    public void duim(PluginCall call) {
        String id = call.getString("id", "");
        lees.execute(() -> {
            try {
                // A null thumbnail becomes an empty string rather than an error, and NO_WRAP keeps
                // the Base64 text on one line. Any exception rejects with "dicht".
                byte[] d = Kluis.duim(ctx(), id);
                JSObject o = new JSObject();
                o.put("data", d == null ? "" : Base64.encodeToString(d, Base64.NO_WRAP));
                call.resolve(o);
            } catch (Exception e) {
                call.reject("dicht");
            }
        });
    }

    // Ontsleutelt een opname naar de kijk-opslag en geeft het adres ervan terug.
    @PluginMethod
    public void bekijk(PluginCall call) {
        String id = call.getString("id", "");
        lees.execute(() -> {
            try {
                File f = Kluis.opKijk(ctx(), id);
                JSObject o = new JSObject();
                o.put("pad", Uri.fromFile(f).toString());
                call.resolve(o);
            } catch (Exception e) {
                call.reject("dicht");
            }
        });
    }

    @PluginMethod
    public void sluitKijk(PluginCall call) {
        Kluis.leegKijk(ctx());
        call.resolve();
    }

    // ---------------- restore ----------------

    private List<String> ids(PluginCall call) {
        // A missing ids array counts as empty, and optString turns each element into a string, so
        // numeric ids arrive as text.
        List<String> ids = new ArrayList<>();
        JSONArray a = call.getArray("ids", new JSArray());
        for (int i = 0; i < a.length(); i++) ids.add(a.optString(i));
        return ids;
    }

    @PluginMethod
    public void zetTerug(PluginCall call) {
        List<String> ids = ids(call);
        lees.execute(() -> {
            // Each id is restored on its own: a failure counts in mislukt and the loop goes on.
            // For example, 5 ids with 1 failure give gelukt 4 and mislukt 1.
            int goed = 0, mis = 0;
            for (String id : ids) {
                try { Kluis.zetTerug(ctx(), id); goed++; }
                catch (Exception e) { mis++; }
            }
            call.resolve(new JSObject().put("gelukt", goed).put("mislukt", mis));
        });
    }

    @PluginMethod
    public void verwijder(PluginCall call) {
        List<String> ids = ids(call);
        // Deletes on the calling thread, one id after another, and resolves without counts.
        for (String id : ids) Kluis.verwijder(ctx(), id);
        call.resolve();
    }

    // ---------------- reserve ----------------

    static volatile boolean buiten = false;   // we wachten op een systeemvenster

    @PluginMethod
    public void herstel(PluginCall call) {
        // buiten is raised before the folder picker opens; herstelGekozen lowers it on a lost
        // call, on a cancel, and in the finally block after the restore job.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        buiten = true;
        startActivityForResult(call, i, "herstelGekozen");
    }

    @ActivityCallback
    private void herstelGekozen(PluginCall call, ActivityResult result) {
        if (call == null) { buiten = false; return; }
        Intent data = result.getData();
        // Only RESULT_OK with a returned tree URI counts as a choice; anything else resolves as
        // geannuleerd with both counts at 0.
        Uri map = result.getResultCode() == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (map == null) {
            buiten = false;
            call.resolve(new JSObject().put("status", "geannuleerd").put("gelukt", 0).put("mislukt", 0));
            return;
        }
        // The password sent with herstel is read back from the saved call once the folder is
        // known.
        String ww = call.getString("wachtwoord", "");
        lees.execute(() -> {
            try {
                // Reserve.herstel returns three ints: a status index into namen, then the success
                // and failure counts. An index outside 0..3 throws, which ends in the rejection.
                int[] r = Reserve.herstel(ctx(), map, ww.toCharArray());
                String[] namen = {"ok", "geen", "ww", "al"};
                call.resolve(new JSObject()
                    .put("status", namen[r[0]])
                    .put("gelukt", r[1]).put("mislukt", r[2]));
            } catch (Exception e) {
                call.reject("herstel mislukt");
            } finally {
                buiten = false;
            }
        });
    }

    // ---------------- importeren ----------------

    @PluginMethod
    public void importeer(PluginCall call) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        buiten = true;
        startActivityForResult(call, i, "gekozen");
    }

    @ActivityCallback
    private void gekozen(PluginCall call, ActivityResult result) {
        if (call == null) { buiten = false; return; }
        // Several picks arrive as ClipData and a single pick only through getData, so ClipData is
        // checked first. A cancelled picker leaves the list empty, and haalBinnen resolves that at
        // once.
        List<Uri> uris = new ArrayList<>();
        Intent data = result.getData();
        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        haalBinnen(call, uris);
    }

    // ---------------- delen ----------------

    // Bestanden die naar SafeCam werden gedeeld
    private List<Uri> gedeeldeUris() {
        // Reads the activity's live intent: one stream for ACTION_SEND, a list for
        // ACTION_SEND_MULTIPLE, and nothing for other actions or a missing activity. Because the
        // live intent is read, replacing it empties the result.
        List<Uri> uris = new ArrayList<>();
        Activity act = getActivity();
        Intent in = act == null ? null : act.getIntent();
        if (in == null || in.getAction() == null) return uris;

        if (Intent.ACTION_SEND.equals(in.getAction())) {
            Uri u = in.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) uris.add(u);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(in.getAction())) {
            ArrayList<Uri> u = in.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (u != null) uris.addAll(u);
        }
        return uris;
    }

    @PluginMethod
    public void importeerGedeeld(PluginCall call) {
        // The URIs are taken before the intent is replaced, because gedeeldeUris reads from that
        // intent.
        List<Uri> uris = gedeeldeUris();
        // Eén keer maar: de intent leegmaken, dan blijft het bij deze ene keer
        getActivity().setIntent(new Intent());
        buiten = true;
        haalBinnen(call, uris);
    }

    @PluginMethod
    public void vergeetGedeeld(PluginCall call) {
        // De gebruiker wil ze niet: hetzelfde niet een tweede keer voorstellen
        getActivity().setIntent(new Intent());
        call.resolve();
    }

    private void haalBinnen(PluginCall call, List<Uri> uris) {
        // Both import paths end here. With no URIs it resolves at once with gewist "geen".
        // Otherwise each URI is imported on Kluis.WERK, failures are only counted, and only URIs
        // that imported successfully go on to vraagWissen, so a failed import keeps its original.
        if (uris.isEmpty()) {
            buiten = false;
            call.resolve(new JSObject().put("gelukt", 0).put("mislukt", 0).put("gewist", "geen"));
            return;
        }
        Kluis.WERK.execute(() -> {
            int gelukt = 0, mislukt = 0;
            List<Uri> klaar = new ArrayList<>();
            for (Uri uri : uris) {
                try {
                    Kluis.haalBinnen(ctx(), uri);
                    klaar.add(uri);
                    gelukt++;
                } catch (Exception e) {
                    mislukt++;
                }
            }
            vraagWissen(call, new JSObject().put("gelukt", gelukt).put("mislukt", mislukt), klaar);
        });
    }

    // Na het importeren het origineel verwijderen uit de galerij
    private void vraagWissen(PluginCall call, JSObject uitslag, List<Uri> uris) {
        // A delete request needs API 30 (R) or higher and the wisOrigineel setting. URIs with the
        // "media" authority are used as they are, others are mapped with MediaStore.getMediaUri,
        // and any that cannot be mapped are left out. For example, 3 imported URIs of which 2 map
        // give a request for 2 with deels true.
        List<Uri> media = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && inst().getBoolean("wisOrigineel", true)) {
            for (Uri uri : uris) {
                try {
                    if ("media".equals(uri.getAuthority())) {
                        media.add(uri);
                    } else {
                        Uri mu = MediaStore.getMediaUri(ctx(), uri);
                        if (mu != null) media.add(mu);
                    }
                } catch (Exception ignore) {}
            }
        }
        // When no delete request is possible, gewist is "geen" if nothing was imported and "zelf"
        // if something was.
        if (media.isEmpty()) {
            buiten = false;
            call.resolve(uitslag.put("gewist", uris.isEmpty() ? "geen" : "zelf"));
            return;
        }
        try {
            PendingIntent pi = MediaStore.createDeleteRequest(ctx().getContentResolver(), media);
            // The call and its result are stored before launching, because the outcome returns
            // through the activity under MainActivity.WIS_CODE rather than through this plugin.
            wachtOpWis = call;
            // deels is true when fewer originals went into the request than were imported.
            wisAntwoord = uitslag.put("deels", media.size() < uris.size());
            getActivity().startIntentSenderForResult(pi.getIntentSender(), MainActivity.WIS_CODE, null, 0, 0, 0);
        } catch (Exception e) {
            // If the request cannot be created or launched, the parked call is cleared so wisKlaar
            // finds nothing to resolve, and the result says "zelf".
            wachtOpWis = null;
            buiten = false;
            call.resolve(uitslag.put("gewist", "zelf"));
        }
    }

    /**
     * Static so that the static wisKlaar can reach them. Only one delete request can wait at a
     * time, because a second one overwrites both fields.
     */
    private static PluginCall wachtOpWis;
    private static JSObject wisAntwoord;

    /**
     * Clears buiten and the pending call before resolving, so a second invocation finds nothing to
     * resolve; gewist becomes "ja" or "nee" according to the argument.
     */
    static void wisKlaar(boolean gewist) {
        buiten = false;
        PluginCall c = wachtOpWis;
        wachtOpWis = null;
        if (c != null) c.resolve(wisAntwoord.put("gewist", gewist ? "ja" : "nee"));
    }
}
