/*
 * Renders a tappable row for one crew member in the task-reassignment list. Binding picks a status
 * avatar from the member's state, shows the user name and attaches a CrewPickedToReassignTask
 * intent that carries the member to the whole row. The caller must set member, job and selectable
 * before the cell is bound, because binding dereferences member and passes job to isAllowed.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.User;
import com.ixsatra.app.ui.CrewMembersReassignTaskFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.CrewMember;

public class CrewMemberLinkCell extends Cell {
    public CrewMember member;
    public boolean selectable;
    public Job job;

    public static class CrewMemberLinkCellView extends CellView<CrewMemberLinkCell> {
        private TextView nameView;
        private ImageView avatarView;
        private ImageView statusIconView;

        public CrewMemberLinkCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCellBound() {
            final User user = cell.member.getUser();

            // The warning icon shows only when the member is not allowed on the job and the row is
            // not selectable. For example, isAllowed=false with selectable=true gives INVISIBLE.
            // INVISIBLE keeps the icon's space in the layout.
            statusIconView.setVisibility(cell.member.isAllowed(cell.job) || cell.selectable ? View.INVISIBLE : View.VISIBLE);

            int avatar;
            // The checks run in a fixed order and the first match wins, so a member in transit
            // always gets the traveling icon. A member matching no state falls back to the
            // not-started icon.
            if (cell.member.isInTransit()) {
                avatar = R.drawable.icon_crew_traveling;
            } else if (cell.member.isScheduled()) {
                avatar = R.drawable.icon_crew_not_started;
            } else if (cell.member.isStarted()) {
                avatar = R.drawable.icon_crew_started;
            } else if (cell.member.isPaused()) {
                avatar = R.drawable.icon_crew_paused;
            } else if (cell.member.isDone()) {
                avatar = R.drawable.icon_crew_done;
            } else if (cell.member.isNoShow()) {
                avatar = R.drawable.icon_crew_no_show;
            } else {
                avatar = R.drawable.icon_crew_not_started;
            }

            avatarView.setImageResource(avatar);
            nameView.setText(user.getUserName());
            attachIntent(new CrewMembersReassignTaskFragment.CrewPickedToReassignTask(cell.member));
        }

        @Override
        protected void onCreateViews() {
            avatarView = findView(R.id.crew_member_link_avatar_view);
            nameView = findView(R.id.crew_member_link_name_view);
            statusIconView = findView(R.id.status_icon);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.cell_crew_member_link;
    }

}
