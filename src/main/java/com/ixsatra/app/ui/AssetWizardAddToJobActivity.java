/*
 * Runs a wizard that links an asset to a job, either on a task, a task group or an existing
 * accomplished record. The initial asset list fragment gets the launching intent, and picking an
 * asset there opens AddJobDialogFragment for an area. Confirming that dialog broadcasts
 * AssetAreaInputted, whose receiver stores the area and calls advanceWizard; a newly created asset
 * skips the dialog and carries its own area. advanceWizard either shows TasksFragment for a task
 * or task group pick, or saves at once, and both routes end in saveAssetLink. All steps share the
 * single WizardState object.
 */
package com.ixsatra.app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.db.stores.JobDbStore;
import com.ixsatra.app.data.interfaces.IAssetDataStore;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.OwnedModel;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.data.models.TaskGroup;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.AssetListTwoColumnCell;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.LogentriesUtils;
import com.ixsatra.app.utils.ParamUtils;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.SyncNotificationUtils;

public class AssetWizardAddToJobActivity extends FASinglePaneActivity {

	/**
	 * Read and written by every receiver and by saveAssetLink; the constructor hands it to
	 * setAutoSaveContainer.
	 */
	private final WizardState wizardState = new WizardState();
	
	public AssetWizardAddToJobActivity() {
		setAutoSaveContainer(wizardState);
	}
	
	/**
	 * Its show_notification extra is the flag saveAssetLink reads from getIntent() after a
	 * successful save.
	 */
	public static class AssetAddToJob extends FAINTENT {
		public AssetAddToJob() {
		}

		public AssetAddToJob(Job job, Location location, boolean showNotification) {
			this.putExtra("job_uuid", Job.uuidOf(job));
			this.putExtra("location", location);
			this.putExtra("show_notification", showNotification);
		}
	}
	
	/**
	 * The "acc" key is the one initActivityState reads into wizardState.accomplished, and a
	 * non-null value switches saveAssetLink to the accomplished path.
	 */
	public static class AssetLinkToAccomplished extends FAINTENT {
		public AssetLinkToAccomplished() {
		}

		public AssetLinkToAccomplished(Job job, Location location, Accomplished linkToAcc) {
			this.putExtra("job_uuid", Job.uuidOf(job));
			this.putExtra("location", location);
			this.putExtra("acc", linkToAcc);
		}
	}
	
	/**
	 * An existing asset still needs an area, so this only opens the dialog; the wizard resumes in
	 * areaInputReceiver.
	 */
	private FAReceiver<AssetListTwoColumnCell.AssetPicked> assetPickedReceiver = new FAReceiver<AssetListTwoColumnCell.AssetPicked>() {
		@Override
		public void deliver(AssetListTwoColumnCell.AssetPicked e) {
			wizardState.asset = e.getAsset();
			showAddJobDialog();
		}
	};
	
	/**
	 * A created asset already has an area, so the dialog is skipped and the wizard advances
	 * directly.
	 */
	private FAReceiver<AssetWizardNewAssetActivity.AssetCreated> assetCreatedReceiver = new FAReceiver<AssetWizardNewAssetActivity.AssetCreated>() {
		@Override
		public void deliver(AssetWizardNewAssetActivity.AssetCreated e) {
			wizardState.asset = e.getAsset();
			wizardState.area = wizardState.asset.getArea();
			advanceWizard();
		}
	};
	
	private FAReceiver<AssetWizardNewAssetActivity.AssetAreaInputted> areaInputReceiver = new FAReceiver<AssetWizardNewAssetActivity.AssetAreaInputted>() {
		@Override
		public void deliver(AssetWizardNewAssetActivity.AssetAreaInputted e) {
			wizardState.area = e.getArea();
			advanceWizard();
		}
	};
	
	private FAReceiver<TasksFragment.TaskPicked> taskPickedReceiver = new FAReceiver<TasksFragment.TaskPicked>() {
		@Override
		public void deliver(TasksFragment.TaskPicked e) {
			wizardState.task = e.getTask();
			saveAssetLink();
		}
	};
	
	/**
	 * Each pick sets only its own field, but if task and taskGroup were both set, saveAssetLink
	 * would use taskGroup.
	 */
	private FAReceiver<TasksFragment.TaskGroupPicked> taskGroupPickedReceiver = new FAReceiver<TasksFragment.TaskGroupPicked>() {
		@Override
		public void deliver(TasksFragment.TaskGroupPicked e) {
			wizardState.taskGroup = e.getTaskGroup();
			saveAssetLink();
		}
	};
	
