/*
 * Builds the list of attachments to be named from the file paths the host activity passes in its
 * intent extras under "file_paths", shows them in a RecyclerView, and deletes those files when the
 * fragment is destroyed. onCreate first asks the image media store which of the paths it knows.
 * Every path it does not know becomes a model built from the path and its MIME type, and every
 * known media row whose file still exists becomes a model that carries its media id. The shared
 * models list feeds both the adapter built in onCreateView and the Attachment list returned by
 * getAttachments, so getAttachments depends on onCreateView having run.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.AttachmentNamingModel;
import com.ixsatra.app.utils.Attachment;
import com.ixsatra.app.utils.FileUtils;
import com.ixsatra.app.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A fragment representing a list of Items.
 */
public class AttachmentsNamingNewFragment extends Fragment {

    /**
     * Only the value 1 is ever assigned, here and in onCreate, so onCreateView picks the
     * single-column linear layout.
     */
    private int columnCount = 1;
    private OnListFragmentInteractionListener listener;
    private MyAttachmentItemRecyclerViewAdapter adapter;
    /**
     * Set in onCreate from the intent extras and read again by onDestroy to choose which files to
     * delete.
     */
    private List<String> filePaths;
    /**
     * onCreate fills this with path-only items first, then media-store items in cursor order; the
     * adapter and getAttachments both read this same list.
     */
    private List<AttachmentNamingModel> models;

    /**
     * Public so that a caller can clear it before the fragment is destroyed; onDestroy checks it
     * before deleting anything.
     */
    public boolean deleteFilesOnDestroy = true;

