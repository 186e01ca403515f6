package nl.ralneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;

public class AppTest extends Proef {

    private boolean beveiligd() {
        return (app.activiteit().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void startEnInstellingen() throws Exception {
        assertTrue(beveiligd());
        JSONObject s = data("status");
        assertFalse(s.getBoolean("ingesteld"));
        assertEquals(0, s.getInt("aantal"));

        data("zetInstelling", "sleutel", "timer", "waarde", 5);
        data("zetInstelling", "sleutel", "geluid", "waarde", false);
        JSONObject i = data("instellingen");
        assertEquals(5, i.getInt("timer"));
        assertFalse(i.getBoolean("geluid"));
        assertTrue(i.getBoolean("naarKluis"));

        data("zetInstelling", "sleutel", "schermSlot", "waarde", false);
        assertFalse(beveiligd());
    }

    @Test
    public void standaardCamera() throws Exception {
        JSONObject s = data("standaardCamera");
        assertTrue(s.getBoolean("isStandaard"));
        assertFalse(s.getBoolean("gevraagd"));
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, roep("openStandaard").getString("geopend"));
        assertTrue(data("standaardCamera").getBoolean("gevraagd"));
    }
}
