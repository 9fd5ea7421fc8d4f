/*
 * Binds editable attachment rows and writes edits straight back into the shared list of
 * AttachmentNamingModel items. onBindViewHolder fills each row's thumbnail, description, name and
 * subtitle from its item. The text watchers in ViewHolder then copy the name field into the item's
 * prefix and the description field into its name, using the holder's current adapter position.
 * Because setText during binding also fires these watchers, binding writes the same values back
 * and refreshes the character counter.
 */
package com.ixsatra.app.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixsatra.app.data.models.AttachmentNamingModel;
import com.ixsatra.app.R;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.Glide;

/**
 * {@link RecyclerView.Adapter} that displays {@link AttachmentNamingModel} items and lets the user
 * edit their names and descriptions.
 */
public class MyAttachmentItemRecyclerViewAdapter extends RecyclerView.Adapter<MyAttachmentItemRecyclerViewAdapter.ViewHolder> {

    private final List<AttachmentNamingModel> items;
    private final AttachmentsNamingNewFragment.OnListFragmentInteractionListener listener;
    private Context context;
    /**
     * Holds each item's prefix at construction, with an empty string for a null prefix; later
     * edits don't update it.
     */
    private ArrayList<String> itemNames;

    public MyAttachmentItemRecyclerViewAdapter(List<AttachmentNamingModel> itemList,
                                               AttachmentsNamingNewFragment.OnListFragmentInteractionListener listener,
                                               Context ctx) {
        items = itemList;
        itemNames = new ArrayList<String>(items.size());
        for (AttachmentNamingModel attachment: items) {
            itemNames.add((attachment.getPrefix() != null) ? attachment.getPrefix() : "");
        }
        this.listener = listener;
        context = ctx;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_attachment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        AttachmentNamingModel itemAtPosition = items.get(position);
        itemAtPosition.getFolder();
        // An index of 0 loads the folder path with Glide, center-cropped and with a half-size
        // thumbnail first; any other index is used directly as a drawable resource id.
        if (itemAtPosition.getIndex() == 0) {
            // Load the image from its path
            Glide.with(context)
                    .load(itemAtPosition.getFolder())
                    .thumbnail(0.5f)
                    .centerCrop()
                    .into(holder.thumbnailView);
        } else {
            holder.thumbnailView.setImageResource(itemAtPosition.getIndex());
        }

        holder.descriptionEditText.setText(itemAtPosition.getName());

        holder.nameEditText.setText(itemAtPosition.getPrefix());
        // The tag records the bound position on the name field.
        holder.nameEditText.setTag(position);
        holder.subtitleView.setText(itemAtPosition.getSuffix());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView thumbnailView;
        public final TextView subtitleView;
        public final TextView counterView;
        public final EditText nameEditText;
        public final EditText descriptionEditText;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            thumbnailView = (ImageView) view.findViewById(R.id.thumbnail);
            subtitleView = (TextView) view.findViewById(R.id.my_attachment_item_subtitle_view);
            counterView = (TextView) view.findViewById(R.id.my_attachment_item_counter_view);
            nameEditText = (EditText) view.findViewById(R.id.my_attachment_item_name_edit_text);
            // Names are capped at 4096 characters, the same limit the counter below counts down
            // from.
            nameEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4096) });
            nameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The item is looked up by adapter position at edit time, so a recycled holder
                    // writes to the row it currently shows.
                    AttachmentNamingModel currentItem = items.get(getAdapterPosition());
                    currentItem.setPrefix(s.toString());
                    // Remaining characters: a 100-character name leaves 3996, shown through the
                    // characters-left format string.
                    int left = 4096 - s.length();
                    counterView.setText(String.format(context.getString(R.string.characters_left_format), left));
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            descriptionEditText = (EditText) view.findViewById(R.id.my_attachment_item_description_edit_text);
            descriptionEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The description field is stored as the item's name, not as a separate
                    // description.
                    AttachmentNamingModel currentItem = items.get(getAdapterPosition());
                    currentItem.setName(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        @Override
        public String toString() {
            return super.toString() + " '" + nameEditText.getText() + "'";
        }
    }
}
