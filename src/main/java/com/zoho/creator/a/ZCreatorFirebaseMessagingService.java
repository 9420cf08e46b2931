/*
 * Receives Firebase Cloud Messaging callbacks and turns data messages into system notifications.
 * New tokens go to ZCreatorApplication.delegate for server registration. Each message's data map
 * is parsed into a ZCPushNotification. When that has a non-empty rfId, it updates the shared
 * notification count view model, gets a tap intent from the application, and is posted by
 * sendNotification. Static fields shared across calls give each notification a new id and allow
 * sound and vibration at most once per five seconds.
 */
package com.zoho.creator.a;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zoho.creator.a.utils.AndroidNotificationUtil;
import com.zoho.creator.a.utils.NotificationUtil;
import com.zoho.creator.framework.model.notification.ZCNotification;
import com.zoho.creator.framework.model.notification.ZCPushNotification;
import com.zoho.creator.framework.utils.ZOHOCreator;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ZCreatorFirebaseMessagingService extends FirebaseMessagingService {
    public ZCreatorFirebaseMessagingService() {
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Depends on the application's onCreate having already set delegate.
        ZCreatorApplication.delegate.registerWithAppServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.e("ZCMessagingService", "Message Received");
        Map<String, String> data = message.getData();
        handleNotification(this.getApplicationContext(), data);
    }

    private static void handleNotification(Context context, Map<String, String> notificationValue) {
        ZCPushNotification notificationData = ZOHOCreator.INSTANCE.parsePushNotification(notificationValue);
        // A failed parse or an empty rfId drops the message without a notification.
        if (notificationData != null && !notificationData.getRfId().isEmpty()) {
            if (notificationData.getNotification() != null) {
                ZCreatorApplication.delegate.getNotificationCountViewModel().postOnNotificationReceived(notificationData.getNotification());
            }

            // The intent can be null; sendNotification then posts without a content intent.
            Intent intent = ZCreatorApplication.delegate.getOnClickIntent(notificationData.getRfId(), notificationData);
            sendNotification(context, intent, notificationData);
        }
    }

    /**
     * Starting at -1 means the first notification always alerts. Ids are pre-incremented from 100,
     * so the first is 101 and each later one is one higher.
     */
    static long lastNotifyTime = -1;
    static int randomNotificationId = 100;

    private static void sendNotification(Context context, Intent intent, ZCPushNotification notificationData) {
        NotificationCompat.Builder mBuilder = null;

        CharSequence title = notificationData.getTitle();
        CharSequence message = notificationData.getMessage();
        // Empty strings become null, so the builder shows no title or text instead of a blank one.
        if (title != null && title.length() == 0) {
            title = null;
        }

        // The embedded notification's message replaces the top-level message.
        if (notificationData.getNotification() != null) {
            message = notificationData.getNotification().getMessage();
        }

        if (message != null && message.length() == 0) {
            message = null;
        }

        int notificationId = ++randomNotificationId;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // From Android 8.0 a channel is needed; when the util returns none, the builder below is
        // made without a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = AndroidNotificationUtil.INSTANCE.getNotificationChannel(context, notificationData);
            if(channel != null) {
                notificationManager.createNotificationChannel(channel);
                mBuilder = new NotificationCompat.Builder(context, channel.getId());
            }
        }
        if(mBuilder == null){
            mBuilder = new NotificationCompat.Builder(context);
        }
        // FLAG_IMMUTABLE from Android 6.0; earlier versions pass no flags.
        int mutableFlag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mutableFlag = PendingIntent.FLAG_IMMUTABLE;
        }

        if (intent != null) {
            // Request code 0 is shared by all notifications; distinct PendingIntents come from the
            // unique action set in getOnClickIntent.
            mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, mutableFlag));
        }
        mBuilder.setSmallIcon(com.zoho.bookings.a.R.drawable.ic_creator_notification);
        mBuilder.setTicker(title);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(title);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        mBuilder.setStyle(bigTextStyle);

        // The large icon is set before build. A delayed icon reposts the notification later
        // through the callback.
        setIconToNotification(context, notificationData, mBuilder, notificationId);
        mBuilder.setContentText(message);
        Notification notification = mBuilder.build();

        long now = System.currentTimeMillis();
        // Throttles alerts. For example, notifications at 10000, 13000 and 16000 ms: the first
        // alerts and stores 10000, the second is 3000 ms later and stays silent, the third is 6000
        // ms later and alerts.
        if (now - lastNotifyTime > 5000) {
            notification.defaults |= NotificationCompat.DEFAULT_VIBRATE;
            notification.defaults |= NotificationCompat.DEFAULT_SOUND;
            lastNotifyTime = now;
        }

        notificationManager.notify(notificationId, notification);
    }

    /**
     * Without an embedded notification, the icon is picked by category right away. With one, the
     * util returns an icon now and may call back later with a bitmap. The callback then replaces
     * the icon, sets only-alert-once so the repost stays silent, and notifies with the same id to
     * update the posted notification.
     */
    private static void setIconToNotification(Context context, ZCPushNotification notificationData, NotificationCompat.Builder mBuilder, int notificationId) {
        ZCNotification notification = notificationData.getNotification();
        if (notification == null) {
            mBuilder.setLargeIcon(NotificationUtil.INSTANCE.getIconForAndroidNotification(context, notificationData.getCategory()));
        } else {
            mBuilder.setLargeIcon(NotificationUtil.INSTANCE.getIconForAndroidNotification(context, notification, new Function1<Bitmap, Unit>() {
                        @Override
                        public Unit invoke(Bitmap bitmap) {
                            mBuilder.setLargeIcon(bitmap);
                            mBuilder.setOnlyAlertOnce(true);
                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                            notificationManager.notify(notificationId, mBuilder.build());
                            return null;
                        }
                    })
            );
        }
    }
}
