/*
 * A banner cell about login or settings state. Everything is wired once in onCreateViews, and
 * onCellBound does nothing. When settings are complete it shows a heading and an OK button that
 * dismiss the banner, and tapping the notification calls onBannerClick. Otherwise the whole cell
 * carries a LoginJump intent.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.BannerInterface;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class LoginNotificationCell extends Cell {

    /**
     * The banner callbacks must be set before the view is created, because the view copies this
     * field during onCreateViews.
     */
    public BannerInterface banner;

    public LoginNotificationCell(){
        super();
    }


    /*implementations*/

    @Override
    public int getLayoutId(){
        return R.layout.cell_login_notification;
    }

    public static class LoginNotificationCellView extends CellView<LoginNotificationCell> {

        private BannerInterface banner;

        public LoginNotificationCellView(Cell cell, Context context, ViewGroup group) {
            super(cell, context, group);
        }

        /**
         * Settings state and the banner are read only here, so rebinding the same view to another
         * cell does not update them.
         */
        @Override
        protected void onCreateViews() {

            // The view keeps its own reference, so later changes to cell.banner do not reach the
            // click handlers.
            banner = cell.banner;

            // In the settings-complete branch the explanatory text is hidden and the OK button is
            // made visible, so the OK and outer click listeners are only reachable in that case.
            if(FAApplication.isSettingsComplete()){
                ((TextView)findViewById(R.id.heading_text)).setText(R.string.LoginNotificationCell_Heading);
                ((TextView)findViewById(R.id.login_notifiction_text)).setVisibility(GONE);
                Button okButton = (Button) findViewById(R.id.ok_button);
                okButton.setVisibility(VISIBLE);
                okButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        banner.onBannerDismiss();
                    }
                });
                ((LinearLayout)findViewById(R.id.login_notification)).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        banner.onBannerClick();
                    }
                });
            }else{
                // Without completed settings, tapping the cell sends a LoginJump instead of the
                // banner callbacks.
                attachIntent(new LoginJump());
            }

        }

        @Override
        protected void onCellBound() {}

        @Override
        protected boolean hasTopDivider() {
            return false;
        }

    }

    /**
     * Carries no data; its type alone identifies the jump.
     */
    public static class LoginJump extends FAINTENT {}

    @Override
    protected BackState getBackState() {
        return BackState.CONTENT;
    }

}