    /**
     * Matches five image types exactly; any other image type, such as "image/webp", is treated
     * like a generic file and gets its icon from getIconResForMimeType.
     */
    private boolean isImageMimeType(String mimeType) {
        if (mimeType.equals("image/gif")
            || mimeType.equals("image/png")
            || mimeType.equals("image/bmp")
            || mimeType.equals("image/jpeg")
            || mimeType.equals("image/pjpeg")) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isVideoMimeType(String mimeType) {
        return mimeType.startsWith("video/");
    }

    /**
     * The checks run in order and the first match wins. A DOCX type such as
     * "application/vnd.openxmlformats-officedocument.wordprocessingml.document" passes the
     * substring test, and anything unmatched, including plain text, gets the txt icon.
     */
    private int getIconResForMimeType(String mimeType) {
        if (mimeType.startsWith("video")) {
            return R.drawable.ic_new_file_video;
        } else if (mimeType.startsWith("audio")) {
            return R.drawable.ic_new_file_music;
        } else if (mimeType.equals("application/pdf")) {
            return R.drawable.ic_new_file_pdf;
        } else if (mimeType.equals("application/zip")) {
            return R.drawable.ic_new_file_zip;
        } else if (mimeType.contains("wordprocessingml.document")) {
            return R.drawable.ic_new_file_word;
        }
        return R.drawable.ic_new_file_txt;
    }

    /**
     * adapter is assigned only in onCreateView, so call this after the view exists. It returns
     * null rather than an empty list when the adapter has no items. Otherwise each model gives one
     * Attachment, whose name is the model's name and suffix joined with no separator.
     */
    public ArrayList<Attachment> getAttachments(){
        if(adapter.getItemCount() == 0)
            return null;

        ArrayList<Attachment> attachments = new ArrayList<>();
        for(AttachmentNamingModel mdl : models){

            attachments.add(new Attachment(
                    mdl.getName() + mdl.getSuffix(),
                    mdl.getPrefix(),
                    mdl.getFolder()
            ));
        }

        return attachments;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context makes attaching fail with a
        // RuntimeException.
        if (context instanceof OnListFragmentInteractionListener) {
            listener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                + " must implement OnListFragmentInteractionListener");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        if (activity == null)
            return;

        // The paths come from the activity's intent extras, not from the fragment arguments.
        Bundle args = activity.getIntent().getExtras();
        if (args != null) {
            ArrayList<String> paths = args.getStringArrayList("file_paths");
            if (paths != null) {
                columnCount = 1;
                filePaths = paths;
                models = new ArrayList<>();
            }
        }

        //now get media items from media file store

        StringBuilder where = new StringBuilder();
        where.append(MediaStore.Images.Media.DATA).append(" in (");

        // Builds a clause of the form DATA in ('/x/a.jpg','/x/b.png'): one quoted literal per
        // path, with a comma before every literal except the first.
        boolean first = true;
        // Doubling quotes keeps each path inside its literal, so /x/it's.jpg is written as
        // '/x/it''s.jpg'.
        for (String file : filePaths) {
            if (!first) {
                where.append(',');
            } else {
                first = false;
            }
            //replace single quotes to avoid sql injection
            file = file.replace("'", "''");
            where.append('\'').append(file).append('\'');
        }

        where.append(')');
        // Every later use of c checks it for null before reading from it.
        Cursor c = ImageUtils.queryImagesWhere(getActivity().getContentResolver(), where.toString());

        // Paths the media query matched.
        List<String> mediaPaths = new ArrayList<>();
        // This pass only records which paths the store matched. It leaves the cursor past its last
        // row, so the second pass below has to rewind it.
        if (c != null && c.moveToFirst()) {
            int pathIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
            do {
                mediaPaths.add(c.getString(pathIndex));
            } while (c.moveToNext());
        }

        // Paths with no matching media row: each such item is built from its path alone.
        if (!mediaPaths.containsAll(filePaths)) {
            //try for files not in the media table
            for (String file : filePaths) {
                // A path the media store matched is not built here; it gets its model from its
                // cursor row below.
                if (mediaPaths.contains(file)) {
                    continue;
                }
                //set a standard icon for it
                String pathMimeType = FileUtils.getMimeTypeFromPath(file);

                AttachmentNamingModel item = new AttachmentNamingModel();

                // Known image types get ignoreIndex(100), videos get neither call, and every other
                // type gets, through setIndex, the icon chosen by getIconResForMimeType.
                if (isImageMimeType(pathMimeType)) {
                    item.ignoreIndex(100);
                } else if (!isVideoMimeType(pathMimeType)) {
                    item.setIndex(getIconResForMimeType(pathMimeType));
                }

                item.setFolder(file);

                //extract file name - must strip fa prefix if there is one
                String fileNameNoExt = FileUtils.getFileNameWithoutExtension(file);
                // Removes only the first marker of the form _fa<digits>fa, wherever it appears;
                // for example "photo_fa12fa" becomes "photo".
                fileNameNoExt = fileNameNoExt.replaceFirst("_fa[0-9]+fa", "");

                //camera files follow a pattern. Extract the name w/o the counters
                Matcher matcher = Pattern.compile("((IMG|JPEG)_[0-9]{8}_[0-9]{6})_[0-9]+").matcher(fileNameNoExt);
                // The pattern must match the whole name, so "IMG_12345678_123456_2" becomes
                // "IMG_12345678_123456", while a name with any extra text is left unchanged.
                // Because the fa marker is stripped first, "IMG_12345678_123456_2_fa7fa" also ends
                // up as "IMG_12345678_123456".
                if (matcher.matches()) {
                    fileNameNoExt = matcher.group(1);
                }

                item.setName(fileNameNoExt);

                item.setSuffix(FileUtils.getFileExtension(file, true));
                item.setPrefix("");

                models.add(item);
            }
        }
        // The rewind is needed because the first pass left the cursor after its last row.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            int idIndex = c.getColumnIndex(MediaStore.Images.Media._ID);
            int dataIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
            // In a do-while loop, continue jumps straight to the loop condition. moveNext must
            // therefore be advanced before each continue, or the loop would read the same row
            // again and again.
            boolean moveNext = true;

            do {
                AttachmentNamingModel item = new AttachmentNamingModel();

                //first check if the file is valid
                String filePath = c.getString(dataIndex);
                // A row whose file is gone yields no model at all. Its path is already in
                // mediaPaths, so the path-only pass above skipped it as well.
                if (filePath == null || !new File(filePath).exists()) {
                    moveNext = c.moveToNext();
                    continue;
                }

                // The model is added before its fields are set; the list holds the same object, so
                // it sees the values set below.
                models.add(item);

                //next grab the media id
                int id = Integer.parseInt(c.getString(idIndex));

                // Unlike path-only items, these names keep any fa marker and camera counter,
                // because neither pattern is applied on this path.
                item.setFolder(filePath);

                //extracts file name - could contain a fa prefix
                item.setName(FileUtils.getFileNameWithoutExtension(filePath.substring(filePath.lastIndexOf("/") + 1)));
                item.setSuffix(FileUtils.getFileExtension(filePath, true));
                item.setPrefix("");

                item.ignoreIndex(id);

                moveNext = c.moveToNext();

            } while (moveNext);
        }
        // Closed only after both passes, since both read the same cursor.
        if (c != null) {
            c.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attachment_item_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // A grid layout is used only for column counts above 1.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
            // The adapter receives the models list that onCreate built.
            adapter = new MyAttachmentItemRecyclerViewAdapter(models, listener, context);
            recyclerView.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // By default every source file is deleted with the fragment, unless the activity is only
        // being recreated; a caller that still needs the files must clear the flag first.
        if (deleteFilesOnDestroy && (getActivity() == null || !getActivity().isChangingConfigurations())) {
            // Every path from the extras is passed to FileUtils.deleteFile, including paths with
            // no media row and paths whose files were already missing.
            for (String file : filePaths) {
                FileUtils.deleteFile(file);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the fragment keeps no reference to the activity it was detached from.
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnListFragmentInteractionListener {
    }
}
