/*
 * Shows sync progress driven by SyncService messages delivered over the default EventBus. Each
 * SyncMessage either moves the view between FINISHED, SYNCING and UPLOADING_ATTACHMENT through
 * updateViewsForState, appends log text, or starts a monitor thread that turns this app's
 * transmitted bytes into a percentage. The single action button follows the state: it shows Cancel
 * or View during an upload and Done when finished. On first setup it queues SyncServiceStart,
 * which SyncDialog answers by starting the service. State, log and the has-synced flag go into the
 * fragment arguments on save and are read back in initFromArguments, and the EventBus registration
 * is kept across onStop until onDestroy.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.TrafficStats;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixsatra.app.FAConstants;
import com.ixsatra.app.R;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.services.SyncService;
import com.ixsatra.app.ui.foundation.FANormalFragment;
import com.ixsatra.app.ui.foundation.ProgressiveCellList;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.CrashReporting;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SyncFragment extends FANormalFragment {
	/**
	 * Volatile because the monitor thread reads it on each pass to stop once the upload has ended.
	 */
	private volatile SyncState state = SyncState.FINISHED;

	/**
	 * Set once the start request is queued and persisted in the arguments, so a recreated fragment
	 * does not queue a second start.
	 */
	private boolean hasSynced;

	private TextView logText;
	private ScrollView logScroll;
	private Button actionButton;
	private ProgressBar indeterminateBar;
	private ProgressBar progressBar;
	/**
	 * Set by ATTACHMENT_START_PDF, it turns the action button into View and keeps it from
	 * cancelling; reaching FINISHED clears it.
	 */
	private boolean pdfAttachment = false;
	/**
	 * Incremented for each new monitor; a running thread exits when its own id no longer matches,
	 * so a new upload retires the old monitor.
	 */
	private volatile int uploadMonitorId = 0;
	/**
	 * Accumulated log text shown in logText and kept across recreation under the SYNCLOG argument.
	 */
	private String syncLog = "";

	/**
	 * The dismiss events also call this with a null View after setting FINISHED, so that they
	 * close the activity the same way a Done tap does.
	 */
	private View.OnClickListener actionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (state) {
			case UPLOADING_ATTACHMENT:
				// A PDF upload cannot be cancelled, so this branch does nothing while the button
				// reads View.
				if (!pdfAttachment) {
					// The button is disabled and the spinner shown while the cancel runs; the
					// state stays UPLOADING_ATTACHMENT until an error or success event sets
					// FINISHED.
					SyncService.SyncMessage message = new SyncService.SyncMessage(FAConstants.SYNC_EVENT.ATTACHMENT_CANCEL_UPLOAD);
					EventBus.getDefault().post(message);
					actionButton.setEnabled(false);
					actionButton.setText(R.string.go_back);
					indeterminateBar.setVisibility(View.VISIBLE);
				}
				break;

			case FINISHED:
				getActivity().finish();
				break;

			default:
				Log.d(SyncFragment.class.getSimpleName(), "Unknown mode " + state.toString());
			}
		}
	};

	/**
	 * Stores the new state, then sets the button text, its visibility and which progress bar
	 * shows. The views must exist, so this runs only after onLayoutReady.
	 */
	private void updateViewsForState(SyncState newState) {
		state = newState;

		switch (state) {
		case FINISHED:
			pdfAttachment = false;
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setEnabled(true);
			actionButton.setText(R.string.done);
			indeterminateBar.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			break;

		case SYNCING:
			// INVISIBLE hides the button during the sync but keeps its space, so the layout does
			// not shift when it reappears.
			actionButton.setVisibility(View.INVISIBLE);
			actionButton.setText(R.string.done);
			indeterminateBar.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			break;

		case UPLOADING_ATTACHMENT:
			actionButton.setVisibility(View.VISIBLE);
			// The label reads View only if ATTACHMENT_START_PDF has already set pdfAttachment.
			actionButton.setText(pdfAttachment ? R.string.view : R.string.cancel);
			indeterminateBar.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Polls every 200 ms until the count reaches 100, the fragment loses its activity, the upload
	 * ends or a newer upload starts.
	 * Interruptions do not stop it. A totalBytes of zero throws ArithmeticException, which is
	 * reported and ends the thread.
	 */
	private void monitorUploadProgress(final long totalBytes) {
		if (TrafficStats.getUidTxBytes(android.os.Process.myUid()) == TrafficStats.UNSUPPORTED) {
			// we cannot count the amount of outgoing bytes on this device
			return;
		}

		final int uid = android.os.Process.myUid();
		final long txBytesStart = TrafficStats.getUidTxBytes(uid);
		// Taking a new id makes any older monitor thread see a mismatch on its next pass and stop.
		final int monitorId = ++uploadMonitorId;

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						final Activity activity = getActivity();
						// Each pass checks that the fragment is still attached, that no newer
						// monitor exists and that the upload is still running.
						if (activity == null || monitorId != uploadMonitorId || state != SyncState.UPLOADING_ATTACHMENT) {
							break;
						}

						// calculate integer % of the bytes we've sent so far
						final int min = Math.min((int) ((TrafficStats.getUidTxBytes(uid) - txBytesStart) * 100L / totalBytes), 100);

						// Example: 1,500,000 bytes sent against totalBytes 2,000,000 gives
						// 150,000,000 / 2,000,000 = 75. The counter covers all traffic of the
						// app's UID, hence the cap at 100. The bar may only be touched on the UI
						// thread, so the value is posted there.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressBar.setProgress(min);
							}
						});

						// Stopping after posting 100 leaves the bar full.
						if (min >= 100) {
							break;
						}

						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					CrashReporting.recordException(e);
				}
			}
		}).start();
	}

	/**
	 * A null or empty message does nothing. With addToSyncLog false the stored log is only redisplayed, as
	 * after the layout is rebuilt.
	 */
	private void appendLog(String message, boolean addToSyncLog) {
		if (!TextUtils.isEmpty(message)) {
			if (addToSyncLog) {
				syncLog += message;
			}

			logText.setText(syncLog);
			// The scroll is posted with a short delay so it runs after the new text has been laid
			// out.
			logScroll.postDelayed(new Runnable() {
				@Override
				public void run() {
					logScroll.fullScroll(ScrollView.FOCUS_DOWN);
				}
			}, 20L);
		}
	}

	@Override
	protected String getTitle() {
		return "Sync";
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_sync;
	}

	@Override
	protected void initFromArguments(Bundle args) {
		// Reads back the keys written by onSaveInstanceState. Absent keys mean no sync yet, an
		// empty log and the default FINISHED state.
		hasSynced = args.getBoolean("HAS_SYNCED", false);
		
		String sl = args.getString("SYNCLOG");
		syncLog = sl != null ? sl : "";

		String dialogMode = args.getString("DIALOG_MODE");

		if (dialogMode != null) {
			// valueOf needs an exact enum name, which state.toString() provides on save.
			state = SyncState.valueOf(dialogMode);
		}

		// Without an attached activity the start is not queued and hasSynced stays false.
		if (getActivity() != null) {
			if (!hasSynced) {
				hasSynced = true;

				// Because we delay the sync until the fragment has started,
				// we trick the fragment into showing the progress layout
				// until the sync can actually start and we get useful information.
				state = SyncState.SYNCING;
				// SyncDialog's receiver starts the service from its sync_bundle Intent, or
				// finishes when that bundle is absent.
				queueIntent(new SyncServiceStart());
			}
		}
	}

	@Override
	protected void onLayoutReady() {
		// Views are looked up each time the layout is built, then the stored state and log are
		// applied again, so a recreated fragment shows where it left off.
		View root = getView();

		// Initialize the layout
		logText = root.findViewById(R.id.syncLog);
		logScroll = root.findViewById(R.id.syncLogScroll);

		actionButton = root.findViewById(R.id.sync_actionButton);
		actionButton.setOnClickListener(actionClickListener);

		indeterminateBar = root.findViewById(R.id.sync_indeterminateProgress);
		
		if (indeterminateBar != null) {
			indeterminateBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		progressBar = root.findViewById(R.id.sync_progress);

		// Set the state to the default
		updateViewsForState(state);

		// false redisplays the stored log without appending it a second time.
		appendLog(this.syncLog, false);
	}

	@Override
	protected void populateCells(List<Cell> cells) {
	}

	@Override
	protected void onCellsReady(ProgressiveCellList cellList) {
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(SyncService.SyncMessage message) {
		// Runs on the main thread, so each case can touch views directly.
		switch (message.event) {
		case SYNC_START:
			updateViewsForState(SyncState.SYNCING);
			break;
				
		case ATTACHMENT_CANCEL_UPLOAD:
			// The cancel this fragment posts from its own action button also arrives here; nothing
			// changes until an end event follows.
			break;

		case ATTACHMENT_START_PDF:
			// Only records the flag; the label changes when ATTACHMENT_START calls
			// updateViewsForState.
			pdfAttachment = true;
			break;

		case ATTACHMENT_START:
			updateViewsForState(SyncState.UPLOADING_ATTACHMENT);
			// totalSize is the divisor for the percentage; on devices without per-UID counters the
			// monitor returns at once.
			monitorUploadProgress(message.totalSize);
			break;

		case ATTACHMENT_ERROR:
		case SYNC_ERROR:
			updateViewsForState(SyncState.FINISHED);
			break;

		case ATTACHMENT_SUCCESS:
		case ATTACHMENT_MASS_DOWNLOAD_SUCCESS:
		case SYNC_SUCCESS:
			// RESULT_OK is set only on these success events; the error cases above leave the
			// result untouched.
			getActivity().setResult(Activity.RESULT_OK);
			updateViewsForState(SyncState.FINISHED);
			break;

		case SYNC_MESSAGE:
			// The payload is cast to String, and true appends it to syncLog before display.
			appendLog((String) message.payload, true);
			break;

		case SYNC_VIEW_AND_DISMISS:
			Bundle b = (Bundle) message.payload;

			Intent intent = new Intent(getActivity(), PTPDFViewerActivity.class);
			intent.putExtras(b);
			intent.putExtra("editable", false);

			// FINISHED is set before launching so that the click listener's FINISHED branch closes
			// this activity after the viewer starts.
			state = SyncState.FINISHED;
			try {
				getActivity().startActivity(intent);
				getActivity().setResult(Activity.RESULT_OK);
				actionClickListener.onClick(null);

			} catch (ActivityNotFoundException e) {
				// If no viewer activity exists, the error text goes into the log and the Done view
				// is shown so the user can close manually.
				appendLog(e.toString(), true);
				updateViewsForState(this.state);
			}

			break;

		case SYNC_DISMISS:
			getActivity().setResult(Activity.RESULT_OK);
			updateViewsForState(SyncState.FINISHED);

			// updateViewsForState has just set FINISHED, so this closes the activity as a Done tap
			// would.
			actionClickListener.onClick(null);
			break;

		default:
			Log.d(SyncFragment.class.getSimpleName(), "SyncReceiver received unknown event: " + message.event);
		}
	}

	/**
	 * FINISHED is the initial and resting state; apart from restoring from the arguments, only
	 * ATTACHMENT_START enters UPLOADING_ATTACHMENT.
	 */
	private enum SyncState {
		FINISHED, SYNCING, UPLOADING_ATTACHMENT
	}

	/**
	 * Event with no data, queued on first setup; SyncDialog handles it by starting the sync
	 * service.
	 */
	public static class SyncServiceStart extends FAINTENT {
	}

	@Override
	protected void saveEditors() {
	}

	@Override
	public void onStart() {
		// Still registered from onStop; FAFragment registers again here.
		if (EventBus.getDefault().isRegistered(this)) {
			// Unregistering first avoids a double registration, which EventBus rejects with an
			// exception.
			EventBus.getDefault().unregister(this);
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// FAFragment unregisters on stop; the sync's last message must still reach the dialog
		// while the app is away, so it stays registered until onDestroy.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		// Ends the registration kept since onStop.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Guarded because the fragment may already be registered, and registering twice would
		// throw.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Written into the arguments rather than outState; initFromArguments reads these same
		// keys.
		getArgs().putBoolean("HAS_SYNCED", hasSynced);
		getArgs().putString("DIALOG_MODE", state.toString());
		getArgs().putString("SYNCLOG", syncLog);
		super.onSaveInstanceState(outState);
	}

}
