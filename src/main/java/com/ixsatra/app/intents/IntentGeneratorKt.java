/*
 * Static factories that build the Intents and fragment argument Bundles for the app's screens.
 * Most take a Context plus optional uuids and store each non-null uuid under the key that screen
 * reads. A few look up full models in FaDataStores at build time and attach the model or one of
 * its fields. The $default methods fill omitted arguments from mask bits before delegating. The
 * two fragment argument builders write "job_uuid" and, in the customer case, "customer_uuid";
 * jobDetailsIntent reads both keys back out of such a bundle.
 */
package com.ixsatra.app.intents;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ixsatra.app.assets.AssetDetailsActivity;
import com.ixsatra.app.assets.AssetListActivity;
import com.ixsatra.app.assets.AssetNewActivity;
import com.ixsatra.app.contacts.ContactListActivity;
import com.ixsatra.app.customers.CustomerListActivity;
import com.ixsatra.app.customers.CustomerOverviewActivity;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.items.ItemDetailActivity;
import com.ixsatra.app.items.ItemListActivity;
import com.ixsatra.app.items.ItemNewActivity;
import com.ixsatra.app.jobs.CrewActivity;
import com.ixsatra.app.jobs.JobCustomerActivity;
import com.ixsatra.app.jobs.JobCustomerFragment;
import com.ixsatra.app.jobs.JobDetailsActivity;
import com.ixsatra.app.jobs.JobOverviewFragment;
import com.ixsatra.app.locations.LocationListActivity;
import com.ixsatra.app.maps.JobsMapActivity;
import com.ixsatra.app.maps.LocationMapActivity;
import com.ixsatra.app.tasks.TaskDetailActivity;
import com.ixsatra.app.tasks.TaskListActivity;
import com.ixsatra.app.ui.ContactDetailsActivity;
import com.ixsatra.app.ui.ContactEditActivity;
import com.ixsatra.app.ui.LocationDetailActivity;
import com.ixsatra.app.ui.LocationEditActivity;
import com.ixsatra.app.ui.foundation.ISectionSelect;
import com.ixsatra.app.utils.StringUtils;

import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.sample.ScannerActivity;

import kotlin.jvm.internal.Intrinsics;

public final class IntentGeneratorKt {
   // Default-argument bridges: each set bit of mask marks an omitted argument.
   public static Intent taskListIntent$default(Context context, String taskUuid, boolean drawerIsEnabled, int mask, Object unused) {
      // Bit 1 would be context, which has no default; bit 2 nulls taskUuid and bit 4 turns the
      // drawer off, so mask 6 gives taskListIntent(context, null, false).
      if ((mask & 2) != 0) {
         taskUuid = null;
      }

      if ((mask & 4) != 0) {
         drawerIsEnabled = false;
      }

      return taskListIntent(context, taskUuid, drawerIsEnabled);
   }

   public static Intent assetDetailsIntent$default(Context context, String assetUuid, String slotUuid, int mask, Object unused) {
      // assetUuid has no default, so only bit 4, for slotUuid, is checked.
      if ((mask & 4) != 0) {
         slotUuid = null;
      }

      return assetDetailsIntent(context, assetUuid, slotUuid);
   }

   public static Intent assetListIntent$default(Context context, String assetUuid, String customerUuid, boolean drawerIsEnabled, int mask, Object unused) {
      // Bits 2, 4 and 8 cover assetUuid, customerUuid and the drawer flag; mask 10 nulls assetUuid
      // and sets the drawer off while keeping the given customerUuid.
      if ((mask & 2) != 0) {
         assetUuid = null;
      }

      if ((mask & 4) != 0) {
         customerUuid = null;
      }

      if ((mask & 8) != 0) {
         drawerIsEnabled = false;
      }

      return assetListIntent(context, assetUuid, customerUuid, drawerIsEnabled);
   }

