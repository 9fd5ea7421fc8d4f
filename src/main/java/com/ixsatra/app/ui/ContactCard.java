/*
 * Compound view that inflates contact_card into itself and displays one Contact. setContact stores
 * the contact and calls refresh, which switches between an empty state and a content state and
 * fills in the name, phone and email. The call button dials the contact, and the swap button
 * forwards clicks to a ContactCardListener. setAllowSwapContact is read only inside refresh, so it
 * must be set before setContact to affect the card.
 */
package com.ixsatra.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.utils.ActivityHelper;
import com.ixsatra.app.utils.StringUtils;

public class ContactCard extends RelativeLayout implements View.OnClickListener {

    public interface ContactCardListener {
        void onSwapClick(View view);
    }

    public enum ActionButtonType {
        Move,
        Edit
    }

    private Contact contact;
    private View rootView;
    private ContactCardListener listener;

    /**
     * Only the empty state reads this flag; the content state shows the swap button whatever its
     * value.
     */
    private Boolean allowSwapContact = false;

    public ContactCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    protected void showEmptyState() {
        rootView.findViewById(R.id.contactName).setVisibility(View.GONE);
        rootView.findViewById(R.id.contactCallBtn).setVisibility(View.GONE);
        rootView.findViewById(R.id.contactDetailsLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.noContacAssigned).setVisibility(View.VISIBLE);
        // When swapping is allowed, the empty state shows the move icon. The content state never
        // resets the icon, so the button keeps whichever icon was set last.
        if (allowSwapContact) {
            rootView.findViewById(R.id.swapContactBtn).setVisibility(View.VISIBLE);
            setActionButtonType(ActionButtonType.Move);
        } else {
            rootView.findViewById(R.id.swapContactBtn).setVisibility(View.GONE);
        }
    }

    protected void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Because the root is not null, inflate attaches the layout to this view and returns it,
        // so rootView is the card itself.
        rootView = inflater.inflate(R.layout.contact_card, this);

        rootView.findViewById(R.id.contactCallBtn).setOnClickListener(this);
        rootView.findViewById(R.id.swapContactBtn).setOnClickListener(this);
    }

    protected void showContentState() {
        rootView.findViewById(R.id.contactName).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.contactCallBtn).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.swapContactBtn).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.contactDetailsLayout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.noContacAssigned).setVisibility(View.GONE);
    }

    protected void refresh() {
        if (contact == null) {
            showEmptyState();
            return;
        }
        showContentState();

        //call button
        String phone = contact.getTelno();
        // A null or empty number disables the button, and a disabled button receives no clicks, so
        // onClick only dials when there is a number.
        rootView.findViewById(R.id.contactCallBtn).setEnabled(phone != null && phone.length() > 0);

        //populate name, telephone and email
        ((TextView) rootView.findViewById(R.id.contactName)).setText(contact.getFullName());
        ((TextView) rootView.findViewById(R.id.contactPhone)).setText(StringUtils.orDash(contact.getTelno()));
        ((TextView) rootView.findViewById(R.id.contactEmail)).setText(StringUtils.orDash(contact.getEmail()));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.contactCallBtn) {
            // A click before any contact is set does nothing.
            if (contact == null)
                return;

            String phone = contact.getTelno();
            ActivityHelper.dialNumber(getContext(), phone);
        } else if (id == R.id.swapContactBtn) {
            // Without a registered listener, the swap click is ignored.
            if (listener != null) {
                listener.onSwapClick(this);
            }
        }
    }

    /**
     * Changes only the button's image; its visibility and enabled state are set elsewhere.
     */
    public void setActionButtonType(ActionButtonType type) {
        switch (type) {
            case Move:
                ((ImageButton) rootView.findViewById(R.id.swapContactBtn)).setImageResource(R.drawable.ic_move);
                break;
            case Edit:
                ((ImageButton) rootView.findViewById(R.id.swapContactBtn)).setImageResource(R.drawable.ic_edit);
                break;
        }
    }

    public void setActionEnabled(boolean enabled) {
        rootView.findViewById(R.id.swapContactBtn).setEnabled(enabled);
    }

    public void setAllowSwapContact(boolean allowSwapContact) {
        this.allowSwapContact = allowSwapContact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
        refresh();
    }

    public void setContactCardListener(ContactCardListener listener) {
        this.listener = listener;
    }
}
