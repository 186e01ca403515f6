/*
 * Stand-in for the two media store requests that Robolectric's FakeMediaProvider does not
 * answer: create_delete_request (a PendingIntent; the start answers it, see verwijderVerzoek) and
 * get_media_uri (the media uri of a shared-storage document, or none). Everything else goes to
 * FakeMediaProvider itself.
 */
package nl.ralneza.host;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

public final class Media extends ContentProvider {

    private final ContentProvider echt;
    /** The uris of the last delete request. */
    private static List<Uri> verzoek = new ArrayList<>();

    private Media(ContentProvider echt) {
        this.echt = echt;
    }

    public static void installeer() {
        ContentProvider echt = ShadowContentResolver.getProvider(MediaStore.Files.getContentUri("external"));
        if (!(echt instanceof Media)) {
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY,
                    koppel(new Media(echt), MediaStore.AUTHORITY));
        }
    }

    /** Attaches a provider to the app, as the system does. */
    static ContentProvider koppel(ContentProvider p, String gezag) {
        ProviderInfo info = new ProviderInfo();
        info.authority = gezag;
        p.attachInfo(RuntimeEnvironment.getApplication(), info);
        return p;
    }

    /** The user's answer to the delete request: yes deletes its items. */
    public static void verwijderVerzoek(boolean ja) {
        if (ja) {
            for (Uri u : verzoek) RuntimeEnvironment.getApplication().getContentResolver().delete(u, null, null);
        }
        verzoek = new ArrayList<>();
    }

    @Override
    public Bundle call(String methode, String arg, Bundle extra) {
        Bundle uit = new Bundle();
        // The request's PendingIntent names only the DELETE_REQUEST action and shows nothing, and
        // its items go only when the start calls verwijderVerzoek(true); on Android the system
        // asks the user in a dialog.
        if ("create_delete_request".equals(methode)) {
            ClipData clip = extra.getParcelable("clip_data");
            List<Uri> uris = new ArrayList<>();
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            verzoek = uris;
            uit.putParcelable("result", PendingIntent.getActivity(RuntimeEnvironment.getApplication(),
                    0, new Intent("android.provider.action.DELETE_REQUEST"), PendingIntent.FLAG_IMMUTABLE));
        } else if ("get_media_uri".equals(methode)) {
            File f = Documenten.bestand(extra.getParcelable("uri"));
            Uri basis = MediaStore.Files.getContentUri("external");
            if (f != null) {
                try (Cursor c = echt.query(basis, new String[]{MediaStore.MediaColumns._ID},
                        MediaStore.MediaColumns.DATA + "=?", new String[]{f.getPath()}, null)) {
                    if (c.moveToFirst()) uit.putParcelable("uri", ContentUris.withAppendedId(basis, c.getLong(0)));
                }
            }
        }
        return uit;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri u, String[] k, String s, String[] a, String o) {
        return echt.query(u, k, s, a, o);
    }

    @Override
    public Cursor query(Uri u, String[] k, Bundle a, CancellationSignal c) {
        return echt.query(u, k, a, c);
    }

    @Override
    public String getType(Uri u) {
        return echt.getType(u);
    }

    @Override
    public Uri insert(Uri u, ContentValues v) {
        return echt.insert(u, v);
    }

    @Override
    public int delete(Uri u, String s, String[] a) {
        // The file goes with its row, as on a phone.
        List<File> weg = new ArrayList<>();
        try (Cursor c = echt.query(u, new String[]{MediaStore.MediaColumns.DATA}, s, a, null)) {
            while (c.moveToNext()) weg.add(new File(c.getString(0)));
        }
        int n = echt.delete(u, s, a);
        for (File f : weg) f.delete();
        return n;
    }

    @Override
    public int update(Uri u, ContentValues v, String s, String[] a) {
        return echt.update(u, v, s, a);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri u, String m) throws FileNotFoundException {
        return echt.openFile(u, m);
    }
}
