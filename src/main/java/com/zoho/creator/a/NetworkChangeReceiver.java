/*
 * Listens for connectivity-change broadcasts and reacts in two independent steps. When the
 * attached network info reports a connected state and the records database holds unsynced offline
 * entries, it starts OfflineService, unless a service instance is already registered or running or
 * an offline record edit is in progress. Then, unless the broadcast marks no connectivity, it
 * sends a local NETWORK_AVAILABLE_CALLBACK_ACTION broadcast and asks MobileUtil to start offline
 * syncing if required.
 */
package com.zoho.creator.a;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.creator.framework.interfaces.ZCRecordsDBHelper;
import com.zoho.creator.framework.utils.ZOHOCreator;
import com.zoho.creator.ui.base.ZCBaseUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent){
        //This will sync the offline entries in the background.
        if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
            // A missing EXTRA_NO_CONNECTIVITY reads as false, so the broadcast is treated as
            // "connection up" below even when no network info is attached.
            boolean isNoConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if(intent.getExtras()!=null){
                NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                if(networkInfo!=null && networkInfo.getState()== NetworkInfo.State.CONNECTED){
                    // When the framework has no records helper set, a new RecordsDBHelper is built
                    // from the receiver context so the checks below can still run.
                    ZCRecordsDBHelper dbHelper = ZOHOCreator.INSTANCE.getRecordDBHelper();
                    if (dbHelper == null) {
                        dbHelper = new RecordsDBHelper(context);
                    }
                    try {
                        // The conditions short-circuit left to right, so the unsynced-count query
                        // runs only after the offline_action table is known to exist and no
                        // service instance is registered or running.
                        if (MobileUtil.getOfflineService() == null && dbHelper.isTableAvailable("offline_action") && !MobileUtil.isMyServiceRunning(OfflineService.class, context)
                                && dbHelper.getOfflineUnsyncedEntriesCount() > 0
                                && !ZCBaseUtil.inOfflineRecordEdit()) {
                            // From API 26 a service started from a receiver must be a foreground
                            // start; OfflineService calls startForeground in onStartCommand to
                            // match.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                context.startForegroundService(new Intent(context, OfflineService.class));
                            } else {
                                context.startService(new Intent(context, OfflineService.class));
                            }
                        }
                    } catch (SQLException e) {
                        // A database error is only printed, and control still reaches the
                        // connectivity branch below.
                        e.printStackTrace();
                    } catch (RuntimeException e) {
                        // First we need to check if you are running Android 12
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // Now we need to know which type of error it was on Android 12
                            if (e instanceof ForegroundServiceStartNotAllowedException) {
                                // App not in a valid state to start foreground service
                                // (e.g. started from bg)
                                Log.e("Network", e.getMessage());
                            } else {
                                // On API 31+ only ForegroundServiceStartNotAllowedException is
                                // logged and swallowed; the version check keeps that exception
                                // class from being tested on older releases, and any other runtime
                                // failure leaves onReceive before the local broadcast is sent.
                                throw e;
                            }
                        } else {
                            throw e;
                        }
                    }
                }
            }
            // Runs for every connectivity-change broadcast, including those without extras or
            // without a connected state.
            if (isNoConnectivity) {
                Log.d("true", "No internet connection");
            } else {
                Intent networkAvailableBroadCastIntent = new Intent("NETWORK_AVAILABLE_CALLBACK_ACTION");
                LocalBroadcastManager.getInstance(context).sendBroadcast(networkAvailableBroadCastIntent);
                MobileUtil.initializeAndStartOfflineSyncingServiceIfRequired(context);
                Log.d("false", "Interet connection is UP");
            }
        }
    }
}
