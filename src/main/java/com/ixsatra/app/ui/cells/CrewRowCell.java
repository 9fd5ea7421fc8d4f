/*
 * Renders an expandable row for one crew member in the crew list. The row has a status avatar,
 * name, phone, email, a call button that dials the user's number, and an extras area. Binding
 * first resets every widget's text, listener and visibility so that a view bound earlier keeps
 * nothing stale. It then applies the cell's flags. In reassigning mode the row sends
 * CrewPickedToReassign with the user; otherwise it sends CrewMemberExpandOrContract with the
 * member.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.User;
import com.ixsatra.app.ui.CrewFragment;
import com.ixsatra.app.ui.CrewMembersFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.ActivityHelper;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.StringUtils;

public class CrewRowCell extends Cell {
    public CrewMember member;

    /**
     * showExtras shows the extras area, and showDetails controls the divider's visibility.
     * selected switches the divider to the highlight background, but only when reassigning is
     * false.
     */
    public boolean showExtras;
    public boolean selected;
    public boolean reassigning;
    public boolean showDetails;
    public boolean highlighted;

    @Override
    public int getLayoutId() {
        return R.layout.cell_crew_row;
    }

    public static class CrewRowCellView extends CellView<CrewRowCell> {
        private ImageView statusIconView;
        private TextView nameView;
        private TextView phoneView;
        private TextView emailView;
        private View extrasView;
        private View callButton;
        private View dividerView;

        public CrewRowCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        /**
         * Reads cell.member when clicked, so it dials the number of whichever cell is bound at
         * that moment.
         */
        private class CallButtonHandler implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                User user = cell.member.getUser();
                ActivityHelper.dialNumber(getContext(), user.getTelno());
            }
        }

        @Override
        protected void onCellBound() {
            nameView.setText("");
            phoneView.setText("");
            emailView.setText("");
            extrasView.setVisibility(View.INVISIBLE);
            callButton.setVisibility(View.VISIBLE);
            callButton.setEnabled(true);
            callButton.setOnClickListener(null);
            // Only the background choice here lasts: the divider's visibility is set again below
            // from showDetails. In reassigning mode this bind sets no background at all.
            if (cell.reassigning) {
                dividerView.setVisibility(View.GONE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
                dividerView.setBackgroundResource(R.drawable.divider_horizontal);
            }

            final User user = cell.member.getUser();

            int avatar;
            // Uses the same first-match order as the link cell: transit, scheduled, started,
            // paused, done, no-show, then the not-started fallback.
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

            statusIconView.setImageResource(avatar);
            nameView.setText(user.getUserName());
            phoneView.setText(user.getTelno());
            emailView.setText(user.getEmailAddress());

            // A blank number disables the button but leaves it visible, and its listener stays
            // null from the reset above.
            if (StringUtils.isBlank(user.getTelno())) {
                callButton.setEnabled(false);
            } else {
                callButton.setOnClickListener(new CallButtonHandler());
            }

            extrasView.setVisibility(cell.showExtras ? View.VISIBLE : View.GONE);
            // INVISIBLE rather than GONE keeps the divider's space, so rows keep the same height
            // whether or not details are shown.
            dividerView.setVisibility(cell.showDetails ? View.VISIBLE : View.INVISIBLE);

            if (cell.selected && !cell.reassigning) {
                dividerView.setBackgroundResource(R.drawable.divider_horizontal_hl);
            }

            // The whole row sends one of two intents. The reassigning intent carries the User,
            // while the expand intent carries the CrewMember.
            if (cell.reassigning) {
                attachIntent(new CrewMembersFragment.CrewPickedToReassign(cell.member.getUser()));
            } else {
                attachIntent(new CrewFragment.CrewMemberExpandOrContract(cell.member));
            }
        }

        @Override
        protected void onCreateViews() {
            statusIconView = findView(R.id.user_avatar);
            nameView = findView(R.id.user_name);
            phoneView = findView(R.id.user_phone);
            emailView = findView(R.id.user_email);
            extrasView = findView(R.id.crew_row_extras_stub);
            callButton = findView(R.id.call_button);
            dividerView = findView(R.id.divider);
        }
    }

}
