package com.ixsatra.app.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Image helpers for signatures and attachments (written for this build from their callers).
 */
public class ImageUtils {

    /**
     * Longest side of an attachment image once shrunk for upload.
     */
    private static final int MAX_SIDE = 1600;

    /**
     * The error of the last failed shrinkImageToBytes, for the caller's report; the caller clears it.
     */
    public static Throwable lastException;

    public static boolean isImageMimeType(String mimeType) {
        return mimeType != null && mimeType.toLowerCase(Locale.US).startsWith("image/");
    }

    public static boolean isJpegMimeType(String mimeType) {
        return mimeType != null && (mimeType.equalsIgnoreCase("image/jpeg") || mimeType.equalsIgnoreCase("image/jpg"));
    }

    /**
     * Null for a null or undecodable string.
     */
    public static Bitmap decodeBase64Bitmap(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * PNG keeps signature strokes lossless.
     */
    public static String encodeBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The file's bytes as base64, or null when it can't be read.
     */
    public static String fileToBase64(String path) {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return Base64.encodeToString(bytes, 0, read, Base64.NO_WRAP);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The image at path scaled down to at most MAX_SIDE pixels a side, as JPEG bytes; null when
     * the file isn't a readable image.
     */
    public static byte[] shrinkImageToBytes(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            return out.toByteArray();
        } catch (RuntimeException | OutOfMemoryError e) {
            lastException = e;
            return null;
        }
    }

    /**
     * The device's images (id, orientation, path), newest first; null when the media store can't
     * be read.
     */
    public static Cursor queryImages(ContentResolver resolver) {
        return queryImagesWhere(resolver, null);
    }

    /**
     * The device's images matching the selection (null: all), newest first.
     */
    public static Cursor queryImagesWhere(ContentResolver resolver, String selection) {
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.ORIENTATION, MediaStore.MediaColumns.DATA};
        return resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC");
    }

    /**
     * Whether the path is a readable file that decodes as an image.
     */
    public static boolean validateImageFile(String path) {
        if (!new File(path).canRead()) {
            return false;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        return bounds.outWidth > 0 && bounds.outHeight > 0;
    }

    /**
     * Turns a captured JPEG upright in place, as its EXIF orientation says, so the naming screen
     * and the upload show it the way it was taken. Other files and upright images stay as they are.
     */
    public static void fixImageRotation(Context context, Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return;
        }
        String path = uri.getPath();
        try {
            ExifInterface exif = new ExifInterface(path);
            int degrees = exif.getRotationDegrees();
            if (degrees == 0) {
                return;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                return;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            try (FileOutputStream out = new FileOutputStream(path)) {
                rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (IOException e) {
            lastException = e;
        }
    }
}
