package com.garnera.roni.motsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import stubs.HikvisionCamera;

public class KmPhotoTest extends BackendTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final File pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    private HikvisionCamera camera;

    /** FileProvider caches its roots in a static map, and each test has a new files folder. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopCamera() {
        if (camera != null) camera.stop();
    }

    private void installApp(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private HikvisionSnapshot.CameraConfig frontCamera(int port, String password) {
        prefs.edit().putString("HikvisionFrontIp", "127.0.0.1").putString("HikvisionFrontPort", "" + port)
                .putString("HikvisionFrontUsername", "admin").putString("HikvisionFrontPassword", password).commit();
        return HikvisionSnapshot.fromPreferences(prefs, "HikvisionFront", "Front camera");
    }

    private static void writeWhiteJpeg(File file) throws IOException {
        Bitmap white = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            white.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void aPhoneCameraPhotoIsStampedSavedPreviewedAndEmailed() throws Exception {
        addVehicle("AB12CDE", "07700900001", 3);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
        installApp(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg"), "com.example.mail");
        MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
        PhoneHost.idleUntil(() -> MainPageTest.count(page) == 1);

        MainPageTest.row(page, 0).findViewById(R.id.buttonC).performClick();
        Intent capture = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(app).clearNextStartedActivities();
        writeWhiteJpeg(pictures.listFiles()[0]);
        shadowOf(page).receiveResult(capture, android.app.Activity.RESULT_OK, null);

        File[] saved = pictures.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("KM_AB12CDE_\\d{8}_\\d{6}_\\d{3}\\.jpg"));
        Bitmap stamped = BitmapFactory.decodeFile(saved[0].getPath());
        assertTrue(Color.red(stamped.getPixel(3, 3)) < 160);
        assertTrue(Color.red(stamped.getPixel(390, 290)) > 230);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());
        AlertDialog preview = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1 photo(s) taken for AB12CDE", shadowOf(preview).getMessage().toString());

        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("KM photo AB12CDE", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(1, email.<android.net.Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertFalse(saved[0].exists());
    }

    @Test
    public void theIpCameraPhotoCarriesItsLabelAndAWrongPasswordSavesNothing() throws Exception {
        camera = new HikvisionCamera(0, "admin", "pass123", false);
        frontCamera(camera.port(), "pass123");
        MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();

        page.startKmPhoto("AB12CDE");
        PhoneHost.idleUntil(() -> page.kmPhotos.size() == 1);
        assertEquals("Front camera", page.kmPhotos.get(0).sourceLabel);
        assertTrue(page.kmPhotos.get(0).file.exists());

        ShadowToast.reset();
        frontCamera(camera.port(), "wrong");
        page.startKmPhoto("XY34ZZZ");
        PhoneHost.idleUntil(() -> ShadowToast.getTextOfLatestToast().contains("failed"));
        assertEquals("Front camera: capture failed (incorrect username or password)", ShadowToast.getTextOfLatestToast());
        assertEquals(1, pictures.listFiles().length);
        assertTrue(page.kmPhotos.isEmpty());
    }

    @Test
    public void aRefusedCameraPermissionIsSaid() {
        MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
        page.startKmPhoto("AB12CDE");

        int request = shadowOf(page).getLastRequestedPermission().requestCode;
        page.onRequestPermissionsResult(request, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("Camera permission denied.", ShadowToast.getTextOfLatestToast());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(page).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(page).getNextStartedActivityForResult());
    }

    @Test
    public void theStandaloneDialogNeedsARegistration() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
        MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();

        shadowOf(page).clickMenuItem(R.id.KmPhotoStandalone);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("KM photo for a registration", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Enter a registration number.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivityForResult());

        shadowOf(page).clickMenuItem(R.id.KmPhotoStandalone);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("AB12CDE");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(page).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void hikvisionSnapshotAnswersBasicAndRefusesAWrongLoginOrANonJpeg() throws Exception {
        camera = new HikvisionCamera(0, "admin", "pass123", true);
        byte[] jpeg = HikvisionSnapshot.capture(frontCamera(camera.port(), "pass123"));
        assertEquals(0xd8, jpeg[1] & 0xff);
        assertCaptureFails(frontCamera(camera.port(), "wrong"), "incorrect username or password");

        HttpServer text = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        text.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes());
            exchange.close();
        });
        text.start();
        try {
            assertCaptureFails(frontCamera(text.getAddress().getPort(), "pass123"), "camera did not return a JPEG image");
        } finally {
            text.stop(0);
        }
    }

    private static void assertCaptureFails(HikvisionSnapshot.CameraConfig config, String reason) {
        try {
            HikvisionSnapshot.capture(config);
            fail("captured");
        } catch (IOException e) {
            assertEquals(reason, e.getMessage());
        }
    }

    @Test
    public void theFileNameKeepsTheRegistrationsLettersAndDigits() throws Exception {
        File source = new File(pictures, "source.jpg");
        writeWhiteJpeg(source);

        assertTrue(KmPhotoHelper.stampAndSaveToGallery(app, source, "", "ab 12-cd", "", "", "", "")
                .file.getName().startsWith("KM_ab12cd_"));
        assertTrue(KmPhotoHelper.stampAndSaveToGallery(app, source, "", " -- ", "", "", "", "")
                .file.getName().startsWith("KM_KM_"));
        assertNull(KmPhotoHelper.stampAndSaveToGallery(app, new File(pictures, "missing.jpg"), "", "AB", "", "", "", ""));
    }
}
