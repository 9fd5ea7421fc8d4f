/*
 * Compound view showing a customer's name, phone and email, with a call button and an optional
 * action button. initView inflates the layout into this view and routes clicks from both buttons
 * to onClick. setCustomer stores the customer and refreshes texts and button states through
 * updateViews. The call button dials the customer's number, and the action button notifies the
 * registered CustomerCardListener.
 */
package com.ixsatra.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.utils.ActivityHelper;
import com.ixsatra.app.utils.StringUtils;

public class CustomerCard extends RelativeLayout implements android.view.View.OnClickListener
{
	public interface CustomerCardListener
	{
		void onCustomerActionClicked(View v);
	}

	private View rootView;
	private Customer customer;
	private CustomerCardListener listener;

	public CustomerCard(Context context, AttributeSet attributes)
	{
		super(context, attributes);

		initView(context);
	}

	protected void initView(Context context)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		// Inflating with this view as root attaches the layout's children to the card, so later
		// findViewById calls on rootView find them.
		rootView = inflater.inflate(R.layout.customer_card, this);

		// call button and action button
		rootView.findViewById(R.id.customer_card_call_button).setOnClickListener(this);
		rootView.findViewById(R.id.customer_card_action_button).setOnClickListener(this);
	}

	protected void updateViews()
	{
		// With no customer both buttons are disabled, and the name, phone and email texts keep
		// whatever they showed before.
		if (customer == null)
		{
			rootView.findViewById(R.id.customer_card_call_button).setEnabled(false);
			rootView.findViewById(R.id.customer_card_action_button).setEnabled(false);

			return;
		}

		// Calling is enabled only for a non-null, non-empty telno.
		rootView.findViewById(R.id.customer_card_call_button)
		.setEnabled(customer.getTelno() != null && customer.getTelno().length() > 0);

		((TextView)rootView.findViewById(R.id.customer_card_name)).setText(customer.getName());
		((TextView)rootView.findViewById(R.id.customer_card_telno)).setText(StringUtils.orDash(customer.getTelno()));
		((TextView)rootView.findViewById(R.id.customer_card_email)).setText(StringUtils.orDash(customer.getEmail()));
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.customer_card_call_button: // call button
				// Taps with no customer set do nothing, which also covers a button left enabled
				// from an earlier customer.
				if (customer != null) {
					String phoneNumber = customer.getTelno();
					ActivityHelper.dialNumber(getContext(), phoneNumber);
				}
				break;

			case R.id.customer_card_action_button: // action button
				// Clicks are dropped when no listener is set, and the card itself, not the button,
				// is passed on.
				if (listener != null)
					listener.onCustomerActionClicked(this);
				break;
		}
	}

	public void setActionAvailable(boolean available)
	{
		rootView.findViewById(R.id.customer_card_action_button).setVisibility(available ? View.VISIBLE : View.GONE);
	}

	public void setActionEnabled(boolean enabled)
	{
		rootView.findViewById(R.id.customer_card_action_button).setEnabled(enabled);
		// Enabling also makes the button visible, while disabling leaves its visibility unchanged.
		if (enabled)
			setActionAvailable(true);
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;

		updateViews();
	}

	public void setCustomerCardListener(CustomerCardListener listener)
	{
		this.listener = listener;
	}
}
