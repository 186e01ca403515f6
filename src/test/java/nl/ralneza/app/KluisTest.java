/*
 * Runs the vault through the same plugin calls that the web layer sends. It covers setting and
 * changing the password, importing a photo and a video through the picker, thumbnails, viewing and
 * restoring to the gallery, locking when the app leaves the screen, and the backup folder in
 * shared storage. Each test first sets a password with stelIn, which also leaves the vault open.
 * Calls that must resolve go through data, which asserts success. roep is used where an error or
 * an opened window is the expected answer.
 */
package nl.ralneza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class KluisTest extends Proef {

    /**
     * A wrong password still resolves the call, so the outcome is read from the goed flag rather
     * than from a rejection.
     */
    private boolean open(String ww) throws Exception {
        return data("ontgrendel", "wachtwoord", ww).getBoolean("goed");
    }

    @Test
    public void instellenOpenenEnWachtwoord() throws Exception {
        // stelIn both sets the password and opens the vault, as the status right after it shows.
        data("stelIn", "wachtwoord", "eerste");
        JSONObject s = data("status");
        assertTrue(s.getBoolean("ingesteld") && s.getBoolean("open"));
        data("vergrendel");
        assertFalse(data("status").getBoolean("open"));
        // While locked, a wrong password leaves the vault closed and the right one opens it again.
        assertFalse(open("fout"));
        assertTrue(open("eerste"));

        // Changing the password checks the old one first, so the failed attempt leaves eerste
        // valid for the next line; afterwards only the new password unlocks.
        assertFalse(data("wijzigWachtwoord", "oud", "fout", "nieuw", "x").getBoolean("goed"));
        assertTrue(data("wijzigWachtwoord", "oud", "eerste", "nieuw", "tweede").getBoolean("goed"));
        assertFalse(open("eerste"));
        assertTrue(open("tweede"));
    }

    @Test
    public void importerenBekijkenEnTerugzetten() throws Exception {
        data("stelIn", "wachtwoord", "ww");
        File foto = jpeg("foto.jpg", Color.RED);
        // Both picked files are imported, so gelukt is 2, and gewist is zelf here, while a pick of
        // no files reports geen in vergrendeltBuitenBeeld.
        JSONObject r = importeer(foto, video());
        assertEquals(2, r.getInt("gelukt"));
        assertEquals("zelf", r.getString("gewist"));

        JSONArray items = data("lijst").getJSONArray("items");
        assertEquals(2, items.length());
        // The list gives the video first and the photo second, and each item carries a video flag,
        // a date and a size.
        JSONObject film = items.getJSONObject(0), beeld = items.getJSONObject(1);
        assertTrue(film.getBoolean("video"));
        assertFalse(beeld.getBoolean("video"));
        assertTrue(beeld.getLong("datum") > 0 && beeld.getLong("grootte") > foto.length());

        // The thumbnail comes back as Base64, and its first two bytes must be the JPEG
        // start-of-image marker FF D8.
        byte[] duim = Base64.decode(data("duim", "id", beeld.getString("id")).getString("data"), 0);
        assertEquals((byte) 0xFF, duim[0]);
        assertEquals((byte) 0xD8, duim[1]);

        // bekijk answers with a uri to a readable copy, whose path must hold exactly the imported
        // bytes.
        File kijk = new File(Uri.parse(data("bekijk", "id", beeld.getString("id")).getString("pad")).getPath());
        assertArrayEquals(Files.readAllBytes(foto.toPath()), Files.readAllBytes(kijk.toPath()));
        // sluitKijk removes that copy, and a relaunch through the share verb, which destroys
        // MainActivity, must remove a copy left open as well.
        data("sluitKijk");
        assertFalse(kijk.exists());
        data("bekijk", "id", beeld.getString("id"));
        doe("deel", "uris", new JSONArray());   // a new start empties the viewing store too
        assertFalse(kijk.exists());

        // Unlocks again after the relaunch before deleting and restoring.
        open("ww");
        data("verwijder", "ids", new JSONArray().put(film.getString("id")));
        // Restoring the photo's id and the unknown id weg gives one success and one failure; with
        // the video deleted and the photo restored the list is empty, and the photo's bytes are
        // back in the gallery's Pictures/.
        JSONObject t = data("zetTerug", "ids", new JSONArray().put(beeld.getString("id")).put("weg"));
        assertEquals(1, t.getInt("gelukt"));
        assertEquals(1, t.getInt("mislukt"));
        assertEquals(0, data("lijst").getJSONArray("items").length());
        assertArrayEquals(Files.readAllBytes(foto.toPath()), fotoInGalerij());
    }

    @Test
    public void vergrendeltBuitenBeeld() throws Exception {
        data("stelIn", "wachtwoord", "ww");
        importeer(jpeg("a.jpg", Color.BLUE));
        String id = data("lijst").getJSONArray("items").getJSONObject(0).getString("id");
        // A trip to the background and back locks the vault, after which duim is rejected with the
        // message dicht.
        doe("achtergrond");
        doe("voorgrond");
        assertFalse(data("status").getBoolean("open"));
        assertEquals("dicht", roep("duim", "id", id).getJSONObject("error").getString("message"));

        // A picker that the app opened keeps it open.
        open("ww");
        // importeer answers with the picker window instead of a result, and the vault stays open
        // although MainActivity was stopped behind it; answering with no files reports gewist
        // geen.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, roep("importeer").getString("venster"));
        assertTrue(data("status").getBoolean("open"));
        assertEquals("geen", doe("kies").getJSONObject("data").getString("gewist"));
    }

    @Test
    public void reserveInGedeeldeOpslag() throws Exception {
        // The backup folder in shared storage whose entries the assertions count.
        File map = new File(Environment.getExternalStorageDirectory(), "Documents/RalneZa");
        data("stelIn", "wachtwoord", "ww");
        importeer(jpeg("a.jpg", Color.GREEN));
        // the key file, and the photo's content and thumbnail
        reserveKlaar();
        assertEquals(3, map.list().length);
        assertTrue(Arrays.stream(map.list()).anyMatch(n -> n.startsWith("sleutel.scg")));

        // Switching the reserve setting off empties the folder once the queued backup work has
        // run, and switching it on writes the same three files again.
        data("zetInstelling", "sleutel", "reserve", "waarde", false);
        reserveKlaar();
        assertEquals(0, map.list().length);
        data("zetInstelling", "sleutel", "reserve", "waarde", true);
        reserveKlaar();
        assertEquals(3, map.list().length);
    }
}
