package nl.ralneza.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Reservekopie: de kluisbestanden en de sleutelwaarden worden gespiegeld naar
 * Documents/RalneZa/ in de gedeelde opslag, en kunnen uit een door de
 * gebruiker gekozen map worden teruggehaald.
 *
 * Alle schrijfacties gaan op de achtergrond. {@link #pauze} zet het spiegelen
 * stil tijdens een herstel.
 */
final class Reserve {

    private static final String MAP = "Documents/RalneZa/";   // relatieve map in de gedeelde opslag
    private static final String MIME = "application/octet-stream";
    /**
     * Every backup file starts with these four bytes; kop() rejects any file that does not.
     */
    private static final byte[] MERK = {'S', 'C', 'R', '1'};

    private static volatile boolean pauze;
    /**
     * A single thread runs tasks one at a time in submission order, so a wipe queued after a
     * mirror runs after it.
     */
    private static final ExecutorService ACHTER = Executors.newSingleThreadExecutor();

    private Reserve() {
    }

    static boolean aan(Context c) {
        return c.getSharedPreferences("instellingen", Context.MODE_PRIVATE)
                .getBoolean("reserve", true);
    }

    private static Uri basis() {
        return MediaStore.Files.getContentUri("external_primary");
    }

    // ---------- alles op de achtergrond ----------

    /** Volledige kopie van de kluis naar de reserve; bestaande reservebestanden
     *  worden overgeslagen. */
    static void synchroniseerLater(Context c) {
        // The application context keeps a queued task from holding on to an activity.
        Context app = c.getApplicationContext();
        ACHTER.execute(() -> {
            // Checked when the task runs, not when it is queued, so tasks queued before a restore
            // also stop.
            if (pauze || !aan(app) || !Kluis.ingesteld(app)) return;
            try {
                // A failed keys file does not stop the data files from being mirrored.
                bewaarSleutels(app);   // eerst de sleutels
            } catch (Exception ignore) {
            }
            for (String bron : Kluis.lijst(app)) {
                spiegel(app, bron);
            }
        });
    }

    /** Een bestand spiegelen. */
    static void spiegelLater(Context c, String bron) {
        Context app = c.getApplicationContext();
        ACHTER.execute(() -> {
            if (pauze || !aan(app)) return;
            spiegel(app, bron);
        });
    }

    /** De reservekopie (inhoud en duimnagel) van een bestand verwijderen. */
    static void wisLater(Context c, String bron) {
        Context app = c.getApplicationContext();
        ACHTER.execute(() -> {
            try {
                String naam = token(app, bron);
                // Content and thumbnail copies share the token and differ only in the "i" or "t"
                // suffix.
                weg(app, vind(app, naam + "i"));
                weg(app, vind(app, naam + "t"));
            } catch (Exception ignore) {
            }
        });
    }

    /** Alle bestanden in de reservemap verwijderen. */
    static void alleWissenLater(Context c) {
        Context app = c.getApplicationContext();
        ACHTER.execute(() -> {
            List<Uri> uris = new ArrayList<>();
            try (Cursor cur = app.getContentResolver().query(basis(),
                    new String[]{MediaStore.Files.FileColumns._ID},
                    MediaStore.Files.FileColumns.RELATIVE_PATH + "=?",
                    new String[]{MAP}, null)) {
                while (cur != null && cur.moveToNext()) {
                    uris.add(ContentUris.withAppendedId(basis(), cur.getLong(0)));
                }
            } catch (Exception ignore) {
            }
            for (Uri u : uris) {
                weg(app, u);
            }
        });
    }

    // ---------- spiegelen en bewaren ----------

    private static void spiegel(Context c, String bron) {
        try {
            String naam = token(c, bron);
            File inhoud = Kluis.inhoud(c, bron);
            // An existing backup copy is never rewritten here; only missing ones are written.
            if (inhoud.exists() && vind(c, naam + "i") == null) {
                // The file name is a hash, so the wrapped source name in the header is what lets a
                // restore find the local file.
                byte[] wrap = Kluis.pakIn(c, bron.getBytes(StandardCharsets.UTF_8));
                try (InputStream in = new BufferedInputStream(new FileInputStream(inhoud))) {
                    zet(c, naam + "i.scg", (byte) 'i', wrap, in);
                }
            }
            File duim = Kluis.duimBestand(c, bron);
            if (duim.exists() && vind(c, naam + "t") == null) {
                byte[] wrap = Kluis.pakIn(c, bron.getBytes(StandardCharsets.UTF_8));
                try (InputStream in = new FileInputStream(duim)) {
                    zet(c, naam + "t.scg", (byte) 't', wrap, in);
                }
            }
        } catch (Exception ignore) {
            // een volgende synchronisatie probeert het opnieuw
        }
    }

    /** De sleutelwaarden (zout, hoofdWw, geheim, openbaar) als JSON in
     *  sleutel.scg bewaren. */
    private static void bewaarSleutels(Context c) throws Exception {
        JSONObject o = new JSONObject();
        for (String soort : new String[]{"zout", "hoofdWw", "geheim", "openbaar"}) {
            o.put(soort, Kluis.sleutelWaarde(c, soort));
        }
        // The keys file carries an empty wrap; its JSON follows the header directly.
        zet(c, "sleutel.scg", (byte) 'k', new byte[0],
                new ByteArrayInputStream(o.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** Reservenaam per bestand: de eerste 16 bytes (hex) van SHA-256 over de
     *  openbare waarde en de bronnaam. */
    private static String token(Context c, String bron) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The name depends on the "openbaar" value, so after that value changes, older backups are
        // no longer found by name.
        byte[] h = md.digest((Kluis.sleutelWaarde(c, "openbaar") + "|" + bron)
                .getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        // 16 bytes give a 32-character hex name.
        for (int i = 0; i < 16; i++) {
            sb.append(String.format("%02x", h[i]));
        }
        return sb.toString();
    }

    private static Uri vind(Context c, String naam) {
        // Prefix match with LIKE, so "abc…i" also finds a renamed "abc…i (1).scg"; only the first
        // hit is returned. Hex tokens contain no LIKE wildcards.
        try (Cursor cur = c.getContentResolver().query(basis(),
                new String[]{MediaStore.Files.FileColumns._ID},
                MediaStore.Files.FileColumns.RELATIVE_PATH + "=? AND "
                        + MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ?",
                new String[]{MAP, naam + "%"}, null)) {
            if (cur != null && cur.moveToFirst()) {
                return ContentUris.withAppendedId(basis(), cur.getLong(0));
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    private static void weg(Context c, Uri uri) {
        if (uri != null) {
            try {
                c.getContentResolver().delete(uri, null, null);
            } catch (Exception ignore) {
            }
        }
    }

    private static void zet(Context c, String naam, byte soort, byte[] wrap,
                            InputStream in) throws Exception {
        ContentResolver r = c.getContentResolver();
        // Looks up by the part before the first dot, so a file with the same stem is overwritten
        // instead of duplicated.
        Uri bestaand = vind(c, naam.substring(0, naam.indexOf('.')));
        Uri u = bestaand;
        if (u == null) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Files.FileColumns.DISPLAY_NAME, naam);
            v.put(MediaStore.Files.FileColumns.MIME_TYPE, MIME);
            v.put(MediaStore.Files.FileColumns.RELATIVE_PATH, MAP);
            // A pending row stays hidden from other apps until IS_PENDING is cleared after a
            // complete write.
            v.put(MediaStore.Files.FileColumns.IS_PENDING, 1);
            u = r.insert(basis(), v);
            if (u == null) throw new IOException("reserve geweigerd");
        }
        // 'wt': bij overschrijven wordt het bestand eerst afgekapt.
        //    Bij een gefaalde schrijf: de voorlopige rij opruimen,
        //    anders blijft er een lege rij in de reserve.
        try (OutputStream out = r.openOutputStream(u, "wt")) {
            if (out == null) throw new IOException("reserve geweigerd");
            DataOutputStream d = new DataOutputStream(new BufferedOutputStream(out));
            d.write(MERK);
            d.writeByte(soort);
            // Wrap must stay below 65536 bytes: writeShort keeps only the low 16 bits and kop()
            // reads them back unsigned.
            d.writeShort(wrap.length);
            d.write(wrap);
            // Layout: 4-byte mark, 1-byte kind, 2-byte wrap length, wrap, then the payload. With a
            // 40-byte wrap, the payload starts at byte 47.
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                d.write(buf, 0, n);
            }
            d.flush();
        } catch (Exception e) {
            // alleen een nieuwe voorlopige rij opruimen - een bestaand
            // bestand blijft staan
            if (bestaand == null) r.delete(u, null, null);
            throw e;
        }
        if (bestaand == null) {
            ContentValues af = new ContentValues();
            af.put(MediaStore.Files.FileColumns.IS_PENDING, 0);
            r.update(u, af, null, null);
        }
    }

    // ---------- herstel ----------

    /**
     * Haalt de kluis terug uit een door de gebruiker gekozen map. Geeft
     * {status, aantal herstelde inhoudbestanden, aantal mislukte bestanden}
     * terug: 0=ok, 1=geen sleutelbestand gevonden, 2=wachtwoord klopt niet,
     * 3=kluis al ingesteld.
     */
    static int[] herstel(Context c, Uri boom, char[] ww) throws Exception {
        // Restoring over a vault that is already set up is refused with status 3.
        if (Kluis.ingesteld(c)) return new int[]{3, 0, 0};
        ContentResolver r = c.getContentResolver();
        // Mirroring is paused during the restore; the finally block always lifts the pause again.
        pauze = true;
        try {
            String wortel = DocumentsContract.getTreeDocumentId(boom);
            List<Bestand> knopen = kinderen(r, boom, wortel);
            // geen sleutelbestand in de gekozen map: kijk in een submap "RalneZa"
            boolean sleutelGevonden = false;
            for (Bestand b : knopen) {
                // Only the name is checked here; whether the file really is a keys file is decided
                // later from its header.
                if (!b.map && b.naam != null && b.naam.startsWith("sleutel")) {
                    sleutelGevonden = true;
                }
            }
            if (!sleutelGevonden) {
                // Iterates over a copy because knopen is replaced inside the loop; with several
                // "RalneZa" folders, the last one wins.
                for (Bestand b : new ArrayList<>(knopen)) {
                    if (b.map && "RalneZa".equals(b.naam)) {
                        knopen = kinderen(r, boom, b.id);
                    }
                }
            }
            // eerst alle koppen lezen en sleutel- van databestanden scheiden
            List<Bestand> sleutels = new ArrayList<>();
            List<Bestand> data = new ArrayList<>();
            for (Bestand b : knopen) {
                if (b.map) continue;
                Kop kop = kop(r, boom, b);
                // Files without a valid header are skipped: they are neither counted as failed nor
                // deleted.
                if (kop == null) continue;
                b.kop = kop;
                if (kop.soort == 'k') {
                    sleutels.add(b);
                } else {
                    data.add(b);
                }
            }
            if (sleutels.isEmpty()) {
                return new int[]{1, 0, 0};
            }
            // elk sleutelbestand proberen tot het wachtwoord past
            for (Bestand s : sleutels) {
                boolean open;
                try {
                    JSONObject o = new JSONObject(new String(s.kop.rest,
                            StandardCharsets.UTF_8));
                    // The values are written before ontgrendel can check them, so a wrong file
                    // must be wiped again before the next one is tried.
                    Kluis.zetSleutelWaarden(c, o.getString("zout"), o.getString("hoofdWw"),
                            o.getString("geheim"), o.getString("openbaar"));
                    open = Kluis.ontgrendel(c, ww);
                } catch (Exception e) {
                    open = false;
                }
                if (!open) {
                    Kluis.wisSleutelWaarden(c);
                    continue;   // volgend bestand
                }
                // alleen gelukte bestanden (en het passende sleutelbestand)
                // worden daarna uit de gekozen map verwijderd
                List<Bestand> ruim = new ArrayList<>(Arrays.asList(s));
                int hersteld = 0, mislukt = 0;
                for (Bestand b : data) {
                    try {
                        String naam = new String(Kluis.pakUit(b.kop.wrap),
                                StandardCharsets.UTF_8);
                        // Any kind other than 'i' is restored as a thumbnail.
                        File lokaal = b.kop.soort == 'i'
                                ? Kluis.inhoud(c, naam)
                                : Kluis.duimBestand(c, naam);
                        // een al aanwezig bestand telt ook als hersteld
                        if (!lokaal.exists()) {
                            // via een deelbestand, en pas na een GELUKTE
                            // overzet verplaatsen: een gevallen stroom geeft
                            // geen afgekapt bestand
                            File deel = new File(lokaal.getPath() + ".deel");
                            try (InputStream in = r.openInputStream(
                                    DocumentsContract.buildDocumentUriUsingTree(
                                            boom, b.id)); OutputStream out =
                                         new BufferedOutputStream(new FileOutputStream(deel))) {
                                if (in == null) throw new IOException("niet te lezen");
                                DataInputStream d = new DataInputStream(new BufferedInputStream(in));
                                // Skips the header: mark, kind, wrap length and wrap.
                                d.readFully(new byte[MERK.length + 1 + 2 + b.kop.wrap.length]);
                                byte[] buf = new byte[65536];
                                int n;
                                while ((n = d.read(buf)) > 0) {
                                    out.write(buf, 0, n);
                                }
                            } catch (Exception e) {
                                deel.delete();
                                throw e;
                            }
                            // The rename only happens after a complete copy, so the local file
                            // never holds a partial copy.
                            if (!deel.renameTo(lokaal)) {
                                deel.delete();
                                throw new IOException("hernoemen mislukt");
                            }
                        }
                        // Only content files are counted as restored, while failures of both kinds
                        // are counted.
                        if (b.kop.soort == 'i') hersteld++;
                        ruim.add(b);
                    } catch (Exception e) {
                        mislukt++;   // dit bestand blijft in de gekozen map staan
                    }
                }
                for (Bestand b : ruim) {
                    try {
                        DocumentsContract.deleteDocument(r,
                                DocumentsContract.buildDocumentUriUsingTree(boom, b.id));
                    } catch (Exception ignore) {
                    }
                }
                // Returns after the first keys file that opens the vault; any others are not
                // tried.
                return new int[]{0, hersteld, mislukt};
            }
            // No keys file matched the password; the values of the last attempt have already been
            // wiped.
            return new int[]{2, 0, 0};
        } finally {
            pauze = false;
            // Runs for every status; when no vault has been set up, the queued task does nothing.
            synchroniseerLater(c);   // het overzetten is gebeurd: nu weer spiegelen
        }
    }

    private static final class Bestand {
        String id;
        String naam;
        boolean map;
        Kop kop;
    }

    /** De kop voorop ieder reservebestand: soort en verpakte bronnaam. */
    private static final class Kop {
        int soort;
        byte[] wrap;
        byte[] rest;   // voor sleutelbestanden: de waarden zelf
    }

    private static List<Bestand> kinderen(ContentResolver r, Uri boom, String verzameling) {
        List<Bestand> uit = new ArrayList<>();
        Uri k = DocumentsContract.buildChildDocumentsUriUsingTree(boom, verzameling);
        try (Cursor cur = r.query(k, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            while (cur != null && cur.moveToNext()) {
                Bestand b = new Bestand();
                b.id = cur.getString(0);
                b.naam = cur.getString(1);
                // Folders are recognised by their MIME type only.
                b.map = DocumentsContract.Document.MIME_TYPE_DIR
                        .equals(cur.getString(2));
                uit.add(b);
            }
        } catch (Exception ignore) {
        }
        return uit;
    }

    /** Leest de kop van een bestand; bij sleutelbestanden ook de waarden
     *  zelf. null = geen geldig SCR-bestand. */
    private static Kop kop(ContentResolver r, Uri boom, Bestand b) {
        try (InputStream in = r.openInputStream(
                DocumentsContract.buildDocumentUriUsingTree(boom, b.id))) {
            if (in == null) return null;
            DataInputStream d = new DataInputStream(new BufferedInputStream(in));
            byte[] merk = new byte[MERK.length];
            d.readFully(merk);
            if (!Arrays.equals(merk, MERK)) return null;
            Kop kop = new Kop();
            kop.soort = d.readUnsignedByte();
            // The wrap length is read unsigned, so it ranges from 0 to 65535.
            kop.wrap = new byte[d.readUnsignedShort()];
            d.readFully(kop.wrap);
            if (kop.soort == 'k') {
                ByteArrayOutputStream rest = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                // Caps the keys data at about 1 MiB (1 << 20 = 1048576 bytes). The check comes
                // before each write, so at most one extra 4096-byte block gets through.
                while ((n = d.read(buf)) > 0 && rest.size() < 1 << 20) {
                    rest.write(buf, 0, n);
                }
                kop.rest = rest.toByteArray();
            }
            return kop;
        } catch (Exception ignore) {
            return null;
        }
    }
}
