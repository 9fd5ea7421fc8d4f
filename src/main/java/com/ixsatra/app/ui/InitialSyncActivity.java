/*
 * Shows a loading screen while the first data sync runs, and closes itself once the sync reports
 * completion. onCreate starts the sync from the launch bundle. Sync events then arrive over
 * EventBus on the main thread and drive the progress bar, the error banner and finishing. Two
 * Handlers run Runnables that repost themselves: one rotates hint messages with a fade-out then
 * fade-in, the other retries the sync every minute after repeated page errors, next to a one-shot
 * 30-minute timeout that opens a retry dialog. EventBus registration and message rotation start on
 * resume and are removed on pause, so events are only handled while the activity is in the
 * foreground.
 */
package com.ixsatra.app.ui;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixsatra.app.services.SyncService;
import com.ixsatra.app.utils.SyncUtils;
import com.ixsatra.app.utils.UIUtils;
import com.ixsatra.app.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InitialSyncActivity extends Activity {

    /**
     * Counts page errors in a row. It is static, so the count is shared by every instance and
     * survives the activity being recreated. handleSyncPageError reads and raises it; a page
     * success or stopSync sets it back to zero.
     */
    public static int consecutiveErrors = 0;

    // Current state of the initial sync
    private enum SyncState {
        FINISHED, SYNCING
    }

    /**
     * Starts as FINISHED and becomes SYNCING when onCreate starts a sync or a SYNC_START event
     * arrives.
     */
    private SyncState syncState = SyncState.FINISHED;

    Animation fadeOutAnimation;
    Animation fadeInAnimation;

    private TextView messageView;
    private ProgressBar progressBar;

    private String currentMessage;

    int firstMessageResId = R.string.explore_mutual_services;
    int secondMessageResId = R.string.explore_templates;
    int thirdMessageResId = R.string.explore_scheduler;
    int fourthMessageResId = R.string.explore_automode;
    /**
     * Rotation follows this array's order. messageIndex starts at 1, so the first rotation shows
     * the second entry and then cycles through indexes 2, 3, 0, 1.
     */
    int[] messageResIds = {firstMessageResId, secondMessageResId, thirdMessageResId, fourthMessageResId};
    int messageIndex = 1;

    private Point displaySize;

    /**
     * Read from the HAS_SYNCED extra; when true, onCreate starts no sync and the screen only waits
     * for events.
     */
    private boolean hasSynced;

    /**
     * Entering FINISHED cancels the one-minute retry chain and closes the activity; SYNCING only
     * records the state.
     */
    private void setSyncState(SyncState state) {
        syncState = state;
        switch (state) {
            case FINISHED:
                timeoutHandler.removeCallbacks(syncRetryRunnable);
                finish();
                break;
            case SYNCING:
                break;
        }
    }

    // Fades the current message out; the new one is shown when the fade-out ends
    private void showMessage(String message) {
        // Kept in a field because the fade-out listener set in startMessageRotation reads it when
        // the fade-out ends, so startMessageRotation must have loaded fadeOutAnimation before this
        // runs.
        currentMessage = message;
        messageView.startAnimation(fadeOutAnimation);
    }

    // Handler for message rotation
    Handler rotationHandler = new Handler();

    // Rotate Messages
    Runnable rotateMessageRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 3 s, so the rotation never stops on its own.
            // startMessageRotation and onPause remove it.
            showMessage(getString(messageResIds[messageIndex]));
            // With four messages the index goes 1, 2, 3, then (3 + 1) % 4 = 0, wrapping back to
            // the first entry.
            messageIndex = (messageIndex + 1) % messageResIds.length;
            rotationHandler.postDelayed(rotateMessageRunnable, 3000);
        }
    };

    // Sync Retry Handlers
    protected Handler timeoutHandler = new Handler();
    protected Runnable syncRetryRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 60 s until stopSync, a page success or finishing removes it.
            SyncUtils.startSync(InitialSyncActivity.this, true);
            timeoutHandler.postDelayed(syncRetryRunnable, 60000);
        }
    };

    // Failure Timeout Handler
    protected Runnable syncTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted once, 30 minutes after the second page error in a row; a page success or
            // stopSync removes it before it fires.
            showSyncFailedDialog();
        }
    };

    /**
     * Hide the error banner that is shown while sync pages keep failing.
     */
    protected void hideBanner() {
        final View banner = findViewById(R.id.sync_error_banner);
        // Only a visible banner is animated out and hidden, so repeated calls do nothing more.
        if (banner != null && banner.getVisibility() == View.VISIBLE) {
            Animation hideBanner = AnimationUtils.loadAnimation(this, R.anim.up);
            banner.startAnimation(hideBanner);
            banner.setVisibility(View.GONE);
        }
    }

    protected void underlineMessage() {
        TextView textView = findViewById(R.id.dialog_message);
        if (textView != null) {
            // Wraps the view's current text in a span that underlines it from first to last
            // character; a layout without dialog_message is left alone.
            SpannableString content = new SpannableString(textView.getText());
            content.setSpan(new UnderlineSpan(), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(content);
        }
    }

    /**
     * Handle a sync page error. The first error restarts the sync; the second one also shows
     * the error banner, retries every minute and shows the error dialog after a timeout.
     */
    protected void handleSyncPageError() {
        // The first and second errors both restart the sync. From the third error on only the
        // service check and the count run, while the retry chain and timeout posted at the second
        // error keep going unless a page success has cleared them.
        if (consecutiveErrors == 0) {
            SyncUtils.startSync(this, true);
        } else if (consecutiveErrors == 1) {
            showBanner();
            SyncUtils.startSync(this, true);

            // Will retry every minute. Kept a reference to allow cancel on success.
            timeoutHandler.postDelayed(syncRetryRunnable, 60000);

            // After 30 minutes, prompt to retry or contact support.
            timeoutHandler.postDelayed(syncTimeoutRunnable, 30 * 60 * 1000);
        }
        // Runs for every error, whatever the count.
        SyncUtils.initialSync.ensureSyncService();
        // Example: errors one, two and three see counts 0, 1 and 2 before this increment, so only
        // the second one shows the banner and posts the timers.
        consecutiveErrors++;
    }

    protected void stopSync(boolean restart) {
        hideBanner();
        SyncUtils.initialSync.ensureSyncService();

        // Both pending timers are dropped, so no retry or failure dialog fires after the reset.
        timeoutHandler.removeCallbacks(syncRetryRunnable);
        timeoutHandler.removeCallbacks(syncTimeoutRunnable);

        consecutiveErrors = 0;

        // With restart false no new sync is started, which is what showSyncFailedDialog needs
        // while it waits for the user.
        if (restart) {
            SyncUtils.startSync(this, true);
        }
    }

    /**
     * Show the error banner that informs the user that sync pages keep failing.
     */
    protected void showBanner() {
        final View banner = findViewById(R.id.sync_error_banner);
        // Only a GONE banner is animated in; an INVISIBLE or already visible one is left as it is.
        if (banner != null && banner.getVisibility() == View.GONE) {
            Animation showBanner = AnimationUtils.loadAnimation(this, R.anim.down);
            banner.startAnimation(showBanner);
            banner.setVisibility(View.VISIBLE);
        }
    }

    protected void startMessageRotation() {
        // Removing any pending runnable first keeps repeated resumes from starting a second
        // rotation chain.
        rotationHandler.removeCallbacks(rotateMessageRunnable);

        // load the animation
        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);

        // set animation listener
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The new text is set only after the fade-out, so the old text never changes while
                // it is still visible.
                messageView.setText(currentMessage);
                messageView.startAnimation(fadeInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        rotationHandler.postDelayed(rotateMessageRunnable, 3000);
    }

    protected void showSyncFailedDialog() {
        // Resets the error count and cancels the retry and timeout before asking, so neither timer
        // fires while the dialog is shown.
        stopSync(false);
        hideBanner();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sync_failed_message);
        builder.setPositiveButton(R.string.retry_label, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Starts a fresh sync with the error count back at zero.
                stopSync(true);
            }
        });
        builder.setNegativeButton(R.string.contact_support_label, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // null is passed because onContactSupport does not use its view argument.
                InitialSyncActivity.this.onContactSupport(null);
                // show the failed dialog again after trying to contact support
                showSyncFailedDialog();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                // Cancelling closes the screen and reports result code 112 to the caller.
                setResult(112);
                finish();
            }
        });

        // Skipped once the activity is finishing, for example after setSyncState(FINISHED), so no
        // dialog is opened on a screen that is closing.
        if(!this.isFinishing()) {
            builder.show();
        }
    }

    protected void updateProgress(int progress) {
        // Clamps to 0..100: -3 shows as 0, and any value of 100 or more shows as 100 and finishes
        // the activity.
        if (progress < 0) progress = 0;
        if (progress >= 100) {
            progress = 100;
            setSyncState(SyncState.FINISHED);
        }

        // Animated progress is only available from Nougat on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(progress, true);
        } else {
            progressBar.setProgress(progress);
        }
    }

    /**
     * Opens the support page.
     *
     * @param view
     */
    public void onContactSupport(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The support URL comes from a string resource and is opened by whichever app handles
        // ACTION_VIEW for it.
        intent.setData(Uri.parse(getResources().getString(R.string.support_url)));
        startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading_screen);
        this.displaySize = new Point();
        new AnimatorSet();
        messageView = findViewById(R.id.messageView);
        progressBar = findViewById(R.id.progressBar);
        progressBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        this.getWindowManager().getDefaultDisplay().getSize(displaySize);

        underlineMessage();

        // All launch options live in a nested bundle under sync_bundle, not in the intent's
        // top-level extras.
        Bundle extras = getIntent().getBundleExtra("sync_bundle");

        hasSynced = false;
        if (extras != null) {
            hasSynced = extras.getBoolean("HAS_SYNCED", false);
        }

        // When HAS_SYNCED is false a sync is started: the bundled syncIntent is started as a
        // service if present, otherwise SyncUtils starts one. With no bundle at all the screen
        // closes at once.
        if (!hasSynced) {
            hasSynced = true;
            syncState = SyncState.SYNCING;
            if (extras != null) {
                Intent syncIntent = extras.getParcelable("syncIntent");
                if (syncIntent != null) {
                    this.startService(syncIntent);
                } else {
                    SyncUtils.startSync(this, true);
                }
            } else {
                this.finish();
            }
        }
    }

    @Override public void onBackPressed() {
        // don't allow going back
    }

    /**
     * EventBus handler
     *
     * @param message
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SyncService.SyncMessage message) {
        switch (message.event) {
            case SYNC_START:
                setSyncState(SyncState.SYNCING);
                break;
            case SYNC_MESSAGE:
            case SYNC_ERROR:
                break;
            case SYNC_PAGE_SUCCESS:
                hideBanner();
                // A successful page ends the error streak: the banner is hidden, the count resets
                // and both timers are cancelled.
                consecutiveErrors = 0;
                timeoutHandler.removeCallbacks(syncRetryRunnable);
                timeoutHandler.removeCallbacks(syncTimeoutRunnable);
                break;
            case SYNC_PAGE_ERROR:
                handleSyncPageError();
                break;
            case SYNC_SUCCESS:
                // A success event does not close the screen while initialSync still reports work
                // in progress; the screen then waits for a later success or for progress to reach
                // 100.
                if (!SyncUtils.initialSync.isInProgress()) {
                    setSyncState(SyncState.FINISHED);
                }
                break;
            case SYNC_PROGRESS:
                // The payload must be a Double. Its fraction is dropped, so 99.9 becomes 99 and
                // does not finish the screen.
                updateProgress(((Double) message.payload).intValue());
                break;
            default:
                Log.d("SaveFilter", "SyncReceiver received unknown event: " + message.event);
        }
    }

    @Override public void onPause() {
        // Pairs with register in onResume; EventBus throws if the same subscriber is registered
        // twice without unregistering in between.
        EventBus.getDefault().unregister(this);
        rotationHandler.removeCallbacks(rotateMessageRunnable);
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Rotation restarts on every resume because onPause removed it.
        startMessageRotation();
    }

    @Override public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // sessionActive is a one-shot flag: the snackbar is shown once and the flag is cleared.
        if (SyncUtils.sessionActive) {
            UIUtils.Companion.showSnackbar(this);
            SyncUtils.sessionActive = false;
        }
        // Catches up with progress made while paused; if the sync already reached 100, this
        // finishes the activity right away.
        updateProgress(SyncUtils.initialSync.progress.intValue());
    }

}
