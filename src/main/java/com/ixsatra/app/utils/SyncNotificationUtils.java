/*
 * Posts sync-status notifications on one channel. Each show method fixes an id, title, text, icon
 * and ongoing flag and passes them to showNotification, which adds the heads-up setting, or
 * straight to buildAndShowNotification. A post reuses its id, so notifications on the same id
 * replace each other. For example, complete and success replace the ongoing-sync notification, and
 * progress, failed and warning share the alert id. createChannel supplies the channel the builder
 * names, which Android O and later need before a post will show.
 */
package com.ixsatra.app.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.ui.AuthWebActivity;

import java.util.TimeZone;

import hirondelle.date4j.DateTime;

public class SyncNotificationUtils {
    /**
     * These ids decide which notifications replace each other; several show methods share each
     * one.
     */
    public static int defaultNotificationId = 0;
    public static int ongoingNotificationId = 1;
    public static int alertNotificationId = 2;
    public static int actionNotificationId = 4;

    /**
     * Content longer than this many characters is shown expandable with BigTextStyle; e.g. a
     * 60-character message expands, a 48-character one does not.
     */
    protected static int maxTextLength = 48;
    protected static String channelId = "SyncChannel";
    protected static String channelName = "SyncChannel";
    protected static String channelDescription = "Channel for sync related notifications";

    public static void showGenericSyncNotification(Context context) {
        showNotification(context, defaultNotificationId, context.getString(R.string.notification_sync_default_title),
                context.getString(R.string.notification_sync_default_text), false,
                R.drawable.ic_launcher_foreground);
    }

    public static void createChannel(Context context) {
        // Channels exist only from Android O, so older versions skip this and the builder's
        // channel id is ignored there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public static void showSyncMessage(Context context, String message) {
        String formattedContent = String.format(context.getString(R.string.notification_sync_message_text), message);
        // Calls buildAndShowNotification directly with heads-up false, so the user's heads-up
        // setting never applies to this message.
        buildAndShowNotification(context, defaultNotificationId, context.getString(R.string.notification_sync_default_title),
                formattedContent, false, R.drawable.ic_launcher_foreground, false, false);
    }

    public static void showSyncFailedNotification(final Context context, final String message) {
        String formattedContent = String.format(context.getString(R.string.notification_sync_failed_text), message);
        showNotification(context, alertNotificationId, context.getString(R.string.notification_sync_failed_title),
                formattedContent, false, R.drawable.ic_launcher_foreground);
    }

    public static void showSyncWarningNotification(final Context context, final String message) {
        String formattedContent = String.format(context.getString(R.string.notification_sync_warning_text), message);
        showNotification(context, alertNotificationId, context.getString(R.string.notification_sync_warning_title),
                formattedContent, false, R.drawable.notification_warning_new);
    }

    public static void showLastSyncNotification(Context context) {
        String content = context.getString(R.string.notification_last_sync);
        DateTime lastSuccess = DateUtils.fromEpochSeconds(FAApplication.getSettings().getLastSyncSuccessfulTime());

        // A null conversion result means there is no usable last-success time, so nothing is
        // posted.
        if(lastSuccess == null) {
            return;
        }

        // Converted with DateUtils.toLocal before the same-day test so both values are compared in
        // local time.
        lastSuccess = DateUtils.toLocal(lastSuccess);

        DateTime        now    = DateTime.now(TimeZone.getDefault());
        String     text;

        // now is taken in the default time zone. When both fall on the same day only the local
        // time is shown, otherwise date then time.
        if(lastSuccess.isSameDayAs(now)) {
            text = String.format(content,
                    DateUtils.formatLocalTime(context, lastSuccess));
        } else {
            text = String.format(content,
                    DateUtils.formatDateTimeOrder(context, lastSuccess, DateUtils.DateTimeOrder.DATE_TIME));
        }

        showNotification(context, defaultNotificationId, context.getString(R.string.notification_sync_default_title),
                text, false, R.drawable.ic_launcher_foreground);
    }

    public static void showPendingCountNotification(Context context, int count) {
        String msg;

        if(count == 1) {
            msg = context.getString(R.string.notification_sync_pending_text_single);
        } else if(count > 1) {
            msg = String.format(context.getString(R.string.notification_sync_pending_text), count);
        } else {
            // Zero or a negative count posts nothing and does not cancel a pending-count
            // notification already shown.
            return;
        }

        showNotification(context, defaultNotificationId, context.getString(R.string.notification_sync_default_title),
                msg, false, R.drawable.ic_launcher_foreground);
    }

    public static void showSyncErrorNotification(Context context) {
        showNotification(context, actionNotificationId, context.getString(R.string.notification_sync_action_title),
                context.getString(R.string.notification_sync_action_text), false, R.drawable.notification_warning_red_outline);
    }

