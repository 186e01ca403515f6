package nl.ralneza.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

/**
 * Hoofdscherm. Houdt het scherm standaard beveiligd (FLAG_SECURE) en
 * vergrendelt de kluis zodra de app uit beeld gaat.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Request code for a delete request; onActivityResult hands its outcome to
     * SafeCamPlugin.wisKlaar.
     */
    static final int WIS_CODE = 7711;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Onze eigen plugins registreren VOORDAT de bridge start, anders bestaan ze niet.
        registerPlugin(SafeCamPlugin.class);
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blokkeert schermafdrukken en opnemen; standaard aan.
        if (getSharedPreferences("instellingen", MODE_PRIVATE)
                .getBoolean("schermSlot", true)) {
            // zetInstelling changes the flag at once while the app runs.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        Kluis.leegKijk(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Naar de achtergrond: kluis vergrendelen, tenzij de app bewust naar buiten ging.
        if (!SafeCamPlugin.buiten) {
            Kluis.vergrendel(this);
        }
    }

    @Override
    protected void onActivityResult(int code, int resultaat, Intent data) {
        // Resultaat van een wisverzoek.
        if (code == WIS_CODE) {
            SafeCamPlugin.wisKlaar(resultaat == RESULT_OK);
            // Returning here keeps the bridge from also receiving this result.
            return;
        }
        super.onActivityResult(code, resultaat, data);
    }
}
