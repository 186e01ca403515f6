/*
 * Stand-in for the system's document provider over shared storage (authority
 * com.android.externalstorage.documents), which Robolectric lacks. It serves the file and folder
 * pickers' uris over Environment.getExternalStorageDirectory(): children, reading, the type and
 * deleteDocument. Not a DocumentsProvider: under Robolectric the five-argument query reaches
 * DocumentsProvider's pre-Android-O query, which throws.
 */
package nl.ralneza.host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

public final class Documenten extends ContentProvider {

    static final String GEZAG = "com.android.externalstorage.documents";

    public static void installeer() {
        ShadowContentResolver.registerProviderInternal(GEZAG, Media.koppel(new Documenten(), GEZAG));
    }

    /** The file behind a document or tree uri of this provider, else null. */
    static File bestand(Uri u) {
        if (u == null || !GEZAG.equals(u.getAuthority())) return null;
        String id = u.getPath().contains("/document/")
                ? DocumentsContract.getDocumentId(u) : DocumentsContract.getTreeDocumentId(u);
        return new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
    }

    private static String id(File f) {
        return "primary:" + Environment.getExternalStorageDirectory().toPath().relativize(f.toPath());
    }

    private static String type(File f) {
        if (f.isDirectory()) return Document.MIME_TYPE_DIR;
        String t = URLConnection.guessContentTypeFromName(f.getName());
        return t == null ? "application/octet-stream" : t;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Selection, its arguments and the sort order are ignored, and only the id, name, type and
     * size columns get values; Android's provider also fills columns such as flags and last
     * modified.
     */
    @Override
    public Cursor query(Uri uri, String[] kolommen, String s, String[] a, String o) {
        if (kolommen == null) {
            kolommen = new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_MIME_TYPE};
        }
        MatrixCursor c = new MatrixCursor(kolommen);
        File f = bestand(uri);
        File[] rijen = uri.getPath().endsWith("/children") ? f.listFiles() : new File[]{f};
        for (File r : rijen == null ? new File[0] : rijen) {
            Object[] rij = new Object[kolommen.length];
            for (int i = 0; i < kolommen.length; i++) {
                switch (kolommen[i]) {
                    case Document.COLUMN_DOCUMENT_ID: rij[i] = id(r); break;
                    case Document.COLUMN_DISPLAY_NAME: rij[i] = r.getName(); break;
                    case Document.COLUMN_MIME_TYPE: rij[i] = type(r); break;
                    case Document.COLUMN_SIZE: rij[i] = r.length(); break;
                    default: break;
                }
            }
            c.addRow(rij);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return type(bestand(uri));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modus) throws FileNotFoundException {
        return ParcelFileDescriptor.open(bestand(uri), ParcelFileDescriptor.parseMode(modus));
    }

    /**
     * Only android:deleteDocument does anything here, and it returns an empty Bundle; any other
     * method, such as android:createDocument or android:renameDocument, gets an empty Bundle too,
     * where Android's document provider acts on it.
     */
    @Override
    public Bundle call(String methode, String arg, Bundle extra) {
        if ("android:deleteDocument".equals(methode)) {
            File f = bestand(extra.getParcelable("uri"));
            // The media store forgets the file too, as on a phone; FakeMediaProvider deletes by id.
            ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
            Uri media = MediaStore.Files.getContentUri("external");
            try (Cursor c = r.query(media, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{f.getPath()}, null)) {
                while (c.moveToNext()) r.delete(ContentUris.withAppendedId(media, c.getLong(0)), null, null);
            }
            f.delete();
        }
        return new Bundle();
    }

    @Override
    public Uri insert(Uri uri, ContentValues v) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String s, String[] a) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues v, String s, String[] a) {
        throw new UnsupportedOperationException();
    }
}