   public static Intent customerListIntent$default(Context context, String customerUuid, boolean drawerIsEnabled, int mask, Object unused) {
      // Mask 2 drops the customer preselection and mask 4 disables the drawer.
      if ((mask & 2) != 0) {
         customerUuid = null;
      }

      if ((mask & 4) != 0) {
         drawerIsEnabled = false;
      }

      return customerListIntent(context, customerUuid, drawerIsEnabled);
   }

   public static Intent itemListIntent$default(Context context, boolean drawerIsEnabled, int mask, Object unused) {
      // The drawer flag is the second parameter, so its bit is 2 rather than 4.
      if ((mask & 2) != 0) {
         drawerIsEnabled = false;
      }

      return itemListIntent(context, drawerIsEnabled);
   }

   public static Intent crewIntent$default(Context context, String jobUuid, int mask, Object unused) {
      // Mask 2 yields an intent with no job_uuid extra.
      if ((mask & 2) != 0) {
         jobUuid = null;
      }

      return crewIntent(context, jobUuid);
   }

   public static Intent locationDetailIntent$default(Context context, String locationUuid, String customerUuid, int mask, Object unused) {
      // Only customerUuid can be defaulted; locationUuid is always passed through.
      if ((mask & 4) != 0) {
         customerUuid = null;
      }

      return locationDetailIntent(context, locationUuid, customerUuid);
   }

