/*
 * Tracks gallery app installations that are still running and reports their outcome on the main
 * thread. A single lazily created instance keeps a synchronized list of pending apps, loaded from
 * the records database on first creation when asked. A background thread polls each pending task
 * every five seconds until the list is empty. Finished tasks are removed from the list and the
 * database and reported with a refreshed application list, while errors drop the app and raise
 * error or network callbacks. New apps join through addZCApplicationIfTaskIdNotExists, which
 * starts the thread if none is running.
 */
package com.zoho.creator.a;

import android.os.Handler;
import android.os.Looper;

import com.zoho.creator.framework.exception.ZCException;
import com.zoho.creator.framework.interfaces.ZCRecordsDBHelper;
import com.zoho.creator.framework.model.ZCApplication;
import com.zoho.creator.framework.utils.ZOHOCreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppInstallationMonitor {

    private List<ZCApplication> zcApplicationList;

    /**
     * Non-null only while a polling thread is alive; addZCApplicationIfTaskIdNotExists checks it
     * under the list's lock, and the thread clears it under the same lock when it ends.
     */
    private Thread appInstallationMonitorThread = null;

    /**
     * Handler on the main looper, so every callback runs on the UI thread rather than on the
     * polling thread.
     */
    private Handler mainLooper = null;

    public interface AppInstallationCallback {
        /**
         * Used when the refreshed application list could not be fetched; only the completed task
         * ids are passed.
         */
        void onSuccess(List<String> taskId);
        /**
         * Gets the completed task ids plus the fetched application list, with still-pending apps
         * placed at its front.
         */
        void onSuccess(List<String> taskId, List<ZCApplication> zcApplicationList);
        void onErrorOccurred();
        void onNetworkFailed();
    }

    private static AppInstallationMonitor appInstallationMonitor;

    private AppInstallationCallback appInstallationCallback;

    private AppInstallationMonitor(boolean loadPendingGalleryTaskId) {
        if(loadPendingGalleryTaskId) {
            ZCRecordsDBHelper zcRecordsDBHelper = ZOHOCreator.INSTANCE.getRecordDBHelper();
            if(zcRecordsDBHelper != null){
                List<ZCApplication> pendingApps = zcRecordsDBHelper.getPendingGalleryAppsInstallationInfo();
                if(pendingApps != null){
                    // Wrapped in a synchronized list because the polling thread and callers on
                    // other threads change it.
                    zcApplicationList = Collections.synchronizedList(pendingApps);
                }
                if(zcApplicationList != null && zcApplicationList.size() > 0){
                    if(appInstallationMonitorThread == null) {
                        startThread();
                    }
                }
            }
        }
        if(zcApplicationList == null){
            zcApplicationList = Collections.synchronizedList(new ArrayList<ZCApplication>());
        }
        mainLooper = new Handler(Looper.getMainLooper());
    }


    /**
     * The flag matters only on the first call; later calls return the existing instance whatever
     * they pass.
     */
    public static AppInstallationMonitor getAppInstallationMonitorInstance(boolean loadPendingGalleryTaskId){
        if(appInstallationMonitor == null) {
            appInstallationMonitor = new AppInstallationMonitor(loadPendingGalleryTaskId);
        }
        return appInstallationMonitor;
    }

    private void startThread(){
        appInstallationMonitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ZCRecordsDBHelper zcRecordsDBHelper = ZOHOCreator.INSTANCE.getRecordDBHelper();
                if(zcRecordsDBHelper != null) {
                    // Poll pending installations until none are left
                    while (zcApplicationList != null && zcApplicationList.size() > 0) {
                        boolean isErrorOccurred = false;
                        List<String> successTaskList = null;
                        // After a finished app is removed, the index steps back so the element
                        // that slid into its slot is not skipped.
                        for (int i = 0; i < zcApplicationList.size(); i++) {
                            ZCApplication zcApplication = zcApplicationList.get(i);
                            try {
                                boolean isInstallationCompleted = ZOHOCreator.INSTANCE.isGalleryAppInstalledSync(zcApplication.getAppOwner(), zcApplication.getInstallationTaskId());
                                if(isInstallationCompleted){
                                    if(successTaskList == null){
                                        successTaskList = new ArrayList<>();
                                    }
                                    successTaskList.add(zcApplication.getInstallationTaskId());
                                    zcApplicationList.remove(zcApplication);
                                    i--;
                                }
                            }
                            catch (ZCException exception){
                                exception.printStackTrace();
                                if(appInstallationCallback != null){
                                    // Exception type 2 drops the app from the database and the
                                    // list, and leads to onErrorOccurred after the round if
                                    // nothing succeeded. Type 1 drops it only from the list and
                                    // posts onNetworkFailed at once. Both cases act only when a
                                    // callback is set; otherwise the app stays and is polled again
                                    // next round.
                                    if(exception.getType() == 2){
                                        isErrorOccurred = true;
                                        zcRecordsDBHelper.removePendingGalleryAppsInstallationInfo(Collections.singletonList(zcApplication.getInstallationTaskId()));
                                        zcApplicationList.remove(zcApplication);
                                    }
                                    else if(exception.getType() == 1){
                                        zcApplicationList.remove(zcApplication);
                                        mainLooper.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                appInstallationCallback.onNetworkFailed();
                                            }
                                        });
                                    }
                                }
                            }
                        }
                        if (successTaskList != null && successTaskList.size() > 0) {
                            final List<String> tempSuccessTaskIds = successTaskList;
                            // Completed tasks leave the database whether or not the following
                            // application list fetch succeeds.
                            zcRecordsDBHelper.removePendingGalleryAppsInstallationInfo(successTaskList);
                            try {
                                final List<ZCApplication>installedApplicationList = ZOHOCreator.getApplicationListSync(false);
                                // Apps still installing are put at the front of the fetched list.
                                installedApplicationList.addAll(0, zcApplicationList);
                                if(appInstallationCallback != null) {
                                    mainLooper.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            appInstallationCallback.onSuccess(tempSuccessTaskIds, installedApplicationList);
                                        }
                                    });
                                }
                            }
                            catch (ZCException exception){
                                exception.printStackTrace();
                                if(appInstallationCallback != null) {
                                    mainLooper.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            appInstallationCallback.onSuccess(tempSuccessTaskIds);
                                        }
                                    });
                                }
                            }
                        }
                        else if(isErrorOccurred){
                            if(appInstallationCallback != null) {
                                mainLooper.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        appInstallationCallback.onErrorOccurred();
                                    }
                                });
                            }
                        }
                        if (zcApplicationList != null && zcApplicationList.size() > 0) {
                            try {
                                // Sleeps only while work remains, so the loop ends promptly once
                                // the last app is resolved.
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The thread reference is cleared and the list rechecked under the same lock
                    // that addZCApplicationIfTaskIdNotExists holds. An app added as the loop exits
                    // therefore either sees the old thread and is picked up by the restart here,
                    // or sees no thread and starts one itself.
                    synchronized (zcApplicationList) {
                        appInstallationMonitorThread = null;
                        if (zcApplicationList.size() > 0) {
                            startThread();
                        }
                    }
                }
            }
        });
        appInstallationMonitorThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
            }
        });
        appInstallationMonitorThread.start();
    }

    public void setAppInstallationCallback(AppInstallationCallback appInstallationCallback) {
        this.appInstallationCallback = appInstallationCallback;
    }

    public void addZCApplicationIfTaskIdNotExists(ZCApplication zcApplication) {
        // Task ids are compared with equals, so an app whose task id is already queued is ignored
        // and is not added a second time.
        synchronized (zcApplicationList) {
            boolean isTaskIdExists = false;
            for (int i = 0; i < zcApplicationList.size(); i++) {
                if(zcApplicationList.get(i).getInstallationTaskId().equals(zcApplication.getInstallationTaskId())){
                    isTaskIdExists = true;
                    break;
                }
            }
            if(!isTaskIdExists) {
                zcApplicationList.add(zcApplication);
                if(appInstallationMonitorThread == null) {
                    startThread();
                }
            }
        }
    }
}
