package com.zoho.zennonix.feedback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import logging.AppticsLogger;

/**
 * BroadcastReceiver implementation for managing feedback sending and storage actions within the App.
 *
 * This receiver handles two actions:
 *
 * - `RETRY`: Starts the feedback sending service to attempt sending the feedback again.
 *
 * - `DELETE`: Removes the current feedback row from the feedback repository.
 *
 */
public final class FeedbackReceiver extends BroadcastReceiver {
    /**
     * Actions are matched by exact string. Any other action, or an intent with no action, falls
     * through both branches and does nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("RETRY".equals(intent.getAction())) {
            AppticsLogger.INSTANCE.log("ZennonixFeedback - Retry sending Feedback from Foreground Service.");

            // The service is always started fresh from the receiver's context. No extras are
            // passed, so the service must find the pending feedback on its own.
            Intent serviceIntent = new Intent(context, SendFeedbackForegroundService.class);

            // Android 8.0 and above require startForegroundService
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
                AppticsLogger.INSTANCE.log("ZennonixFeedback - Feedback sending foreground service has started.");
            }
            else {
                context.startService(serviceIntent);
                AppticsLogger.INSTANCE.log("ZennonixFeedback - Feedback sending service has started.");
            }
        } else if ("DELETE".equals(intent.getAction())) {
            AppticsLogger.INSTANCE.log("ZennonixFeedback - Delete feedback from Foreground Service.");
            (ZennonixFeedback.INSTANCE.getRepository()).delete(ZennonixFeedback.INSTANCE.getFeedbackRowId());
        }
    }
}
