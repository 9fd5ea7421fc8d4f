/*
 * Shows a job's customer and location: the customer name with an alert icon when the customer is
 * on hold, the location address and name, and the GPS coordinates when the location is set to use
 * them. The caller fills the five public fields before binding. Tapping the cell broadcasts a
 * JobCustomerDetailsView event carrying job, time slot, customer, location and contact, but only
 * when a customer is set.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.ui.JobActivity;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.google.android.gms.maps.model.LatLng;

public class JobCustomerCell extends Cell
{
	public Job job;
	public TimeSlot timeSlot;
	public Customer customer;
	public Location location;
	public Contact contact;

	@Override
	public int getLayoutId()
	{
		return R.layout.cell_job_customer_address;
	}

	public static class JobCustomerCellView extends CellView<JobCustomerCell>
	{
		private TextView titleView;
		private TextView cityView;
		private TextView addressView;
		private View coordinatesRow;
		private TextView latitudeView;
		private TextView longitudeView;
		private View navigateButton;
		private ImageView alertIcon;

		public JobCustomerCellView(Cell cell, Context context, ViewGroup parent)
		{
			super(cell, context, parent);
		}

		@Override
		protected void onCellBound()
		{
			if (cell.customer != null)
			{
                titleView.setText(cell.customer.getName());
                // INVISIBLE keeps the icon's space in the layout when it is hidden.
                if (cell.customer.isOnHold()) alertIcon.setVisibility(VISIBLE);
                    else alertIcon.setVisibility(INVISIBLE);
			}
			else
			{
                titleView.setText(getResources().getString(R.string.no_customer_selected));
                alertIcon.setVisibility(INVISIBLE);
			}
			if (cell.location != null)
			{
                // Address parts are joined with a newline, so each part gets its own line.
                addressView.setText(cell.location.getFormattedAddress("\n"));
                cityView.setText(cell.location.getName());
            }
			else
			{
                addressView.setText(getResources().getString(R.string.no_location_selected));
				cityView.setText("");
				navigateButton.setEnabled(false);
			}

			//Update the latitude and longitude
			coordinatesRow.setVisibility(cell.location != null && cell.location.isUseLatLng() ? VISIBLE : GONE);
			// The coordinate row's visibility follows isUseLatLng, while its text follows
			// getLatLng alone: any non-null point is formatted with the gps_poi_number_format
			// string, and a missing one puts the missing_value text in both fields.
			LatLng latLng = cell.location != null ? cell.location.getLatLng() : null;
			if (latLng != null)
			{
				String doubleFormat = getContext().getString(R.string.gps_poi_number_format);
				latitudeView.setText(String.format(doubleFormat, latLng.latitude));
				longitudeView.setText(String.format(doubleFormat, latLng.longitude));
			}
			else
			{
				String missingValueFormat = getContext().getString(R.string.missing_value);
				latitudeView.setText(missingValueFormat);
				longitudeView.setText(missingValueFormat);
			}

			navigateButton.setOnClickListener(new NavigateHandler());
		}

		@Override
		protected void onCreateViews()
		{
			titleView = findView(R.id.job_customer_item_title);
			cityView = findView(R.id.job_customer_item_city);
			addressView = findView(R.id.job_customer_item_address);
			coordinatesRow = findView(R.id.job_customer_coordinates_row);
			latitudeView = findView(R.id.job_customer_latitude);
			longitudeView = findView(R.id.job_customer_longitude);
			navigateButton = findView(R.id.job_add_navigation);

			alertIcon = findView(R.id.job_customer_item_stop_billing);

			// Set here rather than on bind; the listener reads the cell's fields at click time.
			setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (cell.customer != null)
						new JobActivity.JobCustomerDetailsView(cell.job, cell.timeSlot, cell.customer, cell.location, cell.contact).broadcast();
				}
			});
		}

		private class NavigateHandler implements OnClickListener
		{
			@Override
			public void onClick(View v)
			{
			}
		}
	}
}
