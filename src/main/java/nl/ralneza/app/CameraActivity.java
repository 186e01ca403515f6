package nl.ralneza.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * De eigen camera. Foto's gaan naar de kluis of naar de galerij, volgens de
 * instellingen; het resultaat zegt waarheen ("naar").
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {

    private Camera camera;
    private SurfaceHolder houder;
    private Button knop;
    private TextView teller;
    private final Handler wacht = new Handler(Looper.getMainLooper());
    private final MediaActionSound klik = new MediaActionSound();

    // Zelfde standaarden als SafeCamPlugin.instellingen.
    private boolean naarKluis, geluid, volumeKnop, gps;
    private int timer;
    private boolean bezig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences p = getSharedPreferences("instellingen", Context.MODE_PRIVATE);
        naarKluis = p.getBoolean("naarKluis", true);
        geluid = p.getBoolean("geluid", true);
        volumeKnop = p.getBoolean("volumeKnop", true);
        gps = p.getBoolean("gps", false);
        timer = p.getInt("timer", 0);

        FrameLayout scherm = new FrameLayout(this);
        SurfaceView beeld = new SurfaceView(this);
        scherm.addView(beeld);
        if (p.getBoolean("raster", false)) scherm.addView(new Raster(this));
        teller = new TextView(this);
        teller.setTextColor(Color.WHITE);
        teller.setTextSize(64);
        teller.setGravity(Gravity.CENTER);
        scherm.addView(teller, new FrameLayout.LayoutParams(-1, -1));
        knop = new Button(this);
        knop.setText("Foto");
        knop.setOnClickListener(v -> druk());
        scherm.addView(knop, new FrameLayout.LayoutParams(-2, -2,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(scherm);
        houder = beeld.getHolder();
        houder.addCallback(this);

        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || (gps && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(gps
                    ? new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION}
                    : new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        start();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] rechten, int[] uitslag) {
        start();
    }

    private void start() {
        if (camera != null || checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) return;
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(houder);
            camera.startPreview();
        } catch (Exception e) {
            camera = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        wacht.removeCallbacksAndMessages(null);
        bezig = false;
        teller.setText("");
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        klik.release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        try {
            if (camera != null) camera.setPreviewDisplay(h);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int formaat, int b, int hoogte) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent e) {
        if (volumeKnop && (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            druk();
            return true;
        }
        return super.onKeyDown(code, e);
    }

    /** De sluiter: eerst de timer aftellen, dan de foto. */
    private void druk() {
        if (bezig || camera == null) return;
        bezig = true;
        knop.setEnabled(false);
        tel(timer);
    }

    private void tel(int over) {
        if (over <= 0) {
            teller.setText("");
            neem();
            return;
        }
        teller.setText(String.valueOf(over));
        wacht.postDelayed(() -> tel(over - 1), 1000);
    }

    private void neem() {
        if (geluid) klik.play(MediaActionSound.SHUTTER_CLICK);
        camera.takePicture(null, null, (jpeg, cam) -> {
            try {
                bewaar(jpeg);
                setResult(RESULT_OK, new Intent().putExtra("naar", naarKluis ? "kluis" : "galerij"));
            } catch (Exception ignore) {
                // de opname is niet bewaard; een volgende kan het opnieuw proberen
            }
            try {
                cam.startPreview();
            } catch (Exception ignore) {
            }
            bezig = false;
            knop.setEnabled(true);
        });
    }

    /** Bewaart de JPEG, met de laatst bekende plek als gps aan staat. */
    private void bewaar(byte[] jpeg) throws Exception {
        File f = new File(getCacheDir(), "opname-" + System.currentTimeMillis() + ".jpg");
        try {
            try (FileOutputStream uit = new FileOutputStream(f)) {
                uit.write(jpeg);
            }
            Location plek = gps ? plek() : null;
            if (plek != null) {
                ExifInterface exif = new ExifInterface(f.getPath());
                double br = plek.getLatitude(), le = plek.getLongitude();
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, graden(br));
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, br < 0 ? "S" : "N");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, graden(le));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, le < 0 ? "W" : "E");
                exif.saveAttributes();
            }
            if (naarKluis) {
                Kluis.haalBinnen(this, Uri.fromFile(f));
            } else {
                try (InputStream in = new FileInputStream(f)) {
                    Kluis.naarGalerij(this, "IMG_" + System.currentTimeMillis() + ".jpg", false, in);
                }
            }
        } finally {
            f.delete();
        }
    }

    /** Graden als EXIF-breuken: graden, minuten, seconden. */
    private static String graden(double w) {
        long s = Math.round(Math.abs(w) * 3600000);
        return s / 3600000 + "/1," + s % 3600000 / 60000 + "/1," + s % 60000 + "/1000";
    }

    private Location plek() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return null;
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location beste = null;
        for (String bron : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(bron);
            if (l != null && (beste == null || l.getTime() > beste.getTime())) beste = l;
        }
        return beste;
    }

    /** Raster in derden over het beeld. */
    private static final class Raster extends View {
        private final Paint lijn = new Paint();

        Raster(Context c) {
            super(c);
            lijn.setColor(Color.argb(160, 255, 255, 255));
            lijn.setStrokeWidth(2);
        }

        @Override
        protected void onDraw(Canvas doek) {
            float b = getWidth(), h = getHeight();
            for (int i = 1; i < 3; i++) {
                doek.drawLine(b * i / 3, 0, b * i / 3, h, lijn);
                doek.drawLine(0, h * i / 3, b, h * i / 3, lijn);
            }
        }
    }
}
