/*
 * Lets the user pick photos from the device image store in a grid and hands the chosen file paths
 * to a naming screen. A nested generator queries the images, skips rows whose path fails the image
 * check, and packs the rest into checkbox rows of getColumnCount columns. Rows kept in a CellStore
 * are reused on a later pass, so earlier selections survive a rebuild. Checkbox changes arrive as
 * broadcast intents and refresh a banner, and the bottom action collects every checked path from
 * those same rows.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.activity.ComponentActivity;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.ThumbnailsCheckboxCell;
import com.ixsatra.app.ui.foundation.FAActivity;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.FAListFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.ImageUtils;
import com.ixsatra.app.utils.Thumbnail;

import java.util.ArrayList;
import java.util.List;

import unnamed.CellBuildException;

public class ThumbnailsFragment extends FAListFragment {
    private final CellStore cellStore = new CellStore();

    /**
     * Shows the done banner while at least one thumbnail is checked and hides it otherwise, and
     * does nothing once the fragment has no activity. A null path list, meaning no rows were
     * generated yet, counts as nothing checked.
     */
    private void refreshSelection() {
        FAActivity activity = this.getFaActivity();
        if (activity == null) {
            return;
        }

        List<String> checkedPaths = getCheckedPaths();
        boolean showActionButton = (checkedPaths != null && checkedPaths.size() > 0);
        if (showActionButton) {
            activity.showBannerMessage(this.getString(R.string.naming_images_done));
        }
        else {
            activity.hideBannerAsync();
        }
    }

    /**
     * Once registerIntentReceivers has run, every checkbox change in any row lands here, so the
     * banner follows the selection.
     */
    private FAReceiver<ThumbnailsCheckboxCell.ThumbnailsCheckboxChanged> thumbnailChangedReceiver = new FAReceiver<ThumbnailsCheckboxCell.ThumbnailsCheckboxChanged>() {
        @Override public void deliver(ThumbnailsCheckboxCell.ThumbnailsCheckboxChanged thumbnailsCheckboxChanged) {
            refreshSelection();
        }
    };

    @Override
    protected void initFromArguments(Bundle args) {

    }

    @Override
    protected void registerIntentReceivers() {
        super.registerIntentReceivers();
        this.registerIntent(ThumbnailsCheckboxCell.ThumbnailsCheckboxChanged.class, this.thumbnailChangedReceiver);
    }

    @Override
    protected void saveEditors() {

    }

    /**
     * Returns null when no rows exist, otherwise the checked paths in row order and then column
     * order. It walks an array copy of the row list and asks each row about every column index up
     * to the current column count, including a short last row.
     */
    private ArrayList<String> getCheckedPaths() {
        if (this.cellStore.cells == null) {
            return null;
        }
        ArrayList<String> checkedThumbnails = new ArrayList<>();
        for (ThumbnailsCheckboxCell eachCell : this.cellStore.cells.toArray(new ThumbnailsCheckboxCell[0])) {
            for (int i = 0; i < ThumbnailsCheckboxCell.getColumnCount(this.getFaActivity()); ++i) {
                if (eachCell.isChecked(i)) {
                    checkedThumbnails.add(eachCell.getThumbnailPath(i));
                }
            }
        }
        return checkedThumbnails;
    }

    @Override
    protected void onBottomActionClicked() {
        ComponentActivity fragmentActivity = this.getActivity();
        if (fragmentActivity == null) {
            return;
        }

        Intent intent = new Intent(fragmentActivity, AttachmentsNamingNewActivity.class);
        // Checked paths travel under the file_paths key, and the value is null when no rows have
        // been generated.
        intent.putStringArrayListExtra("file_paths", this.getCheckedPaths());
        fragmentActivity.startActivityForResult(intent, 62);
    }

    @Override
    protected void populateCells(List<Cell> cells) {
        // Rows come only from the cell generator, so this list is always emptied.
        cells.clear();
    }

    @Override
    protected FAFragment.CellGenerator createCellGenerator() {
        return new ThumbnailCellGenerator();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.choose_photos_action_bar);
    }

    public ThumbnailsFragment() {
        super();
        // Hands cellStore to the auto-save container; generateCells treats a non-null cells list
        // there as rows from an earlier pass.
        this.setAutoSaveContainer(this.cellStore);
    }

    private class ThumbnailCellGenerator extends FAFragment.CellGenerator {

        /**
         * Both generateCells and countCells use this test, so the images they place and the images
         * they count are the same set.
         */
        private boolean isImagePath(String path) {
            return path != null && ImageUtils.validateImageFile(path);
        }

        @Override
        protected void generateCells() throws CellBuildException {
            ThumbnailsCheckboxCell currentCell = null;
            // A null list means a first pass. A non-null list holds earlier rows whose boxes may
            // already be checked, so the banner is refreshed on the UI thread and any exception
            // from that refresh is recorded, not thrown.
            if (cellStore.cells == null) {
                cellStore.cells = new ArrayList<>();
            }
            else {
                Activity fragmentActivity = ThumbnailsFragment.this.getActivity();
                if (fragmentActivity != null) {
                    fragmentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                refreshSelection();
                            }
                            catch (Exception e) {
                                CrashReporting.recordException(e);
                            }
                        }
                    });
                }
            }

            int columnCount = ThumbnailsCheckboxCell.getColumnCount(activity);
            int remaining = columnCount;

            // Falls back from the activity to the fragment context to the application context, so
            // the query can still run while the fragment is detached.
            ContentResolver contentResolver;
            if (ThumbnailsFragment.this.getActivity() != null) {
                contentResolver = ThumbnailsFragment.this.getActivity().getContentResolver();
            }
            else if (ThumbnailsFragment.this.getContext() != null) {
                contentResolver = ThumbnailsFragment.this.getContext().getContentResolver();
            }
            else {
                contentResolver = FAApplication.getAppContext().getContentResolver();
            }
            final Cursor queryCursor = ImageUtils.queryImages(contentResolver);
            // Handed to addCellWithCallback with each emitted row; the finally block below also
            // closes the cursor.
            final Runnable closeCursor = new Runnable() {
                @Override
                public void run() {
                    if (queryCursor != null) {
                        queryCursor.close();
                    }
                }
            };


            if (queryCursor == null) {
                return;
            }
            try {
            boolean createNew = true;
            // On an empty cursor isAfterLast is already true, so the loop never runs.
            queryCursor.moveToFirst();

            int idIndex = queryCursor.getColumnIndex(MediaStore.MediaColumns._ID);
            // getColumnIndex returns -1 for a missing column; only orientation is checked for
            // that, falling back to 0.
            int orientationIndex = queryCursor.getColumnIndex(MediaStore.MediaColumns.ORIENTATION);
            int pathIndex = queryCursor.getColumnIndex(MediaStore.MediaColumns.DATA);

            if (cellStore.cells.size() > 0) {
                // Reuse the first saved row, its thumbnails are already filled
                currentCell = cellStore.cells.get(0);
                createNew = false;
            }
            else {
                currentCell = new ThumbnailsCheckboxCell();
                cellStore.cells.add(currentCell);
            }

            // Trace with 3 columns and 7 valid images: images 1 to 3 and 4 to 6 each fill a row
            // that is emitted when remaining reaches 0, and the row with image 7 is emitted when
            // the cursor passes the end with remaining at 2.
            while (!queryCursor.isAfterLast()) {
                String fullPath = queryCursor.getString(pathIndex);

                // A rejected path still advances the cursor. If it was the last row and the
                // current row holds at least one image (remaining below columnCount), that partial
                // row is emitted here, because the branch below is not reached.
                if (!isImagePath(fullPath)) {
                    queryCursor.moveToNext();
                    if (queryCursor.isAfterLast() && remaining < columnCount) {
                        this.addCellWithCallback(currentCell, closeCursor);
                    }
                    continue;
                }
                // A reused row already holds its thumbnails, so only new rows are filled. The
                // cursor still advances and remaining still drops, so the images keep lining up
                // with the saved rows.
                if (createNew) {
                    long imageId = Long.parseLong(queryCursor.getString(idIndex));

                    int orientation = 0;
                    if (orientationIndex != -1) {
                        orientation = queryCursor.getInt(orientationIndex);
                    }

                    // Concatenate current Thumbnail
                    currentCell.addThumbnail(new Thumbnail(imageId, orientation, fullPath));
                }
                queryCursor.moveToNext();
                --remaining;

                // Remaining already set to 0 but need to check for cells that might fit previous select images
                if (remaining == 0) {

                    this.addCellWithCallback(currentCell, closeCursor);
                    // A position inside the saved list picks the next saved row to reuse. Past its
                    // end, a fresh row is appended to cellStore and filled from the following
                    // images.
                    int currentPosition = getCurrentPosition();

                    if (currentPosition < cellStore.cells.size()) {
                        currentCell = cellStore.cells.get(currentPosition);
                        createNew = false;
                    }
                    else {
                        currentCell = new ThumbnailsCheckboxCell();
                        cellStore.cells.add(currentCell);
                        createNew = true;
                    }
                    remaining = columnCount;
                }
                else if (queryCursor.isAfterLast()) {
                    this.addCellWithCallback(currentCell, closeCursor);
                }
            }

            }
            finally {
                queryCursor.close();
            }
        }

        @Override
        protected int countCells() {
            int imagesCount = 0;
            final Cursor queryCursor = ImageUtils.queryImages(ThumbnailsFragment.this.getFaActivity().getContentResolver());
            if (queryCursor == null) {
                return 0;
            }
            queryCursor.moveToFirst();
            int pathIndex = queryCursor.getColumnIndex(MediaStore.Images.Media.DATA);

            while(!queryCursor.isAfterLast()) {
                String fullPath = queryCursor.getString(pathIndex);
                if (isImagePath(fullPath)) {
                    imagesCount++;
                }
                queryCursor.moveToNext();
            }

            // Row count is images divided by columns, rounded up: 7 images in 3 columns give
            // ceil(2.33) = 3, and 0 images give 0.
            int numCells = (int)Math.ceil((1.0f * imagesCount) / ThumbnailsCheckboxCell.getColumnCount(activity));
            queryCursor.close();

            return numCells;
        }

        @Override
        protected void resetCells() {

        }

        @Override
        protected void clearCells() {

        }
    }


    private static class CellStore extends AutoSaveContainer {
        /**
         * Null until the first generateCells pass, then one ThumbnailsCheckboxCell per grid row in
         * display order, shared by the generator and getCheckedPaths.
         */
        private List<ThumbnailsCheckboxCell> cells;
    }


}
