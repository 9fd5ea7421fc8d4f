/*
 * Shows one job as a list of cells and writes edits from the editable cells back to storage.
 * initFromArguments reads the job and picks customer and job stores by the job's dirty flag.
 * populateCells then reloads the job and builds its cells through addCells, and saveEditors pulls
 * changes back out of the description, custom-field and auto-invoice cells kept in CellHolder.
 * Popups and the custom-field picker report back through onActivityResult, keyed by request codes;
 * 84 and 21 are issued by this fragment itself. The job, location and customer fields are shared
 * by all these steps and change whenever the job is reloaded.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.ixsatra.app.R;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.IDataStore;
import com.ixsatra.app.data.interfaces.ScheduleTimeHandler;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.data.stores.CustomerStoreFactory;
import com.ixsatra.app.data.stores.JobStoreFactory;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.FormJobCustomFieldsCell;
import com.ixsatra.app.ui.cells.JobAutoInvoiceCell;
import com.ixsatra.app.ui.cells.JobDescriptionCell;
import com.ixsatra.app.ui.cells.JobScheduleCell;
import com.ixsatra.app.ui.cells.JobSignatureCell;
import com.ixsatra.app.ui.cells.JobStateCell;
import com.ixsatra.app.ui.cells.QuoteDetailsTipCell;
import com.ixsatra.app.ui.cells.SimpleMessageCell;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.FANormalFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CustomFieldDeclaration;
import com.ixsatra.app.utils.CustomFieldDeclarationMap;
import com.ixsatra.app.utils.CustomFieldInstance;
import com.ixsatra.app.utils.CustomFieldUtils;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.ParamUtils;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import hirondelle.date4j.DateTime;

public class JobDetailsFragmentOld extends FANormalFragment implements ScheduleTimeHandler {
	private static final String TAG = JobDetailsFragmentOld.class.getName();

	/**
	 * Holder for the editable cells built in addCells and read back in saveEditors. The
	 * populateCells and addCells parameter is also named cells, so those methods reach this holder
	 * as this.cells.
	 */
	private final CellHolder cells;

    /**
     * Current job. It is null when the arguments carried none, and in that case both stores stay
     * null and populateCells backs out of the screen.
     */
    private Job job;
    private Location location;
    private Customer customer;
    private IDataStore<Customer> customerStore;
    private IDataStore<Job> jobStore;


    // Editable cells whose changes are written back in saveEditors()
    private static class CellHolder extends AutoSaveContainer {
		/**
		 * Each field stays null until addCells builds that cell. The auto-invoice cell is only
		 * built when its permission checks pass, which is why saveEditors null-checks before
		 * saving.
		 */
		private JobDescriptionCell descriptionCell;
		private FormJobCustomFieldsCell formCustomFieldsCell;
		private JobAutoInvoiceCell autoInvoiceCell;

		static FormJobCustomFieldsCell getFormCustomFieldsCell(CellHolder holder) {
			return holder.formCustomFieldsCell;
		}

		static JobAutoInvoiceCell getAutoInvoiceCell(CellHolder holder) {
			return holder.autoInvoiceCell;
		}

		static JobDescriptionCell getDescriptionCell(CellHolder holder) {
			return holder.descriptionCell;
		}

		static void setFormCustomFieldsCell(CellHolder holder, FormJobCustomFieldsCell cell) {
			holder.formCustomFieldsCell = cell;
		}

		static void setAutoInvoiceCell(CellHolder holder, JobAutoInvoiceCell cell) {
			holder.autoInvoiceCell = cell;
		}

		static void setDescriptionCell(CellHolder holder, JobDescriptionCell cell) {
			holder.descriptionCell = cell;
		}
	}

    public JobDetailsFragmentOld() {
        // Hands the holder to the base class before any cells exist; addCells later fills this
        // same instance.
        cells = new CellHolder();
        setAutoSaveContainer(cells);
    }

    /**
     * Posts the back navigation to the main looper rather than running it inside populateCells, so
     * it runs after the current population pass returns. The activity is checked again because the
     * fragment may be detached by the time the runnable runs.
     */
    private void popBackStackDeferred() {
        Handler handler = new Handler(getActivity().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getFaActivity() != null) {
                    getFaActivity().onBackPressed();
                }
            }
        });
    }

	@Override
	protected void registerIntentReceivers() {
		super.registerIntentReceivers();
		
		// Request code 21 ties this CustomFieldsActivity launch to the case 21 branch of
		// onActivityResult, so the two numbers must stay equal.
		registerIntent(CustomFieldsFragment.CustomFieldsAdd.class, new FAReceiver.ActivityForResultSpawner<>(this, CustomFieldsActivity.class, 21));
	}

	@Override
	protected void initFromArguments(Bundle arguments) {
		job = ParamUtils.getJobFromBundle(arguments);
		final TimeSlot timeSlot = arguments.getParcelable("time_slot");

        // Stores are only created for a non-null job, and populateCells backs out before touching
        // them when job is null. A dirty job gets the stores created for true, a clean one those
        // created for false.
        if (job != null) {
            customerStore = CustomerStoreFactory.createCustomerStore(job.isDirty());
            jobStore = JobStoreFactory.createJobStore(job.isDirty());
        }
    }

	public void applyScheduledTime() {
        try {
            DateTime scheduledDate = DateUtils.fromEpochSeconds(job.getFirstSlotTime());
            scheduledDate = DateUtils.toLocal(scheduledDate);

            if (scheduledDate == null)
                scheduledDate = DateUtils.today();

			final Calendar when = Calendar.getInstance();
			when.setTimeInMillis(DateUtils.toLocal(scheduledDate).getMilliseconds(when.getTimeZone()));
		} catch (Exception Exp) {
            CrashReporting.recordException(Exp);
        }
	}

    public void saveCustomer() {
        // Does nothing while no customer has been found through the job's location in
        // populateCells.
        if (customer != null) {
            customerStore.save(customer);
        }
	}

	@Override
	public void onScheduleTimeChanged() {
		// There are three outcomes. Without permission a permissions popup is broadcast. With
		// permission but no scheduled slots an information popup is broadcast. Otherwise a
		// confirmation popup opens with request code 84, and its answer returns to
		// onActivityResult, which calls applyScheduledTime.
		if (FAWorkflowPermissions.isEditScheduledDtEnabled(job)) {
			if (job.hasNoScheduledSlots()) {
				new Popup(R.array.job_no_scheduled_slots).broadcast();
			} else {
				new Popup(R.array.job_reschedule_confirm).showPopupFromFragment(this, 84);
			}
		} else {
			new Popup(R.array.required_permissions).broadcast();
		}
	}

    @Override
    protected void populateCells(List<Cell> cells) {
        // With no job there is nothing to show, so the fragment leaves the screen instead of
        // building cells.
        if (job == null) {
            popBackStackDeferred();
            return;
        }
		cells.clear();
		
		if (job != null) {
			// The customer is only refreshed when the job has a location; otherwise it keeps its
			// previous value.
			location = job.getLocation();
            if (location != null) {
                customer = location.getCustomer();
            }

            // A job locked for the current user is shown as it was passed in; any other job is
            // replaced by its stored match. A failed lookup only prints the stack trace and keeps
            // the passed-in job, while a null match leads to the no-current-job message below.
            if (!job.isLockedForCurrentUser()) {
            	try {
                    job = jobStore.findMatching(job);
				} catch (Exception Exp) {
            		Exp.printStackTrace();
				}
            }
        }

		if (job == null) {
			cells.add(new SimpleMessageCell(R.string.no_current_job));
		} else {
			addCells(cells);
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ");");
        
        // Non-OK results return before data is read, so the default branch passes only OK results
        // on to the superclass.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        
        // Positive-button flag from the confirmation popups. Only the 84 and 36 branches read it.
        final boolean confirmed = data.getBooleanExtra("alert_positive_action", false);
        
        switch (requestCode) {
            // Confirmation from the schedule change popup
            case 84: {
                if (confirmed) {
                    applyScheduledTime();
                }
                break;
            }

            case 36: {
                if (confirmed) {
                    getFaActivity().promptJobStart(job);
                }
                break;
            }

            // Custom field declarations picked in CustomFieldsActivity
            case 21: {
            	final ArrayList<String> customFieldDeclarationUuids = data.getStringArrayListExtra("custom_field_declaration_uuids");
                
            	// A result without the uuid list leaves the job untouched.
            	if (customFieldDeclarationUuids == null) {
            		break;
            	}
            	
	            try {
	            	final CustomFieldDeclarationMap customFieldDeclarations = Entities.getInstance().getCustomFieldDeclarations(job.getTypeName());
	            	final Hashtable<String, CustomFieldInstance> existingInstances = new Hashtable<>();
	            	
	            	final List<CustomFieldInstance> parsed = CustomFieldUtils.parseInstancesForType(job.getTypeName(), job.getCustomFields());
	            	
	            	for (CustomFieldInstance instance : parsed) {
	            		// Indexes the job's current instances by declaration uuid, so the loop
	            		// below can check membership directly.
	            		existingInstances.put(instance.getDeclarationRef(), instance);
	            	}
	            	
					final JSONArray updatedCustomFields = new JSONArray();

					// Keep the existing instances and create new instances for declarations being added
					for (final Map.Entry<String, CustomFieldDeclaration> declaration : customFieldDeclarations.entrySet()) {
						// The loop walks the declarations, not the existing instances, so an
						// existing instance whose declaration is no longer declared for the job
						// type is dropped. Example: with declarations A, B and C, existing A and
						// picked C, the result holds A and C, and B is left out.
						if (existingInstances.containsKey(declaration.getKey())) {
							updatedCustomFields.put(existingInstances.get(declaration.getKey()).toJson(declaration.getValue()));
						} else if (customFieldDeclarationUuids.contains(declaration.getKey())) {
							updatedCustomFields.put(declaration.getValue().toCustomFieldInstance(customFieldDeclarations).toJson(declaration.getValue()));
						}
					}
					
					job.setCustomFields(updatedCustomFields);
					// Saves through the shared FaDataStores job store rather than the jobStore
					// field. refreshCells then rebuilds the list from the new fields.
					FaDataStores.getInstance().jobStore.save(job);
					
					refreshCells();
				} catch (JSONException | CustomFieldInstance.CustomFieldInstanceInvalidException e) {
					showMessage(R.string.custom_fields_invalid);
					CrashReporting.recordException(e);
					Log.e(TAG, e.getMessage());
				}
				
                break;
            }

            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
	
	private void addCells(List<Cell> cells) {
		// The quote tip and state cells are skipped on dual-pane tablets.
		if (!isDualPaneTablet()) {
			if (job.isQuote()) {
				QuoteDetailsTipCell tipCell = new QuoteDetailsTipCell();
				tipCell.job = job;

				cells.add(tipCell);
			}

            JobStateCell actionsCell = new JobStateCell();
            actionsCell.job = job;

            cells.add(actionsCell);
		}

		JobScheduleCell scheduleCell = new JobScheduleCell();
		scheduleCell.job = job;
		// The schedule cell calls back into onScheduleTimeChanged through this handler.
		scheduleCell.scheduleTimeHandler = this;

		cells.add(scheduleCell);

		// The description and custom-field cells go through the holder so that saveEditors can
		// read their edits later.
		CellHolder.setDescriptionCell(this.cells, new JobDescriptionCell(job));
        cells.add(CellHolder.getDescriptionCell(this.cells));
		
		CellHolder.setFormCustomFieldsCell(this.cells, new FormJobCustomFieldsCell(job));
		cells.add(CellHolder.getFormCustomFieldsCell(this.cells));


        // When double signature is enabled, a pre-signature cell precedes the main signature cell.
        // It is fed from the job's pre-signature fields and always shows the terms text.
        if (settings.isEnableDoubleSignature()) {
            JobSignatureCell preSignature = new JobSignatureCell();
            preSignature.job = job;
            preSignature.isPresignature = true;
            preSignature.showTerms = job.isPreSignatureTermsShown();
            preSignature.showTermsText = true;
            preSignature.signerName = job.getPreSigneeName();
            preSignature.acceptanceText = job.getPreSignatureAcceptanceText();
            preSignature.accepted = job.isPreSignatureTermsAccepted();
            preSignature.signatureBitmap = job.getPreSignatureBitmap();

            cells.add(preSignature);
        }

		JobSignatureCell signatureCell = new JobSignatureCell();
		signatureCell.job = job;
		signatureCell.showTerms = job.isSignatureTermsShown();
		signatureCell.showTermsText = false;
		signatureCell.signerName = job.getSigneeName();
		signatureCell.acceptanceText = job.getSignatureAcceptanceText();
		signatureCell.accepted = job.isSignatureTermsAccepted();
		signatureCell.signatureBitmap = job.getSignatureBitmap();

		cells.add(signatureCell);
		
		// The auto-invoice cell needs three things: workflow auto-invoice enabled, complete
		// settings, and view permission on unit_price. If any is missing, no auto-invoice cell is
		// added.
		if (FAWorkflowPermissions.isAutoInvoiceEnabled(job)
		        && FAApplication.isSettingsComplete()
		        && Entities.getInstance().hasAttributePermission(job.getTypeName(), "unit_price", Entities.Permissions.VIEW, true)) {
			CellHolder.setAutoInvoiceCell(this.cells, new JobAutoInvoiceCell(job, job.isAutoInvoice(), customer));
            cells.add(CellHolder.getAutoInvoiceCell(this.cells));
		}
	}

	private boolean saveAutoInvoice() {
		// Writes the invoice flag straight to the store by uuid instead of through the job. It
		// also copies the cell's email onto the customer, turning a blank email into null. Returns
		// true only when the cell had changes.
		if (CellHolder.getAutoInvoiceCell(cells).hasChanges()) {
			final FaDataStores stores = FaDataStores.getInstance();

			stores.jobStore.setAutoInvoice(job.getUuid(), CellHolder.getAutoInvoiceCell(cells).isInvoiceEnabled());

			if (customer != null) {
				String invoiceEmail = CellHolder.getAutoInvoiceCell(cells).getInvoiceEmail();

				invoiceEmail = StringUtils.isBlank(invoiceEmail) ? null : invoiceEmail;
				customer.setEmail(invoiceEmail);

				saveCustomer();
			}

			return true;
		}

		return false;
	}

	private boolean saveCustomFields() {
		// This method null-checks the cell itself, unlike the description and auto-invoice savers,
		// which rely on saveEditors to check.
		if ((CellHolder.getFormCustomFieldsCell(cells) != null) && CellHolder.getFormCustomFieldsCell(cells).hasChanges()) {
			job.setCustomFields(CellHolder.getFormCustomFieldsCell(cells).getCustomFields());

			return true;
		}

		return false;
	}

	private boolean saveDescription() {
		if (CellHolder.getDescriptionCell(cells).hasChanges()) {
			job.setDescription(CellHolder.getDescriptionCell(cells).getDescription());

			return true;
		}

		return false;
	}

	@Override
    protected void saveEditors() {
        if (job != null) {
            // Uses |= rather than || so that every save method runs, even after an earlier one has
            // already reported a change.
            boolean updated = false;

            if (CellHolder.getDescriptionCell(cells) != null) {
                updated |= saveDescription();
            }

			updated |= (saveCustomFields());

            if (CellHolder.getAutoInvoiceCell(cells) != null) {
                updated |= saveAutoInvoice();
            }

            if (updated) {
                // Re-reads the job by uuid. If the stored job id still matches, the edited job is
                // saved with the flag set. If it differs, the edited object is discarded and
                // replaced by the stored copy.
                final Job refresh = JobStoreFactory.createJobStore(job.isDirty()).get(job.getUuid());

                if (refresh.getJobId().equals(job.getJobId())) {
                    jobStore.saveWithFlag(job, true);
                } else {
                    job = JobStoreFactory.createJobStore(job.isDirty()).get(job.getUuid());
                }

                // Broadcast only when something changed, so that listeners rebuild their cells.
                new FAFragment.Populate().broadcast();
            }
        }
    }

	@Override
	protected String getTitle() {
		return getString(R.string.customer_subtitle);
	}
}
