/*
 * Carries a media image id, a rotation in degrees and a file path between components as a
 * Parcelable, and turns the id into a small rotated bitmap on request. Only the id, rotation and
 * path cross the parcel; the bitmap does not. A copy read from a parcel therefore needs
 * loadThumbnail and then applyRotation before it holds an image.
 */
package com.ixsatra.app.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

public class Thumbnail implements Parcelable {
    public long     imageId;
    public Bitmap   bitmap;
    public int      rotation;
    public final String filePath;

    public Thumbnail(long imageId, int rotation, String filePath) {
        this.imageId    = imageId;
        this.rotation   = rotation;
        this.filePath   = filePath;
    }

    /**
     * Reads the fields in the order writeToParcel writes them (long, int, string); changing either
     * side needs the same change on the other.
     */
    private Thumbnail(Parcel in) {
        this.imageId    = ParcelUtils.readPrimitiveLong(in);
        this.rotation   = ParcelUtils.readInt(in);
        this.filePath   = ParcelUtils.readString(in);
    }

    public void loadThumbnail(ContentResolver cr) {
        // Fetches the MICRO_KIND thumbnail from MediaStore by image id. If null comes back, bitmap
        // stays null and applyRotation does nothing.
        this.bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
    }

    public void applyRotation() {
        if (null == bitmap) {
            return;
        }

        if (rotation != 0) {
            Matrix matrix = new Matrix();

            matrix.postRotate(rotation);

            // Replaces the bitmap with a filtered, rotated copy. rotation is not cleared, so a
            // second call rotates the image again.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        ParcelUtils.writeLong(out, this.imageId);
        ParcelUtils.writeInt(out, this.rotation);
        ParcelUtils.writeString(out, this.filePath);
    }

    public static final Parcelable.Creator<Thumbnail> CREATOR = new Parcelable.Creator<Thumbnail>() {
        public Thumbnail createFromParcel(Parcel in) {
            return new Thumbnail(in);
        }

        public Thumbnail[] newArray(int size) {
            return new Thumbnail[size];
        }
    };
}
