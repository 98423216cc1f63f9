/*
 * Turns a captured photo into stamped evidence. The image is decoded downsampled to roughly
 * MAX_IMAGE_SIDE on its longer side and rotated by its EXIF orientation. A translucent text block
 * with camera, company, vehicle, coordinates, address and time is then drawn in the top-left
 * corner, and the result is recompressed as JPEG aiming for MAX_IMAGE_BYTES. The same bytes are
 * written twice: to the app-specific Pictures folder, and to Pictures/ALBUM through MediaStore on
 * Android 10 and later or through a direct file plus media scan before that. Camera captures first
 * use createCaptureFile, uriForFile and grantCameraUriPermission, while snapshot bytes are spooled
 * to a temporary file and then follow the same path.
 */
package com.garnera.roni.motsystem;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds KM photo evidence: a text overlay burned into the bitmap, then saved to a
 * private working file and into the public MOTSystem gallery folder.
 */
public class KmPhotoHelper {
    private static final String TAG = "KmPhoto";
    /**
     * Longer-side bound passed to decodeSampled; because sampling only halves, the decoded side
     * can land well below it.
     */
    private static final int MAX_IMAGE_SIDE = 1280;
    /**
     * Target for compressUnderLimit rather than a hard ceiling, since its last attempt is returned
     * even when larger.
     */
    private static final int MAX_IMAGE_BYTES = 1024 * 1024;
    /**
     * Subfolder of the shared Pictures directory used for gallery copies on both storage paths.
     */
    private static final String ALBUM = "MOTSystem";

    /**
     * Must match the FileProvider authority registered in the app manifest, or getUriForFile
     * cannot resolve the file.
     */
    public static final String FILE_PROVIDER_AUTHORITY =
            "com.garnera.roni.motsystem.fileprovider";

    /**
     * Result of a stamp, as built by stampAndSaveToGallery: file or galleryUri may be null when
     * only one save worked, but that method never builds one with both null.
     */
    public static class KmPhoto {
        public final File file;
        public final Uri galleryUri;
        /**
         * The captureTime string passed in, kept verbatim and never parsed.
         */
        public final String captureDate;
        /**
         * Camera label used in the overlay; null when built by the public file-based overload.
         */
        public final String sourceLabel;

        KmPhoto(File file, Uri galleryUri, String captureDate) {
            this(file, galleryUri, captureDate, null);
        }

        KmPhoto(File file, Uri galleryUri, String captureDate, String sourceLabel) {
            this.file = file;
            this.galleryUri = galleryUri;
            this.captureDate = captureDate;
            this.sourceLabel = sourceLabel;
        }
    }

