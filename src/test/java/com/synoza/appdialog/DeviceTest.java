/*
 * Checks location access and the file chooser against Robolectric shadows. Location tests switch
 * providers and permission on the `LocationManager` and application shadows, and the bridge's
 * "isAbleToLocate" answer follows from them. A shadow geocoder turns one simulated fix into an
 * address line. File tests serve picked files through the `PickedFiles` content provider, feed a
 * picker result back to the activity, and then check the injected callback script and the copy in
 * the upload folder. `host.step()` follows each simulated result so that the activity handles it
 * before the assertions run.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/** Location and the file chooser (JOBS 15, 16). */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Rule
    public AppHost host = new AppHost();

    @Rule
    public ServerFixture fixture = new ServerFixture();

    /** Files that another app hands over as content://picked/NAME, as the system pickers do. */
    public static class PickedFiles extends ContentProvider {
        static File folder;

        public boolean onCreate() {
            return true;
        }

        /**
         * Answers any projection with one row holding the display name and byte size of the file
         * named by the URI's last segment.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = new File(folder, uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            cursor.addRow(new Object[] { file.getName(), file.length() });
            return cursor;
        }

        /**
         * Opens that same file read-only.
         */
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }


    private LocationManager locationManager() {
        return (LocationManager) host.app().getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void locatingNeedsProvidersAndPermission() throws Exception {
        host.launch();
        // With both providers off, the answer is "N" straight away, with no dialog.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        host.send("getIsAbleToLocate", "{}", "able");
        assertEquals("able('{\"isAbleToLocate\":\"N\"}')", host.lastScript());

        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host.send("getIsAbleToLocate", "{}", "able");
        // With a provider on but no permission, an explanatory alert comes first, and confirming
        // it requests fine location.
        host.clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(host.webView.get()).getLastRequestedPermission().requestedPermissions[0]);
        // The activity's permission callback is called directly to simulate a denial; the bridge
        // then answers "N".
        host.webView.get().onRequestPermissionsResult(WebViewActivity.MY_LOCATION_PERMISSIONS,
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_DENIED });
        host.step();
        assertEquals("able('{\"isAbleToLocate\":\"N\"}')", host.lastScript());
        int dialogs = ShadowAlertDialog.getShownDialogs().size();
        host.send("getIsAbleToLocate", "{}", "again");
        assertEquals("again('{\"isAbleToLocate\":\"N\"}')", host.lastScript());
        // A second query after the denial answers "N" without showing another dialog.
        assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size());

        // Once the permission is granted, the same query answers "Y".
        shadowOf(host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.send("getIsAbleToLocate", "{}", "able");
        assertEquals("able('{\"isAbleToLocate\":\"Y\"}')", host.lastScript());
    }

    /** The device's geocoder, which knows one place. */
    @org.robolectric.annotation.Implements(android.location.Geocoder.class)
    public static class KnownPlace {
        /**
         * Returns one address only for exactly 53.07/8.8 and an empty list otherwise, so the
         * test's fix must use these same literals.
         */
        @org.robolectric.annotation.Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.GERMANY);
            address.setAddressLine(0, "Marktplatz 1, Bremen");
            return latitude == 53.07 && longitude == 8.8 ? Collections.singletonList(address) : Collections.<Address>emptyList();
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = KnownPlace.class)
    public void locationDataGivesTheFirstFixWithItsAddress() throws Exception {
        host.launch();
        shadowOf(host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // The request waits for a fix; `simulateLocation` delivers one from the network provider
        // and `step` lets the activity handle it.
        host.send("getLocationData", "{}", "located");
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(53.07);
        fix.setLongitude(8.8);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(fix);
        host.step();
        // The location arrives as a JSON string nested inside the JSON answer, with the address
        // line as "desc".
        assertEquals("located(JSON.stringify({\"location\":\"{\\\"longitude\\\":8.8,\\\"latitude\\\":53.07,\\\"desc\\\":\\\"Marktplatz 1, Bremen\\\"}\"}))", host.lastScript());

        host.send("getIsAbleToLocate", "{}", "able");
        // A newly built interface on the same activity still reports the last fix, so it is kept
        // beyond the instance that asked for it.
        assertEquals("{\"longitude\":8.8,\"latitude\":53.07,\"desc\":\"Marktplatz 1, Bremen\"}",
                new com.synoza.util.WebViewJavaScriptInterface(host.webView.get(), host.app().getResources()).getLocationData());
    }

    private Uri picked(String name, byte[] data) throws Exception {
        // The folder is created and the provider registered under authority "picked" only when the
        // folder is null, which each test forces.
        if (PickedFiles.folder == null) {
            PickedFiles.folder = java.nio.file.Files.createTempDirectory("picked").toFile();
            Robolectric.setupContentProvider(PickedFiles.class, "picked");
        }
        java.nio.file.Files.write(new File(PickedFiles.folder, name).toPath(), data);
        return Uri.parse("content://picked/" + name);
    }

    @Test
    public void chosenPhotosAreResizedTurnedAndHandedToThePage() throws Exception {
        host.launch();
        PickedFiles.folder = null;
        File jpeg = File.createTempFile("photo", ".jpg");
        // A 200×100 JPEG tagged "rotate 90" checks both scaling and turning.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Uri photo = picked("photo.jpg", java.nio.file.Files.readAllBytes(jpeg.toPath()));

        Intent picker = null;
        // Only the last picker (10 files) gets a result; the maximum extra is checked only above
        // 1.
        for (int maxFiles : new int[] { 1, 5, 10 }) {
            host.send("showFileChooser", "{\"mode\":\"image\",\"resizeTo\":\"100\",\"maxFiles\":" + maxFiles + "}", "chosen");
            picker = shadowOf(host.webView.get()).getNextStartedActivityForResult().intent;
            assertEquals(android.provider.MediaStore.ACTION_PICK_IMAGES, picker.getAction());
            if (maxFiles > 1) {
                assertEquals(maxFiles, picker.getIntExtra(android.provider.MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
            }
        }
        shadowOf(host.webView.get()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(photo));
        host.step();

        assertEquals("chosen('{\"filePath\":\"photo.jpg\", \"fileType\":\"image/jpeg\"}');", host.lastScript());
        File uploaded = new File(host.app().getOperationFileHelper().getUploadFolder(), "photo.jpg");
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uploaded.getPath(), size);
        // Worked example: with `resizeTo` 100 the longer side 200 shrinks to 100, giving 100×50,
        // and the 90° turn makes it 50 wide and 100 high.
        assertEquals(50, size.outWidth);
        assertEquals(100, size.outHeight);

        Uri big = picked("big.jpg", java.nio.file.Files.readAllBytes(jpeg.toPath()));
        host.send("showFileChooser", "{\"mode\":\"image\"}", "chosen");
        picker = shadowOf(host.webView.get()).getNextStartedActivityForResult().intent;
        shadowOf(host.webView.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(big));
        host.step();
        assertEquals("chosen('{\"filePath\":\"big.jpg\", \"fileType\":\"image/jpeg\"}');", host.lastScript());
        // Without `resizeTo` the picked image is copied byte for byte.
        assertEquals(jpeg.length(), new File(host.app().getOperationFileHelper().getUploadFolder(), "big.jpg").length());
    }

    @Test
    public void chosenDocumentsAreCheckedAndCopied() throws Exception {
        host.launch();
        PickedFiles.folder = null;
        Uri empty = picked("empty.pdf", new byte[0]);
        host.send("showFileChooser", "{\"mode\":\"doc\"}", "chosen");
        Intent picker = shadowOf(host.webView.get()).getNextStartedActivityForResult().intent;
        // Document mode opens the document picker instead of the image picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(host.webView.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(empty));
        host.step();
        // A zero-byte document is refused with the size error dialog.
        assertEquals(host.app().getString(R.string.filechooser_size_error_zero), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // quotes in the name stay inside the callback's string
        Uri doc = picked("a\"b'c.pdf", "PDF".getBytes());
        host.send("showFileChooser", "{\"mode\":\"doc\"}", "chosen");
        picker = shadowOf(host.webView.get()).getNextStartedActivityForResult().intent;
        shadowOf(host.webView.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(doc));
        host.step();
        // Worked example: the name a"b'c.pdf appears as a\\"b\'c.pdf, so the JavaScript string
        // yields a\"b, which JSON reads back as a"b, while \' keeps the single-quoted argument
        // closed.
        assertEquals("chosen('{\"filePath\":\"a\\\\\"b\\'c.pdf\", \"fileType\":\"application/pdf\"}');", host.lastScript());
        // The copy keeps the original name and its 3 bytes.
        assertEquals(3, new File(host.app().getOperationFileHelper().getUploadFolder(), "a\"b'c.pdf").length());
    }
}
