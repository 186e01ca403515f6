package nl.ralneza.app;

import static org.junit.Assert.assertEquals;

import android.media.ExifInterface;

import java.awt.Color;
import java.io.ByteArrayInputStream;

import org.junit.Test;

public class CameraTest extends Proef {

    private String terug() throws Exception {
        return doe("terugknop").getJSONObject("data").getString("naar");
    }

    @Test
    public void naarDeKluis() throws Exception {
        data("stelIn", "wachtwoord", "ww");
        assertEquals("camera", roep("camera").getString("venster"));
        doe("lens", "bestand", jpeg("voor.jpg", Color.ORANGE).getPath());
        doe("sluiter");
        doe("volumeknop");
        assertEquals("kluis", terug());
        assertEquals(2, data("status").getInt("aantal"));
    }

    @Test
    public void naarDeGalerijMetPlek() throws Exception {
        data("zetInstelling", "sleutel", "naarKluis", "waarde", false);
        data("zetInstelling", "sleutel", "gps", "waarde", true);
        data("zetInstelling", "sleutel", "timer", "waarde", 2);
        doe("plek", "breedte", 52.5, "lengte", 4.75);
        roep("camera");
        doe("lens", "bestand", jpeg("voor.jpg", Color.ORANGE).getPath());
        assertEquals(2, doe("sluiter").getInt("seconden"));
        assertEquals("galerij", terug());

        float[] plek = new float[2];
        new ExifInterface(new ByteArrayInputStream(fotoInGalerij())).getLatLong(plek);
        assertEquals(52.5, plek[0], 1e-4);
        assertEquals(4.75, plek[1], 1e-4);
    }

    @Test
    public void wegZonderOpname() throws Exception {
        roep("camera");
        assertEquals("weg", terug());
    }
}
