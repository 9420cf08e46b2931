/*
 * Foreground service that pushes actions recorded offline to the server. onCreate registers the
 * instance with MobileUtil, which NetworkChangeReceiver checks before starting another one.
 * onStartCommand posts an ongoing notification with id 666 and starts a worker thread. The worker
 * reads the pending actions from the records database; when there are any and the network is up,
 * it binds KillNotificationsService and runs the sync through MobileUtilNew. On a normal end, a
 * missing helper or an uncaught exception, the worker clears the registration and stops the
 * service. isServiceStopped is shared by the worker, the exception handler and the
 * service-connection callback, and keeps the notification from being reposted after the work has
 * ended.
 */
package com.zoho.creator.a;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.zoho.bookings.a.R;
import com.zoho.creator.framework.interfaces.ZCRecordsDBHelper;
import com.zoho.creator.ui.base.ZCBaseDelegate;
import com.zoho.creator.ui.base.ZCBaseUtil;
import com.zoho.creator.ui.base.interfaces.ApplicationUIHelper;

import java.util.HashMap;

public class OfflineService extends Service{

    /**
     * Replaced with a fresh builder on each getNotification call.
     */
    NotificationCompat.Builder builder=null;
    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound, so no binder is offered.
        return null;
    }

    /**
     * Reset to false at each start and set to true wherever the worker ends, whether normally, for
     * lack of a helper, or by exception.
     */
    private boolean isServiceStopped = false;

    @Override
    public void onCreate() {
        // Registering before onStartCommand means the receiver's getOfflineService check sees this
        // instance from creation on.
        MobileUtil.setOfflineService(this);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        final Notification myNotification = getNotification();
        // Must follow a startForegroundService call promptly; the same id 666 is used by every
        // cancel and notify call below.
        startForeground(666,myNotification);
        isServiceStopped = false;
        Thread backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels the notification as soon as the worker starts; onServiceConnected may
                // post it again later.
                notificationManager.cancel(666);
                ServiceConnection connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        ((KillNotificationsService.KillBinder) iBinder).service.startService(new Intent(getApplicationContext(), KillNotificationsService.class));
                        // The connection can arrive after the worker has already finished, and the
                        // flag skips reposting the notification in that case.
                        if (!isServiceStopped) {
                            notificationManager.notify(666, myNotification);
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                    }
                };
                ZCRecordsDBHelper dbHelper = MobileUtil.initializeAndGetZCRecordsDBHelper(getApplicationContext());
                // Without a records helper there is nothing to sync; the service clears its
                // registration and stops here.
                if (dbHelper == null) {
                    MobileUtil.setOfflineService(null);
                    isServiceStopped = true;
                    stopSelf();
                    return;
                }
                // An empty map skips both the binding and the sync, and the worker goes straight
                // to cleanup.
                HashMap<Integer, HashMap<String, String>> actionCompLinkNameFromOfflineTable = dbHelper.getActionCompLinkNameFromOfflineTable(false);
                // Network availability is checked again here, since it may have changed since the
                // receiver fired.
                if (actionCompLinkNameFromOfflineTable.size() > 0 && ZCBaseUtil.isNetworkAvailable(getApplicationContext())) {
                    bindService(new Intent(getApplicationContext(), KillNotificationsService.class), connection, BIND_AUTO_CREATE);
                    MobileUtilNew.INSTANCE.updateOfflinePerformedActionsSync(true, ZCBaseUtil.isNetworkAvailable(getApplicationContext()), actionCompLinkNameFromOfflineTable, getApplicationContext());
                }
                // This cleanup runs whether or not a sync happened, so a later connectivity change
                // can start a new service.
                MobileUtil.setOfflineService(null);
                NotificationManager notifManager = (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                notifManager.cancel(666);
                isServiceStopped = true;
                stopSelf();
            }
        });
        // Any exception escaping the worker gets the same cleanup as a normal end and is also
        // reported as non-fatal through CreatorJAnalyticsUtil.
        backgroundThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread th, Throwable ex) {
                NotificationManager notifManager = (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                notifManager.cancel(666);
                ex.printStackTrace();
                CreatorJAnalyticsUtil.Companion.setNonFatalException(ex);
                MobileUtil.setOfflineService(null);
                isServiceStopped = true;
                stopSelf();
            }
        });
        backgroundThread.start();

        // Returns the base Service start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private Notification getNotification() {
        // The same channel id is passed on both branches below; channels are created only from API
        // 26, the first release that has them.
        String CHANNEL_ID = "1008";
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        getPackageManager();
        SharedPreferences customerPortalSharedPreference = getSharedPreferences("CUSTOMERPORTAL", 0);
        Intent intent = null;
        // The customer-portal preference decides whether tapping the notification opens the app
        // dashboard or the creator dashboard.
        if(customerPortalSharedPreference.getBoolean("ISCUSTOMERPORTAL",false)) {
            intent = new Intent(getApplicationContext(), ZCBaseDelegate.getHelper(ApplicationUIHelper.class).getAppDashboardClass());
        }
        else{
            intent = new Intent(getApplicationContext(), ZCBaseDelegate.getHelper(ApplicationUIHelper.class).getCreatorDashboardClass());
        }


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel mNotificationChannel =
                    new NotificationChannel(CHANNEL_ID, getApplicationContext().getResources().getString(R.string.generalinfo_notification_channel_formofflinerecordsync), NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(mNotificationChannel);
            this.builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        } else {
            this.builder=new NotificationCompat.Builder(getApplicationContext(),CHANNEL_ID);
        }

        final int flag;
        // FLAG_IMMUTABLE exists only from API 23, so older releases pass 0.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            flag=PendingIntent.FLAG_IMMUTABLE;
        }
        else {
            flag=0;
        }
        PendingIntent addEntryIntent=PendingIntent.getActivity(getApplicationContext(),1,intent,flag);
        this.builder.setAutoCancel(false);
        this.builder.setTicker(getApplicationContext().getResources().getString(R.string.offline_message_syncingstarted));
        this.builder.setContentTitle(getApplicationContext().getResources().getString(R.string.ui_label_appname));
        this.builder.setContentText(getApplicationContext().getResources().getString(R.string.offline_message_submitingofflinerecords));
        this.builder.setSmallIcon(R.drawable.ic_creator_notification);
        this.builder.setContentIntent(addEntryIntent);
        // Ongoing and not auto-cancelled, so the notification stays visible while syncing until
        // the service cancels id 666.
        this.builder.setOngoing(true);
        this.builder.build();

        // getNotification builds a notification again from the same builder settings; the result
        // of build above is not used.
        return builder.getNotification();

    }
}
