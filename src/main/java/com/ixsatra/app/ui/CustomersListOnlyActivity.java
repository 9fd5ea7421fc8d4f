/*
 * Hosts CustomersFragment alone on one screen and hands selection and creation over to
 * CustomersActivity. It tracks the latest search text from Search and SearchClear events so that a
 * selected customer opens CustomersActivity with that same search string attached.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FAActivity;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;

public class CustomersListOnlyActivity extends FASinglePaneActivity {

	private String searchString;

	/**
	 * Adds the remembered search text as "search_string" (null before any search or after a
	 * clear), then launches CustomersActivity with the selection message.
	 */
	private FAReceiver<CustomersFragment.CustomerSelected> customerSelectedReceiver = new
			FAReceiver<CustomersFragment.CustomerSelected>() {
		@Override
		public void deliver(CustomersFragment.CustomerSelected customerSelected) {

			customerSelected.putExtra("search_string", searchString);

			customerSelected.launch(CustomersListOnlyActivity.this, CustomersActivity.class);
		}
	};

	/**
	 * A newly created customer is forwarded without the search string.
	 */
	private FAReceiver<CustomerFormFragment.CustomerCreated> customerCreatedReceiver = new
			FAReceiver<CustomerFormFragment.CustomerCreated>() {
		@Override
		public void deliver(CustomerFormFragment.CustomerCreated customerCreated) {

			customerCreated.launch(CustomersListOnlyActivity.this, CustomersActivity.class);
		}
	};

	/*
	 * base
	 */

	@Override
	protected void initActivityState(Bundle savedInstanceState) {

	}

	@Override
	protected void registerEventReceivers() {

		super.registerEventReceivers();

		this.registerReceiver(FAActivity.Search.class, new FAReceiver<FAActivity.Search>() {
			@Override
			public void deliver(FAActivity.Search search) {

				CustomersListOnlyActivity.this.searchString = search.getSearchString();
			}
		});

		this.registerReceiver(FAActivity.SearchClear.class, new FAReceiver<FAActivity.SearchClear>() {
			@Override
			public void deliver(FAActivity.SearchClear searchClear) {

				CustomersListOnlyActivity.this.searchString = null;
			}
		});

		this.registerReceiver(CustomersFragment.CustomerSelected.class, this.customerSelectedReceiver);
		this.registerReceiver(CustomerFormFragment.CustomerCreated.class, this
				.customerCreatedReceiver);
	}

	@Override
	protected void createInitialFragment() {

		this.showFragment(new CustomersFragment(), null);
	}

	@Override
	protected boolean isSingleScreen() {

		return true;
	}
}
