/*
 * Shows a crew member as a checkable row with a name, an email and a call button. The user object
 * is kept on the cell, while the checked and selected flags live in EditCell text slots. The
 * constructor fills the slots and calls saveHash, and onCellBound copies them to the views with
 * the change listener detached while the box is set. A user's tap toggles the stored flag and
 * broadcasts CrewCheckboxChanged with the user. The cell survives parceling, with its user written
 * after the EditCell fields.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.User;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.ui.foundation.cell.EditCell;
import com.ixsatra.app.utils.ActivityHelper;
import com.ixsatra.app.utils.StringUtils;

/**
 * Crew member row. The checked state is stored under R.id.crew_checkbox_check_box, the same number used to find the
 * checkbox view. The selected flag is stored under R.id.call.
 */
public class CrewCheckboxCell extends EditCell {

    /**
     * Not held in a text slot, so writeToParcel and the parcel constructor carry it separately.
     */
    private User user;

    public boolean isSelected() {
        return Boolean.parseBoolean(getTextOrNull(R.id.call));
    }

    public User getUser() {
        return user;
    }

    public boolean isChecked() {
        return Boolean.parseBoolean(getTextOrNull(R.id.crew_checkbox_check_box));
    }

    public void setChecked(boolean checked) {
        setText(R.id.crew_checkbox_check_box, Boolean.toString(checked));
    }

    @Override
    public int getLayoutId() {
        return R.layout.listitem_crew_checkbox;
    }

    public CrewCheckboxCell() {
    }

    /**
     * saveHash comes last, after both flags are stored.
     */
    public CrewCheckboxCell(User user, boolean checked, boolean selected) {
        super();

        this.user = user;

        this.setText(R.id.crew_checkbox_check_box, Boolean.toString(checked));
        this.setText(R.id.call, Boolean.toString(selected));
        this.saveHash();
    }

    public static class CrewCheckboxCellView extends Cell.CellView<CrewCheckboxCell> {
        private TextView titleView;
        private TextView subtitleView;
        private CheckBox checkBox;
        private View callView;

        public CrewCheckboxCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        /**
         * Flips the stored flag rather than reading the checked argument: a stored false becomes
         * true and is saved before the broadcast.
         */
        private final CompoundButton.OnCheckedChangeListener checkListener = (checkBox, checked) -> {
            boolean newState = !cell.isChecked();

            cell.setChecked(newState);
            new CrewCheckboxCell.CrewCheckboxChanged(CrewCheckboxCell.getUser(cell)).broadcast();
        };

        @Override
        protected void onCellBound() {
            titleView.setText(CrewCheckboxCell.getUser(cell).getUserName());
            subtitleView.setText(CrewCheckboxCell.getUser(cell).getEmailAddress());

            // The listener is removed while the stored state is applied. CompoundButton.setChecked
            // calls it on a change, which would flip the stored flag and broadcast on a mere
            // rebind.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(cell.isChecked());

            callView.setOnClickListener(new CrewCheckboxCellView.CallButtonHandler());

            checkBox.setOnCheckedChangeListener(checkListener);

            // Only selected rows show the call button; a blank phone number keeps it visible but
            // disabled.
            callView.setVisibility(cell.isSelected() ? View.VISIBLE : View.GONE);
            callView.setEnabled(!StringUtils.isBlank(CrewCheckboxCell.getUser(cell).getTelno()));
        }

        @Override
        protected void onCreateViews() {
            titleView = (TextView) findView(R.id.crew_member_checkbox_name_view);
            subtitleView = (TextView) findView(R.id.crew_checkbox_subtitle_view);
            checkBox = (CheckBox) findView(R.id.crew_checkbox_check_box);
            callView = findView(R.id.call);
        }


        private class CallButtonHandler implements OnClickListener {

            @Override
            public void onClick(View v) {
                String telno = CrewCheckboxCell.getUser(cell).getTelno();
                ActivityHelper.dialNumber(getContext(), telno);
            }

        }

    }

    static User getUser(CrewCheckboxCell crewCheckboxCell) {
        return crewCheckboxCell.user;
    }

    public static final Parcelable.Creator<EditCell> CREATOR = new Parcelable.Creator<EditCell>() {
        @Override
        public CrewCheckboxCell createFromParcel(Parcel parcel) {
            return new CrewCheckboxCell(parcel);
        }

        @Override
        public CrewCheckboxCell[] newArray(int i) {
            return new CrewCheckboxCell[i];
        }
    };

    /**
     * Reads the user after EditCell's fields, matching the order writeToParcel writes them, so
     * changing one order means changing the other.
     */
    public CrewCheckboxCell(Parcel parcel) {
        super(parcel);

        user = parcel.readParcelable(User.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);

        parcel.writeParcelable(user, 0);
    }

    public static class CrewCheckboxChanged extends FAINTENT {
        public CrewCheckboxChanged() {
        }

        public CrewCheckboxChanged(User user) {
            putExtra("user", user);
        }
    }
}
