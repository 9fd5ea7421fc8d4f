/*
 * Shows a crew-member list in two sections: a header row at position 0, selectable members, a
 * second header at headerPosition, then members below it that are disabled. Null list entries get
 * header holders and non-null entries get member holders, while onBindViewHolder picks header or
 * member binding by position alone, so the list should hold null exactly at 0 and at
 * headerPosition. Selection state is read from the host activity through isUuidSelected and
 * isAllSelected. Checkbox and row clicks are sent back to the activity's selectAllMembers or
 * toggleMember.
 */
package com.ixsatra.app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.R;

import java.util.ArrayList;
import java.util.List;

public class MyCrewMemberRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept as the caller's list (assigned, not copied), so it must only change in ways the adapter
     * is notified of.
     */
    private final List<CrewMember> crewMembers;
    private final CrewMembersNewActivity activity;
    /**
     * Index of the second header; rows between 0 and this index are selectable, rows after it are
     * bound disabled.
     */
    private int headerPosition;
    private int capacity = 2;
    /**
     * Header titles: index 0 is shown at position 0, index 1 at headerPosition.
     */
    private final ArrayList<String> headers = new ArrayList<>(capacity);
    private boolean highlightEnabled = false;
    /**
     * Compared with each member's user uuid so that only the signed-in user's row shows a status
     * line.
     */
    private String currentUserId = "";
    /**
     * Chooses that status text: "start" shows the started text, "begin_travel" the not-started
     * text, anything else hides the status view.
     */
    private String action = "";
    public MyCrewMemberRecyclerViewAdapter(List<CrewMember> items,  CrewMembersNewActivity host, int headerPosition, boolean enableHighlight, String action) {
        crewMembers = items;
        activity =host;
        headers.add(host.getString(R.string.crew_header_assigned));
        headers.add(host.getString(R.string.crew_header_others));
        this.headerPosition = headerPosition;
        this.highlightEnabled = enableHighlight;
        this.currentUserId = FAApplication.getSettings().getUserUuid();
        this.action = action;
    }

    @Override
    public int getItemCount() {
        return crewMembers.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 (header) for null entries, type 0 (member) otherwise; onCreateViewHolder relies
        // on these two values.
        return crewMembers.get(position) != null ? 0 : 1;
    }

    @Override
    public void onBindViewHolder( final RecyclerView.ViewHolder genericHolder, int position) {
        final Context context = genericHolder.itemView.getContext();
        CrewMember crewMember = crewMembers.get(position);
        // Every position other than 0 and headerPosition is bound as a member; the cast and
        // getUser calls assume that entry is non-null.
        if(position>0 && position != headerPosition) {

            ViewHolderCrewMember holder = (ViewHolderCrewMember)genericHolder;
            holder.nameView.setText(crewMember.getUser().getUserName());
            holder.checkBox.setChecked(this.activity.isUuidSelected(crewMember.getUserId()));
            // The user id tag is what makes a click go to toggleMember rather than
            // selectAllMembers.
            holder.checkBox.setTag(crewMember.getUserId());
            if(this.currentUserId.equals(crewMember.getUser().getUuid())) {
                switch (action) {
                    case "start":
                        holder.statusView.setText(R.string.crew_status_started);
                        holder.statusView.setVisibility(View.VISIBLE);
                        break;
                    case "begin_travel":
                        holder.statusView.setText(R.string.crew_status_not_started);
                        holder.statusView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        holder.statusView.setVisibility(View.GONE);
                        break;
                }
            } else {
                holder.statusView.setVisibility(View.GONE);
            }
            // Highlighting needs both the constructor flag and getStateFlags() equal to exactly 16
            // (an equality test, not a bit test).
            boolean useHighlights = highlightEnabled && crewMember.getStateFlags()==16;
            Drawable drawable;
            int colorId;
            // Checked in this order, so a member that is both scheduled and started gets the
            // scheduled icon; the started case has no highlighted variant.
            if (crewMember.isScheduled()) {
                drawable = context.getDrawable(useHighlights ? R.drawable.ic_crew_started_highlighted : R.drawable.ic_crew_started);
                colorId = R.color.time_state_scheduled;
            } else if (crewMember.isStarted()) {
                drawable = context.getDrawable(R.drawable.ic_crew_done);
                colorId = R.color.crew_status_started_text;
            } else if (crewMember.isPaused()) {
                drawable = context.getDrawable(useHighlights ? R.drawable.ic_crew_paused_highlighted : R.drawable.ic_crew_paused);
                colorId = R.color.crew_status_paused_text;
            } else {
                drawable = context.getDrawable(useHighlights ? R.drawable.ic_crew_todo_highlighted : R.drawable.ic_crew_todo);
                colorId = R.color.time_state_travel;
            }
            holder.iconView.setImageDrawable(drawable);
            // Plain icons are tinted with the state colour, while highlighted ones keep their own
            // colours; the filter must be cleared because a recycled holder may still carry a tint
            // from an earlier row.
            if(!useHighlights) {
                holder.iconView.setColorFilter(context.getResources().getColor(colorId));
            } else {
                holder.iconView.clearColorFilter();
            }

            // Stored so the click listeners toggle whichever member this holder is currently bound
            // to.
            holder.member = crewMember;

            // Both branches set the enabled state because recycled holders keep whatever state
            // their previous row gave them.
            if(position > headerPosition) {
                genericHolder.itemView.setEnabled(false);
                holder.checkBox.setEnabled(false);
            } else {
                genericHolder.itemView.setEnabled(true);
                holder.checkBox.setEnabled(true);
            }
        } else {
            if(position == 0) {
                ViewHolderHeader genericHeader = (ViewHolderHeader)genericHolder;
                // The top header's checkbox mirrors whether the activity reports every member
                // selected.
                genericHeader.checkBox.setChecked(this.activity.isAllSelected());
                genericHeader.checkBox.setVisibility(View.VISIBLE);
                genericHeader.titleView.setVisibility(View.VISIBLE);
                genericHeader.messageView.setText(this.headers.get(0));
                genericHolder.itemView.setEnabled(true);
            } else if (position == headerPosition) {
                ViewHolderHeader genericHeader = (ViewHolderHeader)genericHolder;
                genericHeader.checkBox.setVisibility(View.GONE);
                genericHeader.titleView.setVisibility(View.GONE);
                genericHeader.messageView.setText(this.headers.get(1));
                genericHolder.itemView.setEnabled(false);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView;
        // View type 0 gets the member layout; any other type gets the header layout.
        if (viewType == 0) {
             itemView = LayoutInflater.from(this.activity)
                    .inflate(R.layout.crew_member_item, null);
            return new ViewHolderCrewMember(itemView);
        } else {
            itemView = LayoutInflater.from(this.activity)
                    .inflate(R.layout.crew_member_header, null);
            return new ViewHolderHeader(itemView);
        }

    }

    public class ViewHolderCrewMember extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView statusView;
        public ImageView iconView;
        public CheckBox checkBox;

        public CrewMember member;
        public ViewHolderCrewMember(View v) {
            super(v);

            this.nameView = v.findViewById(R.id.my_crew_member_name_view);
            this.statusView = v.findViewById(R.id.my_crew_member_status_view);
            this.iconView = v.findViewById(R.id.my_crew_member_icon_view);
            this.checkBox = v.findViewById(R.id.my_crew_member_check_box);
            // The holder is not bound yet while its constructor runs, so getAdapterPosition
            // returns NO_POSITION (-1). Listeners are therefore attached whenever headerPosition
            // is zero or more, whatever row the holder shows later.
            if(getAdapterPosition()<headerPosition){
                this.checkBox.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(final View view) {
                        // A checkbox click passes false to the activity, while the row click below
                        // passes true, so the activity can tell which view started the change.
                        if (checkBox.getTag() == null) {
                            activity.selectAllMembers(checkBox, false);
                        }else {
                            MyCrewMemberRecyclerViewAdapter.this.activity.toggleMember(member, checkBox, false);
                        }
                    }

                });
                // For a view that is not yet attached, getRootView returns the view itself, so
                // this listener goes on the item row.
                v.getRootView().setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(final View view) {
                        if (checkBox.getTag() == null) {
                            activity.selectAllMembers(checkBox, true);
                        }else {
                            MyCrewMemberRecyclerViewAdapter.this.activity.toggleMember(member, checkBox, true);
                        }
                    }

                });
            } else
            {
                // Holders skipped above start disabled; onBindViewHolder resets enabled state on
                // every bind anyway.
                v.setEnabled(false);
            }
        }
    }

    public class ViewHolderHeader extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView messageView;
        public CheckBox checkBox;

        public CrewMember member;


        public ViewHolderHeader(View view) {
            super(view);
             this.titleView= view.findViewById(R.id.my_crew_member_title_view);
             this.messageView = view.findViewById(R.id.message);
             this.checkBox = view.findViewById(R.id.my_crew_member_check_box);
            // As with member rows, getAdapterPosition is -1 here, so listeners are attached unless
            // headerPosition is -1. onBindViewHolder sets no tag on header checkboxes, so their
            // clicks go to selectAllMembers.
            if(getAdapterPosition() != headerPosition) {
                this.checkBox.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(final View view) {
                        if (checkBox.getTag() == null) {
                            activity.selectAllMembers(checkBox, false);
                        }else {
                            MyCrewMemberRecyclerViewAdapter.this.activity.toggleMember(member, checkBox, false);
                        }
                    }
                });
                view.getRootView().setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(final View view) {
                        if (checkBox.getTag() == null) {
                            activity.selectAllMembers(checkBox, true);
                        }else {
                            MyCrewMemberRecyclerViewAdapter.this.activity.toggleMember(member, checkBox, true);
                        }
                    }
                });
            }
        }

    }
}
