package nl.ralneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Fingerprint, restore and shared files, through the host's stand-ins. */
public class HostTest extends Proef {

    private static final String DOCUMENTS =
            "content://com.android.externalstorage.documents/tree/primary%3ADocuments";

    private JSONObject vinger(boolean goed) throws Exception {
        return doe("vinger", "goed", goed).getJSONObject("data");
    }

    @Test
    public void vingerafdruk() throws Exception {
        data("stelIn", "wachtwoord", "ww");
        data("vergrendel");
        assertEquals("kluis dicht", roep("zetBio", "aan", true).getJSONObject("error").getString("message"));
        data("ontgrendel", "wachtwoord", "ww");

        assertEquals("vingerafdruk", roep("zetBio", "aan", true).getString("venster"));
        assertFalse(vinger(false).getBoolean("aan"));
        assertFalse(data("status").getBoolean("bioAan"));

        roep("zetBio", "aan", true);
        assertTrue(vinger(true).getBoolean("aan"));
        data("vergrendel");
        roep("ontgrendelBio");
        assertTrue(vinger(true).getBoolean("goed"));
        assertTrue(data("status").getBoolean("open"));

        doe("nieuweVinger");
        assertTrue(data("ontgrendelBio").getBoolean("vervallen"));
        assertFalse(data("status").getBoolean("bioAan"));
    }

    private JSONObject herstel(String ww, String map) throws Exception {
        roep("herstel", "wachtwoord", ww);
        return doe("kies", "uris", map == null ? new JSONArray() : new JSONArray().put(map)).getJSONObject("data");
    }

    @Test
    public void herstelUitReserve() throws Exception {
        // another vault's key file, later put beside this one's
        File map = new File(Environment.getExternalStorageDirectory(), "Documents/RalneZa");
        File ander = new File(map.getParentFile(), "sleutel (1).scg");
        data("stelIn", "wachtwoord", "ander");
        reserveKlaar();
        Files.copy(map.listFiles()[0].toPath(), ander.toPath());
        doe("wisdata");
        data("stelIn", "wachtwoord", "ww");
        importeer(jpeg("a.jpg", Color.RED), jpeg("b.jpg", Color.BLUE));
        reserveKlaar();
        doe("wisdata");
        Files.move(ander.toPath(), new File(map, ander.getName()).toPath());
        assertFalse(data("status").getBoolean("ingesteld"));

        assertEquals("geannuleerd", herstel("ww", null).getString("status"));
        assertEquals("geen", herstel("ww", DOCUMENTS.replace("Documents", "Pictures")).getString("status"));
        assertEquals("ww", herstel("fout", DOCUMENTS).getString("status"));
        JSONObject r = herstel("ww", DOCUMENTS);
        assertEquals("ok", r.getString("status"));
        assertEquals(2, r.getInt("gelukt"));
        assertEquals(2, data("lijst").getJSONArray("items").length());
        assertTrue(new File(map, ander.getName()).exists());
        assertEquals("al", herstel("ww", DOCUMENTS).getString("status"));
    }

    private boolean inGalerij(String uri) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse(uri), null, null, null, null)) {
            return c.getCount() == 1;
        }
    }

    @Test
    public void gedeeldImporteren() throws Exception {
        data("stelIn", "wachtwoord", "ww");
        String ja = doe("galerij", "bestand", jpeg("ja.jpg", Color.RED).getPath()).getString("uri");
        String nee = doe("galerij", "bestand", jpeg("nee.jpg", Color.BLUE).getPath()).getString("uri");

        doe("deel", "uris", new JSONArray().put(ja));
        assertEquals(1, data("status").getInt("gedeeld"));
        assertEquals("android.provider.action.DELETE_REQUEST", roep("importeerGedeeld").getString("venster"));
        assertEquals("ja", doe("wis", "ja", true).getJSONObject("data").getString("gewist"));
        assertFalse(inGalerij(ja));
        assertEquals(0, data("status").getInt("gedeeld"));

        doe("deel", "uris", new JSONArray().put(nee));
        roep("importeerGedeeld");
        assertEquals("nee", doe("wis", "ja", false).getJSONObject("data").getString("gewist"));
        assertTrue(inGalerij(nee));

        doe("deel", "uris", new JSONArray().put(nee));
        data("vergeetGedeeld");
        assertEquals(0, data("status").getInt("gedeeld"));
        assertEquals(2, data("status").getInt("aantal"));
    }
}
