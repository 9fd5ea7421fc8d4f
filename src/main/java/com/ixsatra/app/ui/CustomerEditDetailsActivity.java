/*
 * Hosts CustomerEditDetailsFragment for one customer taken from the launching intent, under a
 * toolbar titled with the customer's name or a new-customer title. The fragment reports back
 * through CustomerEditListener, and each callback sets a result code and finishes: RESULT_CANCELED
 * on cancel, 95 after a save, 96 after a delete. After a sync the customer is reloaded so the
 * title matches.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.ui.foundation.FACustomerBaseActivity;

import com.ixsatra.app.R;

public class CustomerEditDetailsActivity extends FACustomerBaseActivity implements CustomerEditDetailsFragment.CustomerEditListener
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_single_fragment);

    // Stored in the inherited customer field; null selects the new-customer title below.
    customer = getIntent().getParcelableExtra("customer");

    final Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    final androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
    if (null != supportActionBar)
    {
      supportActionBar.setDisplayHomeAsUpEnabled(true);

      if (null != customer)
      {
        supportActionBar.setTitle(customer.getName());
        supportActionBar.setSubtitle(getString(R.string.customer_subtitle));
      }
      else
      {
        supportActionBar.setTitle(getString(R.string.customer_new_title));
      }
    }

    if (null != toolbar)
    {
      toolbar.setNavigationOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // Up navigation goes through onBackPressed so it gets the same exit transition.
          CustomerEditDetailsActivity.this.onBackPressed();
        }
      });
    }

    // Adds the fragment only on first creation; after recreation the fragment manager restores it,
    // and adding again would stack a second copy.
    if (savedInstanceState == null)
    {
      FragmentTransaction t = getSupportFragmentManager().beginTransaction();
      Fragment f = new CustomerEditDetailsFragment();
      Bundle         args       = new Bundle();
      args.putParcelable("customer", customer);
      f.setArguments(args);
      t.add(R.id.fragment_container, f);
      t.commit();
    }
  }

  @Override
  protected void onSyncSuccess()
  {
    // Reloads the customer by uuid so the title shows the synced name. customer must be non-null
    // here.
    customer = dataStores.customerStore.get(customer.getUuid());

    getSupportActionBar().setTitle(customer.getName());
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();

    // The custom transition is applied right after the activity starts closing.
    overridePendingTransition(2130772065, 2130772066);
  }

  @Override
  public void onCancel()
  {
    setResult(RESULT_CANCELED);
    finish();
  }

  @Override
  public void onSaved()
  {
    // Codes 95 and 96 let the caller tell a save from a delete, and cancel uses the platform's
    // RESULT_CANCELED.
    setResult(95);
    finish();
  }

  @Override
  public void onDeleted()
  {
    setResult(96);
    finish();
  }
}
