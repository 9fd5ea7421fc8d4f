/*
 * Card view with a title and an action button. Clicks on the button are forwarded to a registered
 * NoElementCardListener.
 */
package com.ixsatra.app.ui;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsatra.app.R;

public class NoElementCard extends RelativeLayout implements View.OnClickListener {

    private View rootView;
    private NoElementCardListener listener;


    /**
     * onActionPressed receives the card itself as the view, not the button that was clicked.
     */
    public interface NoElementCardListener {
        public void onActionPressed(View view);
    }


    @Override
    public void onClick(View v) {
        // Only clicks from the view with id action_button are forwarded, and only after a listener
        // is set; any other id is ignored.
        switch (v.getId()) {

            case R.id.action_button:
                if (listener != null) listener.onActionPressed(this);
                break;
        }
    }


    public void setNoElementCardListener(NoElementCardListener listener) {
        this.listener = listener;
    }


    /**
     * Both setTitle overloads write into the TextView with id title found under rootView.
     */
    public void setTitle(String title) {
        ((TextView) rootView.findViewById(R.id.title)).setText(title);
    }

    public void setTitle(int titleResId) {
        ((TextView) rootView.findViewById(R.id.title)).setText(titleResId);
    }

    public void setActionButtonLabel(String label) {

    }

    protected NoElementCard() {
        super(null);
    }
}
