/*
 * Compound view that inflates a card layout, lists attachments from a JSON array in a RecyclerView
 * and forwards taps to an AttachmentsCardListener. Each row shows the name and caption of one JSON
 * object, plus a delete button shown only while editing is enabled. Row taps and delete taps
 * report the row position, and the card's action button reports the card itself. With no listener
 * set, all taps are ignored.
 */
package com.ixsatra.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixsatra.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A card listing attachments, with an action button and optional delete buttons on each item.
 */
public class AttachmentsCard extends RelativeLayout implements View.OnClickListener {

    private View rootView;
    private RecyclerView recyclerView;
    private AttachmentsAdapter adapter;
    /**
     * Backing data for the adapter; elements are read as JSON objects with name and caption
     * fields, and null means an empty list.
     */
    private JSONArray attachments;
    private AttachmentsCardListener listener;
    /**
     * Read in onBindViewHolder, so a change shows only on rows bound afterwards.
     */
    private boolean editEnabled;

    public AttachmentsCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    protected void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        // Inflating with this card as the root attaches the layout straight into this
        // RelativeLayout, so rootView is the card itself.
        rootView = inflater.inflate(R.layout.attachments_layout, this);
        View actionBtnView = rootView.findViewById(R.id.action_btn);
        actionBtnView.setOnClickListener(this);
        recyclerView = rootView.findViewById(R.id.attachments_list);
        TextView headerView = rootView.findViewById(R.id.header_title);
        headerView.setText(R.string.fragment_fill_form_picture_header_3);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new AttachmentsAdapter();
        recyclerView.setAdapter(adapter);
    }

    protected void notifyItemSelected(int position) {
        AttachmentsCard.AttachmentsCardListener listener = this.listener;
        if (listener != null) {
            listener.onItemSelected(position);
        }
    }

    protected void notifyItemDeleted(int position) {
        AttachmentsCard.AttachmentsCardListener listener = this.listener;
        if (listener != null) {
            listener.onItemDeleted(position);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_btn:
                AttachmentsCard.AttachmentsCardListener listener = this.listener;
                if (listener != null) {
                    listener.onActionClicked(this);
                }
                break;
        }
    }

    //region Adapter

    protected class AttachmentsAdapter extends RecyclerView.Adapter<AttachmentsAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder implements OnClickListener {
            public View itemView;
            public TextView titleView;
            public TextView captionView;
            public TextView deleteButton;
            public View separatorView;

            public ViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                titleView = itemView.findViewById(R.id.title);
                captionView = itemView.findViewById(R.id.caption);
                deleteButton = itemView.findViewById(R.id.delete_btn);
                separatorView = itemView.findViewById(R.id.separator);

                deleteButton.setOnClickListener(this);
                this.itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The layout position at tap time is reported, so it matches the row as it is
                // currently drawn.
                int position = getLayoutPosition();
                // The delete button reports a delete, and a tap anywhere else on the row reports a
                // selection.
                switch (v.getId()) {
                    case R.id.delete_btn:
                        notifyItemDeleted(position);
                        break;
                    default:
                        notifyItemSelected(position);
                        break;
                }
            }
        }

        @Override
        public AttachmentsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new view
            View itemView = LayoutInflater.from(parent
                    .getContext())
                    .inflate(R.layout.linked_attachment_list_item, parent, false);
            return new AttachmentsCard.AttachmentsAdapter.ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(AttachmentsAdapter.ViewHolder holder, int position) {
            // optJSONObject returns null for a missing or non-object element, and then the holder
            // keeps whatever text it last showed.
            JSONObject attachment = attachments.optJSONObject(position);
            if (attachment != null) {
                holder.titleView.setText(attachment.optString("name"));
                String caption = attachment.optString("caption");
                // An empty or missing caption shows the caption hint instead, since optString
                // yields an empty string for a missing key.
                if (caption.length() > 0) {
                    holder.captionView.setText(caption);
                } else {
                    holder.captionView.setText(R.string.caption_hint);
                }
            }
            // The first row has no separator above it; every later row does.
            holder.separatorView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            holder.deleteButton.setVisibility(editEnabled ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            // A null array counts as zero rows.
            return attachments == null ? 0 : attachments.length();
        }
    }

    //endregion Adapter

    //region Callbacks

    public interface AttachmentsCardListener {
        void onItemSelected(int position);
        void onItemDeleted(int position);
        void onActionClicked(View view);
    }

    public void setActionButtonLabel(String label) {
        ((Button)rootView.findViewById(R.id.action_btn)).setText(label);
    }

    public void setActionButtonLabel(int labelResId) {
        setActionButtonLabel(getContext().getString(labelResId));
    }

    public void setActionEnabled(boolean enabled) {
        rootView.findViewById(R.id.action_btn).setEnabled(enabled);
    }

    public void setAttachments(JSONArray attachments) {
        this.attachments = attachments;
        View noAttachmentsView = rootView.findViewById(R.id.no_linked_files);
        // The no-linked-files view appears only when the array is empty, and every row is then
        // rebound.
        noAttachmentsView.setVisibility(attachments.length() == 0 ? VISIBLE : GONE);
        adapter.notifyDataSetChanged();
    }

    public void setAttachmentsCardListener(AttachmentsCard.AttachmentsCardListener listener) {
        this.listener = listener;
    }

    public void setEditAttachmentsEnabled(boolean status) {
        // Does not refresh the list; the delete buttons change only when rows are next bound, for
        // example after setAttachments.
        editEnabled = status;
    }

    //endregion Callbacks
}