    /**
     * createTempFile adds a random part after the KM_ and millisecond prefix, so the name is
     * unique. If external storage is unavailable, dir is null and createTempFile falls back to the
     * system temporary directory.
     */
    public static File createCaptureFile(Context context) throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir != null && !dir.exists()) {
            // The mkdirs result is ignored; if the folder still is missing, createTempFile throws
            // IOException.
            dir.mkdirs();
        }
        return File.createTempFile("KM_" + System.currentTimeMillis(), ".jpg", dir);
    }

    public static Uri uriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
    }

    public static void grantCameraUriPermission(Context context, Intent intent, Uri uri) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Besides the intent flags, each package that resolves the intent gets explicit read and
        // write grants on the uri, so whichever camera app handles it can write the capture.
        for (ResolveInfo resolveInfo : context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            context.grantUriPermission(
                    resolveInfo.activityInfo.packageName,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /**
     * Burns the overlay, then writes the stamped JPEG into a private working file and the public
     * gallery. Returns both locations. Returns null if decoding or saving failed.
     */
    public static KmPhoto stampAndSaveToGallery(
            Context context,
            File source,
            String company,
            String vehicleNumber,
            String latitude,
            String longitude,
            String address,
            String captureTime) {
        // A null label means the overlay starts with the Company line and the result has no
        // sourceLabel.
        return stampAndSaveToGallery(
                context,
                source,
                company,
                vehicleNumber,
                latitude,
                longitude,
                address,
                captureTime,
                null);
    }

    private static KmPhoto stampAndSaveToGallery(
            Context context,
            File source,
            String company,
            String vehicleNumber,
            String latitude,
            String longitude,
            String address,
            String captureTime,
            String cameraLabel) {
        // A missing source returns null before any decoding.
        if (source == null || !source.exists()) {
            return null;
        }

        Bitmap decoded = decodeSampled(source.getAbsolutePath(), MAX_IMAGE_SIDE);
        if (decoded == null) {
            return null;
        }

        // applyExifOrientation returns the same instance when no rotation applies, so the original
        // is recycled only when a new bitmap replaced it.
        Bitmap rotated = applyExifOrientation(source.getAbsolutePath(), decoded);
        if (rotated != decoded) {
            decoded.recycle();
        }
        // Canvas in drawOverlay needs a mutable bitmap, and BitmapFactory output is immutable by
        // default, hence this mutable ARGB_8888 copy.
        Bitmap bitmap = rotated.copy(Bitmap.Config.ARGB_8888, true);
        if (bitmap != rotated) {
            rotated.recycle();
        }
        // A blank label drops the Camera line entirely, but other blank fields keep their label
        // with an empty value; with label "Gate" the text starts "Camera: Gate\nCompany: ...".
        String overlay = (safe(cameraLabel).isEmpty() ? "" : "Camera: " + safe(cameraLabel) + "\n")
                + "Company: " + safe(company)
                + "\nVehicle: " + safe(vehicleNumber)
                + "\nLatitude: " + safe(latitude)
                + "\nLongitude: " + safe(longitude)
                + "\nAddress: " + safe(address)
                + "\nDate/time: " + safe(captureTime);
        drawOverlay(bitmap, overlay);

        byte[] imageBytes = compressUnderLimit(bitmap);
        // The pixels are no longer needed once the JPEG bytes exist.
        bitmap.recycle();
        if (imageBytes == null || imageBytes.length == 0) {
            return null;
        }

        // One name is shared by both copies so the private and gallery files match.
        String fileName = buildFileName(vehicleNumber);
        File file = writePrivateCopy(context, imageBytes, fileName);
        Uri saved = publishToGallery(context, imageBytes, fileName);
        // Partial success is accepted; only when both saves fail is the whole stamp reported as
        // failed.
        if (file == null && saved == null) {
            return null;
        }
        return new KmPhoto(file, saved, captureTime, cameraLabel);
    }

    /**
     * Spools the snapshot bytes to a capture file because decoding and EXIF reading both work from
     * a path. The temporary file is deleted in every outcome, including success, since the stamped
     * copies are written under new names.
     */
    public static KmPhoto stampSnapshotBytes(
            Context context,
            byte[] imageBytes,
            String company,
            String vehicleNumber,
            String latitude,
            String longitude,
            String address,
            String captureTime,
            String cameraLabel) {
        if (imageBytes == null || imageBytes.length == 0) {
            return null;
        }

        File tempFile = null;
        try {
            tempFile = createCaptureFile(context);
            // The stream is closed before stamping so the bytes are fully on disk when the decoder
            // reads them.
            FileOutputStream fos = new FileOutputStream(tempFile);
            try {
                fos.write(imageBytes);
            } finally {
                fos.close();
            }

            return stampAndSaveToGallery(
                    context,
                    tempFile,
                    company,
                    vehicleNumber,
                    latitude,
                    longitude,
                    address,
                    captureTime,
                    cameraLabel);
        } catch (IOException e) {
            // Only failures creating or writing the temporary file land here; stamping failures
            // already come back as null.
            Log.e(TAG, "IP camera snapshot save failed", e);
            return null;
        } finally {
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /**
     * Applies no EXIF rotation; stamped files need none because their pixels were already rotated
     * before compression.
     */
    public static Bitmap loadPreview(File file, int targetSide) {
        if (file == null) {
            return null;
        }
        return decodeSampled(file.getAbsolutePath(), targetSide);
    }

    /** Removes the saved public photo and the private working copy. */
    public static void discard(Context context, KmPhoto photo) {
        // Gallery deletion errors are logged and swallowed so the private copy is still removed.
        if (photo == null) {
            return;
        }
        if (photo.galleryUri != null) {
            try {
                context.getContentResolver().delete(photo.galleryUri, null, null);
            } catch (Exception e) {
                Log.e(TAG, "Gallery delete failed", e);
            }
        }
        deleteLocalCopy(photo);
    }

    /** Removes only the private working copy. */
    public static void deleteLocalCopy(KmPhoto photo) {
        // The delete result is not checked.
        if (photo != null && photo.file != null && photo.file.exists()) {
            photo.file.delete();
        }
    }

    private static String buildFileName(String vehicleNumber) {
        // Milliseconds keep names distinct for captures within the same second.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault())
                .format(new Date());
        // Everything but ASCII letters and digits is stripped, so "AB 12-34" becomes "AB1234" and
        // the name is KM_AB1234_<timestamp>.jpg; a blank or fully stripped number yields
        // KM_KM_<timestamp>.jpg.
        String safeVehicle = safe(vehicleNumber).replaceAll("[^A-Za-z0-9]", "");
        if (safeVehicle.length() == 0) {
            safeVehicle = "KM";
        }
        return "KM_" + safeVehicle + "_" + timestamp + ".jpg";
    }

    /**
     * Null becomes an empty string, and surrounding whitespace is removed so blank fields count as
     * empty.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /** Saves the stamped JPEG in the app-specific Pictures folder. */
    private static File writePrivateCopy(Context context, byte[] imageBytes, String fileName) {
        // getExternalFilesDir returns null when shared storage is unavailable; this is the same
        // folder createCaptureFile uses.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            return null;
        }
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }

        // An existing file with the same name is overwritten.
        File target = new File(dir, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(target);
            fos.write(imageBytes);
            fos.flush();
            return target;
        } catch (IOException e) {
            Log.e(TAG, "Private copy failed", e);
            return null;
        } finally {
            closeQuietly(fos);
        }
    }

    /** Saves the stamped JPEG into Pictures/MOTSystem so it shows in the phone gallery. */
    private static Uri publishToGallery(Context context, byte[] imageBytes, String fileName) {
        // From Android 10 writes go through MediaStore with RELATIVE_PATH; earlier versions write
        // the public folder directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return publishViaMediaStore(context, imageBytes, fileName);
        }
        return publishViaLegacyFile(context, imageBytes, fileName);
    }

    private static Uri publishViaMediaStore(Context context, byte[] imageBytes, String fileName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + File.separator + ALBUM);
        // IS_PENDING keeps the entry hidden from other apps until the bytes are complete; it is
        // cleared only after a successful write.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }

        OutputStream os = null;
        try {
            os = context.getContentResolver().openOutputStream(uri);
            if (os == null) {
                // Deleting the row on a null stream or a failed write keeps an empty entry out of
                // the gallery.
                context.getContentResolver().delete(uri, null, null);
                return null;
            }
            os.write(imageBytes);
            os.flush();
        } catch (IOException e) {
            Log.e(TAG, "Gallery write failed", e);
            context.getContentResolver().delete(uri, null, null);
            return null;
        } finally {
            closeQuietly(os);
        }

        ContentValues done = new ContentValues();
        done.put(MediaStore.Images.Media.IS_PENDING, 0);
        context.getContentResolver().update(uri, done, null, null);
        return uri;
    }

    private static Uri publishViaLegacyFile(Context context, byte[] imageBytes, String fileName) {
        File dir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ALBUM);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "Could not create gallery folder");
            return null;
        }

        // The row inserted after writing records the file path in DATA, giving discard a Uri to
        // delete; the insert result can be null even though the file was written.
        File target = new File(dir, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(target);
            fos.write(imageBytes);
            fos.flush();
        } catch (IOException e) {
            Log.e(TAG, "Save failed", e);
            return null;
        } finally {
            closeQuietly(fos);
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, target.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, target.getName());
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // The scan runs asynchronously with no callback, so this method returns before it
        // finishes.
        MediaScannerConnection.scanFile(
                context,
                new String[]{target.getAbsolutePath()},
                new String[]{"image/jpeg"},
                null);
        return uri;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Close failures are ignored because data was already flushed, or the earlier
                // failure was already logged.
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static Bitmap decodeSampled(String path, int targetSide) {
        // The first pass reads only the dimensions. For an undecodable file they stay -1, the loop
        // never runs and the second decode returns null.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);

        int inSample = 1;
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        // Doubles the sample size until the longer side fits, e.g. 4000 px with target 1280: 4000
        // and 2000 are too large, so inSample becomes 4 and the result is about 1000 px.
        while (largest / inSample > targetSide) {
            inSample *= 2;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = inSample;
        return BitmapFactory.decodeFile(path, opts);
    }

    private static Bitmap applyExifOrientation(String path, Bitmap bitmap) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            // Only pure rotations are handled; normal, mirrored and transposed orientations fall
            // to default and return the bitmap unchanged.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                default:
                    return bitmap;
            }
            // The rotation matrix swaps width and height for 90 and 270 degrees, and filtering
            // smooths the result.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            Log.e(TAG, "EXIF read failed", e);
            return bitmap;
        }
    }

    private static byte[] compressUnderLimit(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap current = bitmap;
        try {
            // Up to four size rounds: the first at the incoming size, each later one shrinking
            // both sides to 80% but not below 640, e.g. 1280x960, then 1024x768, then 819x640.
            for (int attempt = 0; attempt < 4; attempt++) {
                if (attempt > 0) {
                    int w = Math.max(640, (int) (current.getWidth() * 0.8f));
                    int h = Math.max(640, (int) (current.getHeight() * 0.8f));
                    // Stops once neither side can shrink further, since retrying the same size
                    // would give the same sizes.
                    if (w >= current.getWidth() && h >= current.getHeight()) {
                        break;
                    }
                    Bitmap scaled = Bitmap.createScaledBitmap(current, w, h, true);
                    // Intermediate copies are recycled, but the caller's bitmap is left alone
                    // because the caller recycles it.
                    if (current != bitmap) {
                        current.recycle();
                    }
                    current = scaled;
                }

                // Tries qualities 80, 70, 60 and 50 at each size and returns the first result
                // within MAX_IMAGE_BYTES.
                for (int quality = 80; quality >= 45; quality -= 10) {
                    out.reset();
                    if (current.compress(Bitmap.CompressFormat.JPEG, quality, out)
                            && out.size() <= MAX_IMAGE_BYTES) {
                        return out.toByteArray();
                    }
                }
            }
            // If nothing fit, the last attempt (smallest size, quality 50) is returned; null only
            // if no compression produced output.
            return out.size() > 0 ? out.toByteArray() : null;
        } finally {
            // The returned array is independent of the last scaled copy, so it can be freed here.
            if (current != bitmap) {
                current.recycle();
            }
        }
    }

    private static void drawOverlay(Bitmap bitmap, String text) {
        Canvas canvas = new Canvas(bitmap);
        // Sizes scale with width relative to 1080 but never shrink; a 1280-wide image gets scale
        // about 1.19, text about 26 px and padding about 12 px.
        float scale = Math.max(1f, bitmap.getWidth() / 1080f);
        float padding = 10f * scale;

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(22f * scale);
        // The black shadow keeps white text legible where the translucent box is over light
        // pixels.
        textPaint.setShadowLayer(2f * scale, 1f, 1f, Color.BLACK);

        // Wrapping leaves padding on both sides, and the box is then sized to the widest wrapped
        // line rather than the full width.
        List<String> lines = wrapLines(text, textPaint, bitmap.getWidth() - 2f * padding);
        float lineHeight = textPaint.getFontSpacing();
        float blockWidth = 0f;
        for (String line : lines) {
            blockWidth = Math.max(blockWidth, textPaint.measureText(line));
        }

        Paint bgPaint = new Paint();
        bgPaint.setColor(Color.argb(160, 0, 0, 0));
        Rect bg = new Rect(
                0,
                0,
                (int) (blockWidth + 2f * padding),
                (int) (lines.size() * lineHeight + 2f * padding));
        canvas.drawRect(bg, bgPaint);

        // ascent is negative, so subtracting it places the first line's top edge at the padding.
        float baseline = padding - textPaint.ascent();
        for (String line : lines) {
            canvas.drawText(line, padding, baseline, textPaint);
            baseline += lineHeight;
        }
    }

    private static List<String> wrapLines(String text, Paint paint, float maxWidth) {
        List<String> result = new ArrayList<>();
        // Each newline-separated field is wrapped on its own; empty fields still take a blank line
        // so the box height counts them.
        for (String paragraph : text.split("\n")) {
            String remaining = paragraph.trim();
            if (remaining.length() == 0) {
                result.add("");
                continue;
            }
            while (paint.measureText(remaining) > maxWidth) {
                // breakText gives how many characters fit; the break moves back to the last space
                // before that point, and with no usable space, such as one long word, the text is
                // cut at exactly that count.
                int count = paint.breakText(remaining, true, maxWidth, null);
                int breakAt = remaining.lastIndexOf(' ', Math.max(1, count - 1));
                if (breakAt <= 0) {
                    breakAt = count;
                }
                result.add(remaining.substring(0, breakAt).trim());
                remaining = remaining.substring(breakAt).trim();
            }
            result.add(remaining);
        }
        return result;
    }
}