	/**
	 * There are three save paths. With an accomplished set, accomplishedStore.updateAssetInTransaction
	 * is used; otherwise a non-null taskGroup wins over task. Task may still be null when
	 * advanceWizard skipped the task step.
	 */
	private void saveAssetLink() {
		boolean isLinkToAccomplished = (wizardState.accomplished != null);
		boolean saveSuccessful = false;
		// This exception is recorded and leaves saveSuccessful false, so the user gets the failure
		// popup.
		try {
			Job job = ParamUtils.getJobFromBundle(getActivityArgs());
			if (isLinkToAccomplished) {
				saveSuccessful = FaDataStores.getInstance().accomplishedStore.updateAssetInTransaction(job, wizardState.asset, wizardState.accomplished, wizardState.area);
			} else {
				if (wizardState.taskGroup != null) {
					saveSuccessful = FaDataStores.getInstance().jobStore.addAssetToTaskGroup(job, wizardState.asset, wizardState.taskGroup, wizardState.area);
				} else {
					saveSuccessful = FaDataStores.getInstance().jobStore.addAssetToTask(job, wizardState.asset, wizardState.task, wizardState.area);
				}
			}
		} catch (JobDbStore.JobAlreadyHasTasklessAssetException e) {
			CrashReporting.recordException(e);
		}
		
		if (saveSuccessful) {
			finish();
			requestSyncWithMode(this, 3);
			
			if(getIntent().getBooleanExtra("show_notification", false)) {
		        SyncNotificationUtils.showGenericSyncNotification(this);
		    }

			Job job = ParamUtils.getJobFromBundle(getActivityArgs());
			// After a task group save, wizardState.task can be null, so the logged target can be
			// null too.
			OwnedModel to;
			if (wizardState.accomplished != null) {
				to = wizardState.accomplished;
			} else {
				to = wizardState.task;
			}

			LogentriesUtils.logAsset(
					wizardState.asset,
					job, to, 0);

		} else {
			// Holds an array resource id, which is what Popup takes, not a plain string id.
			int msg;
			if (isLinkToAccomplished) {
				msg = R.array.asset_link_to_accomplished_failed;
			} else {
				msg = R.array.asset_add_to_task_failed;
			}
			new Popup(msg).startPopup(this);
		}
	}
	
	/**
	 * True only when the setting allows multiple assets, no accomplished is being linked, and
	 * getAssetsForJob returns at least one asset; otherwise the task step is skipped.
	 */
	private boolean hasTasklessAssetsInJob() {
		if (!settings.canEnableMultipleAssetsOnJob()) {
			return false;
		}
		
		if (wizardState.accomplished != null) {
			return false;
		}

		Job job = ParamUtils.getJobFromBundle(getActivityArgs());
		IAssetDataStore assetStore = FaDataStores.getInstance().assetStore;
		IResultIterator<Asset> allAssets = assetStore.getAssetsForJob(job, IAssetDataStore.TasksCountMode.IGNORE);
		// The count is read before close(), since the iterator is not touched after closing.
		int c = allAssets.getCount();
		allAssets.close();
		return (c > 0);
	}
	
	/**
	 * Example: with the setting off, hasTasklessAssetsInJob is false and saveAssetLink runs with
	 * task and taskGroup both unset.
	 */
	private void advanceWizard() {
		if (hasTasklessAssetsInJob()) {
			Job job = ParamUtils.getJobFromBundle(getActivityArgs());
			showFragment(new TasksFragment(), new TasksFragment.TaskPickForAsset(job));
		} else {
			saveAssetLink();
		}
	}

	/**
	 * Compares the asset's customer and location with those of the job.
	 * 
	 * @param asset
	 * @param job
	 * @return 0 if customer and location match, 1 if only the customer matches, otherwise 2
	 */
	protected int classifyAssetPlacement(Asset asset, Job job) {
		// Example: same customer but a different locationRef fails this test and returns 1 from
		// the next branch; a different customer always gives 2.
		if (asset.getLocation().getCustomer().equals(job.getLocation().getCustomer()) && asset.getLocationRef().equals(job.getLocationRef())) {
			return 0;
		} else if (asset.getLocation().getCustomer().equals(job.getLocation().getCustomer()) && !asset.getLocationRef().equals(job.getLocationRef())) {
			return 1;
		} else {
			return 2;
		}
	}

	
	@Override
	protected void registerEventReceivers() {
		super.registerEventReceivers();
		
		registerReceiver(AssetListTwoColumnCell.AssetPicked.class, assetPickedReceiver);
		registerReceiver(AssetWizardNewAssetActivity.AssetCreated.class, assetCreatedReceiver);
		registerReceiver(AssetWizardNewAssetActivity.AssetAreaInputted.class, areaInputReceiver);
		registerReceiver(TasksFragment.TaskPicked.class, taskPickedReceiver);
		registerReceiver(TasksFragment.TaskGroupPicked.class, taskGroupPickedReceiver);
	}
	
