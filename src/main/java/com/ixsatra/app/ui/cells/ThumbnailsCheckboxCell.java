/*
 * Editable row of up to three image thumbnails, each with a checkbox. The cell parcels its
 * Thumbnail list along with the EditCell state, and reads each checkbox value back as text kept
 * under that checkbox's view id. The view reuses or requests each bitmap, sets each checkbox from
 * the cell, and attaches a watcher whose listener broadcasts ThumbnailsCheckboxChanged with the
 * whole thumbnail list. Unbinding drops every bitmap.
 */
package com.ixsatra.app.ui.cells;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.ixsatra.app.R;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.ui.foundation.cell.EditCell;
import com.ixsatra.app.utils.CheckedChangeWatcher;
import com.ixsatra.app.utils.Thumbnail;
import com.ixsatra.app.utils.ThumbnailRequest;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailsCheckboxCell extends EditCell {

    /**
     * Position i maps to checkbox i; the same id is the key isChecked reads the value under and
     * the id the view looks its checkboxes up by.
     */
    private static final int[] checkboxIds = {
            R.id.pick_image_checkbox_1, R.id.pick_image_checkbox_2, R.id.pick_image_checkbox_3 };

    // -------------------------------------------------
    // Parcelable
    // -------------------------------------------------

    public static final Parcelable.Creator<ThumbnailsCheckboxCell> CREATOR = new Parcelable.Creator<ThumbnailsCheckboxCell>() {
        @Override
        public ThumbnailsCheckboxCell createFromParcel(Parcel source) {
            return new ThumbnailsCheckboxCell(source);
        }

        @Override
        public ThumbnailsCheckboxCell[] newArray(int size) {
            return new ThumbnailsCheckboxCell[size];
        }
    };

    /**
     * Reads in the order writeToParcel writes, EditCell state first and then the thumbnails. The
     * field initializer has already run after super(source), so readTypedList fills an empty,
     * non-null list.
     */
    public ThumbnailsCheckboxCell(Parcel source) {
        super(source);
        source.readTypedList(this.thumbnails, Thumbnail.CREATOR);
    }

    public ThumbnailsCheckboxCell() {
        // Default constructor
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(this.thumbnails);
    }

    // -------------------------------------------------
    // Instance Methods
    // -------------------------------------------------

    public static int getColumnCount(Context context) {
        // Without a context it falls back to three; the resource value must stay at most three,
        // the length of the id arrays it indexes in onCreateViews.
        return context == null ? 3 : context.getResources().getInteger(R.integer.thumbnails_columns);
    }

    private ArrayList<Thumbnail> thumbnails = new ArrayList<Thumbnail>();

    public void addThumbnail(Thumbnail thumbnail) {
        this.thumbnails.add(thumbnail);
    }

    /**
     * position must be below the number of added thumbnails, or the list lookup throws.
     */
    public String getThumbnailPath(int position) {
        return thumbnails.get(position).filePath;
    }

    /**
     * Boolean.parseBoolean turns null or any text other than "true", ignoring case, into false, so
     * a checkbox with no stored value reads as unchecked.
     */
    public boolean isChecked(int posisition) {
        String stringValue = super.getTextOrNull(ThumbnailsCheckboxCell.checkboxIds[posisition]);
        return Boolean.parseBoolean(stringValue);
    }

    // -------------------------------------------------
    // EditCell
    // -------------------------------------------------

    @Override
    protected BackState getBackState() {
        return BackState.CONTENT;
    }

    @Override
    public int getLayoutId() {
        return R.layout.cell_thumbnails_checkbox;
    }

    // -------------------------------------------------
    // Cell view
    // -------------------------------------------------

    public static class ThumbnailsCheckboxCellView extends CellView<ThumbnailsCheckboxCell> {

        private final static int[] thumbnailIds = {
                R.id.pick_image_thumb_1,
                R.id.pick_image_thumb_2,
                R.id.pick_image_thumb_3 };

        private ContentResolver contentResolver;
        private List<CheckedTextView> checkViews;
        private List<ImageView> imageViews;

        public ThumbnailsCheckboxCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @SuppressLint("NewApi")
        @Override
        protected void onCellBound() {

            // Load thumbnail(s)
            for (int i = 0; i < cell.thumbnails.size(); ++i) {
                final Thumbnail t = cell.thumbnails.get(i);
                final ImageView imageView = imageViews.get(i);

                // If the thumbnail is already loaded, simply set the bitmap to avoid flicker
                if (Long.valueOf(t.imageId).equals(imageView.getTag()) && t.bitmap != null) {
                    imageView.setImageBitmap(t.bitmap);
                }
                else {
                    // If not loaded, the thumbnail must be requested
                    imageView.setImageBitmap(null);
                    if (t.bitmap == null) {
                        new ThumbnailRequest(cell, contentResolver, imageView, t);
                    }
                    else {
                        // The bitmap is cached but the view showed another image, so the view is
                        // tagged with the new id, and the next bind takes the reuse branch.
                        imageView.setTag(t.imageId);
                        imageView.setImageBitmap(t.bitmap);
                    }
                }

                // Attach listeners to checkboxes to fire off intent's when changed
                final CheckedTextView checkView = checkViews.get(i);
                checkView.setChecked(cell.isChecked(i));
                CheckedChangeWatcher.attach(checkView, cell, checkChangeListener);
            }
        }

        @Override
        protected void onUnbind() {
            // Clear out thumbnail bitmaps.
            for (int i = 0; i < cell.thumbnails.size(); ++i) {
                // With the bitmaps null, the next bind creates a ThumbnailRequest for every
                // thumbnail.
                cell.thumbnails.get(i).bitmap = null;
            }
        }

        @Override
        protected void onCreateViews() {
            checkViews = new ArrayList<CheckedTextView>();
            imageViews = new ArrayList<ImageView>();
            contentResolver = getContext().getContentResolver();

            for (int i = 0; i < ThumbnailsCheckboxCell.getColumnCount(getContext()); ++i) {
                final CheckedTextView checkView = findView(checkboxIds[i]);
                checkView.setTag(i);
                checkViews.add(checkView);
                imageViews.add((ImageView)findViewById(thumbnailIds[i]));
            }
        }

        /**
         * The listener ignores which box changed and its new state; the intent carries the whole
         * thumbnail list.
         */
        private final CheckedChangeWatcher.CheckedChangeListener checkChangeListener = new CheckedChangeWatcher.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckedTextView view, boolean isChecked) {
                // Announce the checked change with the current thumbnails
                new ThumbnailsCheckboxChanged(cell.thumbnails).broadcast();
            }
        };
    }

    // -------------------------------------------------
    // Intents
    // -------------------------------------------------

    public static class ThumbnailsCheckboxChanged extends FAINTENT {
        public ThumbnailsCheckboxChanged() {
            // Default Constructor
        }
        /**
         * Receivers read the list back from the "thumbnails" extra.
         */
        public ThumbnailsCheckboxChanged(ArrayList<Thumbnail> thumbnails) {
            this.putParcelableArrayListExtra("thumbnails", thumbnails);
        }
    }
}