    public static void showSyncAlertNotification(Context context) {
        showNotification(context, actionNotificationId, context.getString(R.string.notification_sync_new_event_title),
                context.getString(R.string.notification_sync_new_event_text), false, R.drawable.notification_event);
    }

    public static void showNotification(Context context, int notificationId, String title, String content,
                                        boolean isOngoing, int iconId) {
        Settings settings = FAApplication.getSettings();

        buildAndShowNotification(context, notificationId, title, content, isOngoing, iconId, false,
                settings.isHeadsUpNotifications());
    }

    public static void buildAndShowNotification(Context context, int notificationId, String title, String content,
                                               boolean isOngoing, int iconId, boolean isActionAlert, boolean isHeadUp) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(iconId)
                        .setContentTitle(title)
                        .setContentText(content);

        // Null or empty content keeps the text set on the builder. Longer text also gets
        // BigTextStyle so it can expand, while the collapsed view still shows the content text.
        if(content != null && content.length() != 0) {
            if(content.length() <= maxTextLength) {
                mBuilder.setContentText(content);
            } else {
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
            }
        }

        // Before Android O, high priority with a vibrate pattern is what lets a notification
        // appear heads-up; the empty pattern sets one without vibrating. On O and later the
        // channel's default importance governs instead.
        if(isHeadUp) {
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVibrate(new long[]{});
        } else {
            mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        // Adds Call and Email actions. Both PendingIntents use request code 100 but differ in
        // intent action and data, so they stay distinct.
        if(isActionAlert) {
            Intent actionIntent;
            PendingIntent actionPendingIntent;

            actionIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(context.getString(R.string.setting_support_phone)));
            actionPendingIntent = PendingIntent.getActivity(context, 100,
                    actionIntent, PendingIntent.FLAG_IMMUTABLE);

            mBuilder.addAction(R.drawable.ic_action_call, "Call", actionPendingIntent);

            actionIntent = new Intent(Intent.ACTION_SENDTO);
            actionIntent.setData(Uri.parse("mailto:"));
            actionIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.setting_support_email)});
            actionIntent.putExtra(Intent.EXTRA_SUBJECT, "Unable to sync");
            actionPendingIntent = PendingIntent.getActivity(context, 100,
                    actionIntent, PendingIntent.FLAG_IMMUTABLE);

            mBuilder.addAction(R.drawable.ic_action_email, "Email", actionPendingIntent);
        }

        Intent onClickIntent = new Intent(context, AuthWebActivity.class);
        // Tapping clears any existing task and starts AuthWebActivity as its root.
        onClickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 and FLAG_UPDATE_CURRENT make every notification share and refresh one
        // PendingIntent; FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, onClickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mBuilder.setContentIntent(pIntent);
        // Ongoing notifications cannot be swiped away and stay after a tap; all others are
        // dismissed when tapped.
        mBuilder.setOngoing(isOngoing);
        mBuilder.setAutoCancel(!isOngoing);

        if(isOngoing) {
            // Zero max and progress with indeterminate true show a moving bar with no percentage.
            mBuilder.setProgress(0, 0, true);
        }

        final NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting with an id already showing replaces that notification instead of adding another.
        mNotifyMgr.notify(notificationId, mBuilder.build());
    }

    public static void showSyncProgressNotification(final Context context) {
        // Posts on the alert id as ongoing, so it replaces and is replaced by failed and warning
        // alerts; complete and success use the ongoing id and leave it in place.
        showNotification(context, alertNotificationId, context.getString(R.string.notification_sync_progress_short),
                context.getString(R.string.notification_sync_progress_long), true, R.drawable.notification_logo_transparent);
    }

    public static void showSyncAttentionNotification(Context context) {
        showNotification(context, actionNotificationId, context.getString(R.string.notification_sync_received_title),
                context.getString(R.string.notification_sync_received_text), false, R.drawable.ic_stat_logo_notification);
    }

    public static void showOngoingSyncNotification(final Context context) {
        // Complete and success post on this same id, so they replace it with a non-ongoing
        // notification the user can dismiss.
        showNotification(context, ongoingNotificationId, context.getString(R.string.notification_sync_ongoing_title),
                context.getString(R.string.notification_sync_ongoing_text), true, R.drawable.ic_stat_sync);
    }

    public static void showSyncCompleteNotification(Context context) {
        showNotification(context, ongoingNotificationId, context.getString(R.string.notification_sync_complete_title),
                context.getString(R.string.notification_sync_complete_text), false, R.drawable.ic_launcher_foreground);
    }

    public static void showSyncSuccessNotification(Context context) {
        showNotification(context, ongoingNotificationId, context.getString(R.string.notification_sync_success_title),
                context.getString(R.string.notification_sync_success_text), false, R.drawable.ic_launcher_foreground);
    }
}