	@Override
	protected void initActivityState(Bundle savedInstanceState) {
		// Only the accomplished record is restored here; leaving it null selects the task or task
		// group save path.
		wizardState.accomplished = savedInstanceState.getParcelable("acc");
	}

	@Override
	protected void createInitialFragment() {
		// Passing the launching intent gives the asset list the job and location extras.
		showFragment(new AssetsAtLocationFragment(), getIntent());
	}
	
	@Override
	protected boolean usesDetailLayout() {
		return isUseTwoPane();
	}
	
	protected void showAddJobDialog() {
		Job job = ParamUtils.getJobFromBundle(getActivityArgs());
		
		// The placement value selects the dialog's title, message, prefill and button label.
		int assetMoveType = classifyAssetPlacement(wizardState.asset, job);
	
		AddJobDialogFragment f = AddJobDialogFragment.newInstance(assetMoveType, wizardState.asset);
		f.show(getSupportFragmentManager(), "");	
	}

	private static class WizardState extends AutoSaveContainer {
		private Accomplished accomplished;
		private Asset asset;
		private String area;
		private Task task;
		private TaskGroup taskGroup;
	}
	
	public static class AddJobDialogFragment extends DialogFragment {
		/**
		 * Created anew in each onCreateDialog; onSaveInstanceState reads it, so it depends on the
		 * dialog having been built.
		 */
		EditText areaInput;

		// result of classifyAssetPlacement
		private int assetMoveType;
		private Asset asset;
		
		/**
		 * The values are set on fields rather than fragment arguments, so after recreation they
		 * come back only from the saved state read in onCreateDialog.
		 */
		public static AddJobDialogFragment newInstance(int assetMoveType, Asset asset) {
			AddJobDialogFragment frag = new AddJobDialogFragment();
			frag.assetMoveType = assetMoveType;
			frag.asset = asset;
			return frag;
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt("typeAssetMoved", assetMoveType);
			outState.putParcelable("asset", asset);
			outState.putString("newAssetAreaText", areaInput.getText().toString());
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			if (savedInstanceState != null) {
				assetMoveType = savedInstanceState.getInt("typeAssetMoved");
				asset = savedInstanceState.getParcelable("asset");
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			areaInput = new EditText(getActivity());
			
			// Type 0 shows just a title; types 1 and 2 add a message naming the asset and use the
			// area as a hint.
			if (assetMoveType == 0) {
				builder.setTitle(R.string.asset_area);
			} else if (assetMoveType == 1) {
				builder.setTitle(R.string.asset_already_in_job_at_customer);
				builder.setMessage(getString(R.string.asset_already_in_job_at_customer_location_msg, asset.getName()));
				areaInput.setHint(R.string.asset_area);
			} else {
				builder.setTitle(R.string.asset_already_in_job_at_location);
				builder.setMessage(getString(R.string.asset_already_in_job_at_customer_location_msg, asset.getName()));
				areaInput.setHint(R.string.asset_area);
			}
			
			// Saved text is restored only when non-empty; a fresh dialog prefills the asset's area
			// only for type 0. Example: a fresh type 1 dialog starts empty with the hint shown.
			if (savedInstanceState != null) {
				if (savedInstanceState.getString("newAssetAreaText").length() > 0) {
					areaInput.setText(savedInstanceState.getString("newAssetAreaText"));
				}
			} else if (assetMoveType == 0) {
				areaInput.setText(asset.getArea());
			}
			
			// Posting delays focus and the soft keyboard until the field has been attached to the
			// dialog's window.
			areaInput.post(new Runnable() {
				@Override
				public void run() {
					areaInput.requestFocusFromTouch();
					InputMethodManager lManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					lManager.showSoftInput(areaInput, 0);					
				}
			});
			
			builder.setView(areaInput);

			int okButtonTitle;
			// Type 1 asks a yes/no question, so its confirm label is "yes"; the other types use
			// "ok".
			if (assetMoveType == 1) {
				okButtonTitle = R.string.dialog_yes;
			} else {
				okButtonTitle = R.string.dialog_ok;
			}
			
			builder.setPositiveButton(okButtonTitle, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The text goes out as an event, which the activity's areaInputReceiver turns
					// into wizardState.area and advanceWizard.
					new AssetWizardNewAssetActivity.AssetAreaInputted(areaInput.getText().toString()).broadcast();
				}
			});

			// Declining sends no event, so the wizard stays on the asset list.
			builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});

			return builder.create();
		}
	}
}
