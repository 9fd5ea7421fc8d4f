/*
 * Tip row with one action button, drawn as either the primary or the secondary button of the
 * layout. When shown, only the chosen button is VISIBLE and it gets buttonText and the enabled
 * state, while buttonListener goes on both buttons unless buttonsDisabled. buttonsHidden hides
 * both buttons and leaves their text, enabled state and listeners as they were.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.widgets.DontPressWithParentButton;

public class TipCellWithButton extends Cell {

    public String text = "";
    public String buttonText = "";
    public boolean buttonsDisabled;
    public boolean buttonsHidden;
    /**
     * A null listener leaves both buttons without a click handler even when they are enabled.
     */
    public View.OnClickListener buttonListener = null;
    public boolean hasPrimaryButton;

    @Override
    protected BackState getBackState() {
        return BackState.CONTENT;
    }

    @Override
    public int getLayoutId() {
        return R.layout.cell_tip_button;
    }

    public static class TipCellWithButtonView extends Cell.CellView<TipCellWithButton> {

        private TextView messageView;
        private DontPressWithParentButton primaryButton;
        private DontPressWithParentButton secondButton;

        public TipCellWithButtonView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {
            messageView=findView(R.id.txtTip);
            secondButton=findView(R.id.secondaryButton);
            primaryButton=findView(R.id.button);
        }

        @Override
        protected void onCellBound() {
            messageView.setText(cell.text);
            if (cell.buttonsHidden) {
                primaryButton.setVisibility(View.INVISIBLE);
                secondButton.setVisibility(View.INVISIBLE);
            } else {
                if (cell.hasPrimaryButton) {
                    primaryButton.setText(cell.buttonText);
                    // INVISIBLE keeps the hidden button's space, so the shown one keeps its place
                    // in the layout.
                    secondButton.setVisibility(View.INVISIBLE);
                    primaryButton.setVisibility(View.VISIBLE);
                    primaryButton.setEnabled(!cell.buttonsDisabled);
                } else {
                    secondButton.setText(cell.buttonText);
                    secondButton.setVisibility(View.VISIBLE);
                    primaryButton.setVisibility(View.INVISIBLE);
                    secondButton.setEnabled(!cell.buttonsDisabled);
                }
                if (cell.buttonsDisabled) {
                    secondButton.setOnClickListener(null);
                    primaryButton.setOnClickListener(null);
                } else {
                    // The same listener goes on both buttons, the hidden one included; it receives
                    // the clicked button as its argument.
                    secondButton.setOnClickListener(cell.buttonListener);
                    primaryButton.setOnClickListener(cell.buttonListener);
                }
            }
        }
    }
}
