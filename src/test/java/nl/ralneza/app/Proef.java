/*
 * Base for the app tests: each test gets its own Start, opened before the test, and the helpers
 * turn a method name and option pairs into the JSON lines that Start.doe takes, the same lines the
 * start reads from standard input. roep returns the whole answer, data asserts success and returns
 * its data, and doe sends a user or Android verb. The file helpers make inputs in a temporary
 * folder, fotoInGalerij reads back what reached the media store, and reserveKlaar waits for the
 * backup's background work.
 */
package nl.ralneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the app through the start, as a user's calls and actions. */
@RunWith(RobolectricTestRunner.class)
public abstract class Proef {

    /**
     * Source files for imports are made here and removed after each test.
     */
    @Rule
    public TemporaryFolder map = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test method, so each test drives a new Start.
     */
    final Start app = new Start();

    @Before
    public void open() {
        app.open();
    }

    /** A plugin call; the options as name and value pairs. */
    JSONObject roep(String methode, Object... opties) throws Exception {
        JSONObject o = new JSONObject();
        // Options alternate name and value: roep("zetInstelling", "sleutel", "reserve", "waarde",
        // false) sends options {sleutel: reserve, waarde: false}.
        for (int i = 0; i < opties.length; i += 2) o.put((String) opties[i], opties[i + 1]);
        // Start.doe adds the callback id and waits for the answer with that id, or for a window
        // the call opens.
        return new JSONObject(app.doe(new JSONObject().put("pluginId", "SafeCam")
                .put("methodName", methode).put("options", o).toString()));
    }

    /** What a call resolved with. */
    JSONObject data(String methode, Object... opties) throws Exception {
        JSONObject a = roep(methode, opties);
        // The whole answer is the assertion message, so a rejected call shows its error.
        assertTrue(a.toString(), a.getBoolean("success"));
        // Gives null when the call resolved without data.
        return a.optJSONObject("data");
    }

    JSONObject doe(String verb, Object... waarden) throws Exception {
        // A line without methodName is read by Start.doe as a verb, its other fields as the verb's
        // arguments.
        JSONObject o = new JSONObject().put("doe", verb);
        for (int i = 0; i < waarden.length; i += 2) o.put((String) waarden[i], waarden[i + 1]);
        return new JSONObject(app.doe(o.toString()));
    }

    File jpeg(String naam, Color kleur) throws Exception {
        BufferedImage b = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics g = b.getGraphics();
        g.setColor(kleur);
        g.fillRect(0, 0, 640, 480);
        File f = map.newFile(naam);
        ImageIO.write(b, "jpg", f);
        return f;
    }

    File video() throws Exception {
        File f = map.newFile("film.mp4");
        // Only a short header that begins like an MP4 file, with an ftyp box and the mp42 brand,
        // followed by text; it is not a playable video.
        Files.write(f.toPath(), "\0\0\0\030ftypmp42 een film".getBytes());
        return f;
    }

    /** Imports these files through the picker. */
    JSONObject importeer(File... bestanden) throws Exception {
        // The call opens the picker and Start keeps it waiting; kies then answers that window with
        // the files' uris.
        roep("importeer");
        JSONArray uris = new JSONArray();
        for (File f : bestanden) uris.put("file://" + f.getPath());
        return doe("kies", "uris", uris).getJSONObject("data");
    }

    /** The bytes of the one photo in the gallery's Pictures/. */
    static byte[] fotoInGalerij() throws Exception {
        ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
        // Rows are matched on a RELATIVE_PATH of exactly Pictures/ on the primary external volume.
        Uri galerij = MediaStore.Images.Media.getContentUri("external_primary");
        try (Cursor c = r.query(galerij, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{"Pictures/"}, null)) {
            // Exactly one photo is expected there, so a second restore in the same test would fail
            // this.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            try (InputStream in = r.openInputStream(ContentUris.withAppendedId(galerij, c.getLong(0)))) {
                return in.readAllBytes();
            }
        }
    }

    /** Waits until the backup has done what was queued so far. */
    static void reserveKlaar() throws Exception {
        // The backup work runs on Reserve's static ACHTER executor; an empty task is submitted and
        // awaited, which returns after the tasks queued before it provided that executor runs one
        // task at a time.
        Field f = Reserve.class.getDeclaredField("ACHTER");
        f.setAccessible(true);
        ((ExecutorService) f.get(null)).submit(() -> { }).get();
    }
}