   /**
    * "model_uuid" is also the key contactEditIntent uses for its uuid.
    */
   public static final Intent locationEditIntent(Context context, String locationUuid) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(locationUuid, "locationUuid");
      Intent intent = new Intent(context, LocationEditActivity.class);
      intent.putExtra("model_uuid", locationUuid);
      return intent;
   }

   public static final Intent locationListIntent(Context context, String locationUuid, String customerUuid) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intent intent = new Intent(context, LocationListActivity.class);
      // When a customer uuid is given, the uuid always goes in, but the Customer model is attached
      // only if the store has it at build time.
      String uuid = customerUuid;
      if (customerUuid != null) {
         intent.putExtra(LocationListActivity.EXTRA_CUSTOMER_UUID, uuid);
         Customer customer = FaDataStores.getInstance().customerStore.get(uuid);
         if (customer != null) {
            intent.putExtra("customer", customer);
         }
      }

      uuid = locationUuid;
      if (locationUuid != null) {
         intent.putExtra(LocationListActivity.EXTRA_LOCATION_UUID, uuid);
      }

      // The drawer flag is written as false whatever the caller wants; this factory takes no
      // drawer parameter.
      intent.putExtra(LocationListActivity.EXTRA_DRAWER_ENABLED, false);
      return intent;
   }

   public static final Intent locationMapIntent(Context context, String uuid) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(uuid, "uuid");
      // Delegates with no title, so the map screen receives only the list of uuids.
      return locationMapIntentWithExtra(context, uuid, null);
   }

   public static final Intent locationMapIntentWithExtra(Context context, String uuid, String extraText) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(uuid, "uuid");
      Intent intent = new Intent(context, LocationMapActivity.class);
      // A single uuid is still wrapped in a list, so EXTRA_LOCATIONS has the same shape as in
      // locationMapIntentForUuidsWithExtra.
      ArrayList uuids = new ArrayList();
      uuids.add(uuid);
      intent.putExtra(LocationMapActivity.EXTRA_LOCATIONS, uuids);
      if (extraText != null) {
         intent.putExtra(LocationMapActivity.Companion.getTitleExtraKey(), extraText);
      }

      return intent;
   }

   public static final Intent locationMapIntentForUuids(Context context, ArrayList<String> uuids) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(uuids, "uuids");
      return locationMapIntentForUuidsWithExtra(context, uuids, null);
   }

   public static final Intent locationMapIntentForUuidsWithExtra(Context context, ArrayList<String> uuids, String extraText) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(uuids, "uuids");
      Intent intent = new Intent(context, LocationMapActivity.class);
      // The caller's list is passed on as given; an empty list is not rejected here.
      intent.putExtra(LocationMapActivity.EXTRA_LOCATIONS, uuids);
      if (extraText != null) {
         intent.putExtra(LocationMapActivity.Companion.getTitleExtraKey(), extraText);
      }

      return intent;
   }

   /**
    * The detail screen reads the uuid under "task_id", while the list screen uses "task_uuid".
    */
   public static final Intent taskDetailIntent(Context context, String taskUuid) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(taskUuid, "taskUuid");
      Intent intent = new Intent(context, TaskDetailActivity.class);
      intent.putExtra("task_id", taskUuid);
      return intent;
   }

   public static final Intent taskListIntent(Context context, String taskUuid, boolean drawerIsEnabled) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intent intent = new Intent(context, TaskListActivity.class);
      // With no taskUuid the list opens without a preselected task.
      if (taskUuid != null) {
         intent.putExtra("task_uuid", taskUuid);
      }

      // The drawer flag is written even when false, so the list screen always finds it.
      intent.putExtra("extra_drawer_enabled", drawerIsEnabled);
      return intent;
   }

   /**
    * Without a customer uuid the new-asset screen starts with no customer extra.
    */
   public static final Intent assetNewIntent(Context context, String customerUuid) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intent intent = new Intent(context, AssetNewActivity.class);
      if (customerUuid != null) {
         intent.putExtra("customer_uuid", customerUuid);
      }

      return intent;
   }

   /**
    * Both uuids are optional; with both null the intent carries no extras.
    */
   public static final Intent assetDetailsIntent(Context context, String assetUuid, String slotUuid) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intent intent = new Intent(context, AssetDetailsActivity.class);
      if (assetUuid != null) {
         intent.putExtra("asset_uuid", assetUuid);
      }

      if (slotUuid != null) {
         intent.putExtra("slot_uuid", slotUuid);
      }

      return intent;
   }

   /**
    * Unlike assetListIntent, no drawer flag is written, so the list screen sees no drawer extra.
    */
   public static final Intent assetListIntentForSlot(Context context, String slotUuid) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intent intent = new Intent(context, AssetListActivity.class);
      if (slotUuid != null) {
         intent.putExtra("slot_uuid", slotUuid);
      }

      return intent;
   }

   public static final Intent assetListIntent(Context context, String assetUuid, String customerUuid, boolean drawerIsEnabled) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intent intent = new Intent(context, AssetListActivity.class);
      if (customerUuid != null) {
         intent.putExtra("customer_uuid", customerUuid);
      }

      if (assetUuid != null) {
         intent.putExtra("asset_uuid", assetUuid);
      }

      // The drawer flag is always written; the uuids only when non-null.
      intent.putExtra("extra_drawer_enabled", drawerIsEnabled);
      return intent;
   }

   /**
    * Plain explicit intent with no extras.
    */
   public static final Intent scannerIntent(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      return new Intent(context, ScannerActivity.class);
   }

   public static final Intent contactDetailsIntent(Context context, String contactUuid) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(contactUuid, "contactUuid");
      Intent intent = new Intent(context, ContactDetailsActivity.class);
      // Only the Contact model is attached, not its uuid; if the store has no such contact the
      // detail screen gets an intent without extras.
      Contact contact = FaDataStores.getInstance().contactStore.get(contactUuid);
      if (contact != null) {
         intent.putExtra("contact", contact);
      }

      return intent;
   }

   public static final Intent contactEditIntent(Context context, String contactUuid) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(contactUuid, "contactUuid");
      Intent intent = new Intent(context, ContactEditActivity.class);
      // Same "model_uuid" key as locationEditIntent.
      intent.putExtra("model_uuid", contactUuid);
      return intent;
   }

   public static final Intent contactListIntent(Context context, String contactUuid, String customerUuid) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intent intent = new Intent(context, ContactListActivity.class);
      if (customerUuid != null) {
         intent.putExtra(ContactListActivity.EXTRA_CUSTOMER_UUID, customerUuid);
      }

      if (contactUuid != null) {
         intent.putExtra(ContactListActivity.EXTRA_CONTACT_UUID, contactUuid);
      }

      // The drawer extra uses the key constant defined on LocationListActivity and is always
      // false.
      intent.putExtra(LocationListActivity.EXTRA_DRAWER_ENABLED, false);
      return intent;
   }

   public static final Intent customerListIntent(Context context, String customerUuid, boolean drawerIsEnabled) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intent intent = new Intent(context, CustomerListActivity.class);
      if (customerUuid != null) {
         // The key comes from the customer list's companion, so it follows whatever that screen
         // reads.
         intent.putExtra(CustomerListActivity.Companion.getCustomerUuidKey(), customerUuid);
      }

      intent.putExtra("extra_drawer_enabled", drawerIsEnabled);
      return intent;
   }

   /**
    * customerUuid is required here and is always written.
    */
   public static final Intent customerOverviewIntent(Context context, String customerUuid) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(customerUuid, "customerUuid");
      Intent intent = new Intent(context, CustomerOverviewActivity.class);
      intent.putExtra(CustomerOverviewActivity.EXTRA_CUSTOMER_UUID, customerUuid);
      return intent;
   }

   public static final Intent itemNewIntent(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      return new Intent(context, ItemNewActivity.class);
   }

   /**
    * itemId is optional; without it the detail screen gets no "item_id" extra.
    */
   public static final Intent itemDetailIntent(Context context, String itemId) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intent intent = new Intent(context, ItemDetailActivity.class);
      if (itemId != null) {
         intent.putExtra("item_id", itemId);
      }

      return intent;
   }

   /**
    * No preselection, only the drawer flag.
    */
   public static final Intent itemListIntent(Context context, boolean drawerIsEnabled) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intent intent = new Intent(context, ItemListActivity.class);
      intent.putExtra("extra_drawer_enabled", drawerIsEnabled);
      return intent;
   }

   public static final Intent crewIntent(Context context, String jobUuid) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intent intent = new Intent(context, CrewActivity.class);
      // Without jobUuid the crew screen gets no job extra.
      if (jobUuid != null) {
         intent.putExtra("job_uuid", jobUuid);
      }

      return intent;
   }

   public static final Intent jobCustomerIntent(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      // Equivalent to jobCustomerIntentFor with no job, giving an intent without a "job_uuid"
      // extra.
      return jobCustomerIntentFor(context, null);
   }

   public static final Intent jobCustomerIntentFor(Context context, String jobUuid) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intent intent = new Intent(context, JobCustomerActivity.class);
      // The uuid is added only when StringUtils.isNotEmpty accepts it.
      if (StringUtils.isNotEmpty(jobUuid)) {
         intent.putExtra("job_uuid", jobUuid);
      }

      return intent;
   }

   /**
    * Builds the argument bundle for the job overview section; with a null job every string value
    * is null but each key is still present, and the section name is stored for the overview to
    * read back.
    */
   public static final Bundle jobOverviewFragmentArgs(Job job, String section) {
      Bundle bundle = new Bundle();
      String locationUuid = null;
      bundle.putString("job_uuid", job != null ? job.getUuid() : null);
      bundle.putString(JobOverviewFragment.EXTRA_JOB_OVERVIEW_LAST_VIEW, section);
      // Both the location uuid key and the job id key come from the job customer fragment's
      // companion.
      JobCustomerFragment.Companion companion = JobCustomerFragment.companion;
      String locationKey = companion.getLocationUuidKey();
      Model location;
      if (job != null) {
         location = job.getLocation();
      } else {
         location = null;
      }

      if (location != null) {
         locationUuid = location.getUuid();
      }

      // Null when the job or its location is missing.
      bundle.putString(locationKey, locationUuid);
      bundle.putString(companion.getJobIdKey(), job != null ? job.getJobId() : null);
      // Stores the section type as an int so the host can tell which section the arguments are
      // for.
      bundle.putInt("fragment_class", ISectionSelect.SectionType.getJobOverview());
      return bundle;
   }

   /**
    * Builds the argument bundle for the job customer section; the customer uuid is taken from the
    * job's location and is null if the job or the location is missing.
    */
   public static final Bundle jobCustomerFragmentArgs(Job job, String section) {
      Bundle bundle = new Bundle();
      String customerUuid = null;
      bundle.putString("job_uuid", job != null ? job.getUuid() : null);
      if (job != null) {
         Location location = job.getLocation();
         if (location != null) {
            // getCustomerRef yields the uuid that is stored under "customer_uuid", the key
            // jobDetailsIntent reads.
            customerUuid = location.getCustomerRef();
         }
      }

      // Written even when null, so a bundle from this method always has the key.
      bundle.putString("customer_uuid", customerUuid);
      bundle.putString(JobOverviewFragment.EXTRA_JOB_OVERVIEW_LAST_VIEW, section);
      bundle.putInt("fragment_class", ISectionSelect.SectionType.getJobCustomer());
      return bundle;
   }

   /**
    * Copies "customer_uuid" and "job_uuid" from the bundle into the intent; a bundle from
    * jobCustomerFragmentArgs carries both values, while one from jobOverviewFragmentArgs has no
    * "customer_uuid", so that extra ends up null.
    */
   public static final Intent jobDetailsIntent(Context context, Bundle b) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intent intent = new Intent(context, JobDetailsActivity.class);
      String jobUuid = null;
      String customerUuid;
      if (b != null) {
         customerUuid = b.getString("customer_uuid");
      } else {
         customerUuid = null;
      }

      // The extras are put even when null, so the details screen always finds both keys.
      intent.putExtra("customer_uuid", customerUuid);
      if (b != null) {
         jobUuid = b.getString("job_uuid");
      }

      intent.putExtra("job_uuid", jobUuid);
      return intent;
   }

   /**
    * Plain explicit intent with no extras.
    */
   public static final Intent jobsMapIntent(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      return new Intent(context, JobsMapActivity.class);
   }

   /**
    * Directions to the location's address in the maps app (or the browser), as the list's directions
    * button offers them only for a location with an address.
    */
   public static final Intent createDirectionsIntent(Context context, String locationUuid) {
      Intrinsics.checkNotNullParameter(context, "context");
      // An unknown location or a missing address gives an empty daddr value; Uri.encode escapes
      // the address, so "1 Main St" becomes "1%20Main%20St".
      Location location = FaDataStores.getInstance().locationStore.get(locationUuid);
      String address = location != null ? location.getAddress() : null;
      return new Intent(Intent.ACTION_VIEW,
              Uri.parse("http://maps.google.com/maps?daddr=" + Uri.encode(address != null ? address : "")));
   }

   /**
    * Each lookup is optional; unknown uuids simply leave their extra out.
    */
   public static final Intent locationDetailIntent(Context context, String locationUuid, String customerUuid) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intent intent = new Intent(context, LocationDetailActivity.class);
      Location location;
      Customer customer;
      if (locationUuid != null) {
         // The Location model itself is attached, as it stands in the store when the intent is
         // built.
         location = FaDataStores.getInstance().locationStore.get(locationUuid);
         if (location != null) {
            intent.putExtra("location", location);
         }
      }

      if (customerUuid != null) {
         customer = FaDataStores.getInstance().customerStore.get(customerUuid);
         if (customer != null) {
            // Only the customer's name is passed, not the model or its uuid.
            intent.putExtra("customer_name", customer.getName());
         }
      }

      return intent;
   }
}
