/*
 * Runs one background job for a task invoker on AsyncTask and drives the invoker's screen around
 * it. Before the job it hides the invoker's reload page and shows its progress bar. Afterwards it
 * either dismisses the bar and calls the invoker's post-execute hook, or routes a ZCException by
 * its type to a link-name alert, sign-out or a reload page. The job comes from an attached
 * AsyncTaskCallback if one is set, and otherwise from the invoker. Views are found through a fixed
 * chain of invoker kinds, and tasks started with executeOnCustomSerialExecutor share one
 * ZCAsyncExecutor that runs them one at a time.
 */
package com.zoho.creator.ui.base;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zoho.creator.framework.exception.ZCException;
import com.zoho.creator.framework.model.components.ZCComponent;
import com.zoho.creator.framework.utils.ZOHOCreator;
import com.zoho.creator.ui.base.interfaces.UIProjectHelper;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public class ZCAsyncTask<T> extends AsyncTask<Object, Object, Object> implements ZCAsyncTaskHelper {
    /**
     * Shared by every task started through executeOnCustomSerialExecutor, so those tasks run one
     * after another across the whole process, not per screen.
     */
    public static final ZCAsyncExecutor ZC_SERIAL_ASYNC_EXECUTOR = new ZCAsyncExecutor();
    /**
     * A separate queue from the one above, so work handed to it never waits behind the main serial
     * queue.
     */
    private static final ZCAsyncExecutor ZC_IMAGE_ASYNC_EXECUTOR = new ZCAsyncExecutor();

    private ZCTaskInvoker taskInvoker = null;
    /**
     * Passed unchanged to the doInBackgroundSync, onPostExecute and onAsyncTaskFinished calls of a
     * ZCTaskInvokerExtended, so one invoker can tell its tasks apart; it stays 0 with the
     * one-argument constructor.
     */
    private int threadState = 0;

    private boolean isShowAlertDialogForErrorOccurredCase = false;
    private boolean isFinishActivityWhileCancelingErrorRepoting = false;
    private boolean hideCroutonIfCroutonEnabled = false;
    private boolean showLoading = true;
    private boolean dismissLoading = true;
    @NetworkErrorType
    private int showNetworkErrorType = 700;

    /**
     * Recorded in onPreExecute before the reload page is dismissed, so it still reflects whether
     * the page was up from an earlier run.
     */
    private boolean isReloadPageIsAlreadyShowing = false;
    private AsyncTaskCallback<T> mCallback = null;

    /**
     * Written by the callback on the worker thread and read in onPostExecute on the main thread;
     * it stays null when no callback is set or when the callback throws.
     */
    private T result = null;

    public ZCAsyncTask(ZCTaskInvoker taskInvoker) {
        this.taskInvoker = taskInvoker;
    }

    public ZCAsyncTask(ZCTaskInvoker taskInvoker, int threadState) {
        this.taskInvoker = taskInvoker;
        this.threadState = threadState;
    }

    protected void onPreExecute(){
        super.onPreExecute();
        // A reload page id of 0 means the invoker has none, so no lookup or dismissal happens.
        if (taskInvoker.getReloadPageId() != 0) {
            RelativeLayout reloadPageLayout = null;
            // The first matching case wins: a ZCFragment whose view is still null falls through to
            // the later checks, and the last case uses the invoker's context when it is an
            // activity.
            if (taskInvoker instanceof ZCFragment && ((ZCFragment) taskInvoker).getFragmentView() != null) {
                reloadPageLayout = (RelativeLayout) ((ZCFragment) taskInvoker).getFragmentView().findViewById(taskInvoker.getReloadPageId());
            } else if (taskInvoker instanceof DefaultTaskInvokerImpl && ((DefaultTaskInvokerImpl) taskInvoker).getRootView() != null) {
                reloadPageLayout = (RelativeLayout) ((DefaultTaskInvokerImpl) taskInvoker).getRootView().findViewById(taskInvoker.getReloadPageId());
            } else if (taskInvoker instanceof AppCompatActivity) {
                reloadPageLayout = (RelativeLayout) (((AppCompatActivity) taskInvoker.getContext())).findViewById(taskInvoker.getReloadPageId());
            } else if (taskInvoker instanceof ZCAsyncTaskInterface && ((ZCAsyncTaskInterface) taskInvoker).getContentView() != null) {
                reloadPageLayout = (RelativeLayout) ((ZCAsyncTaskInterface) taskInvoker).getContentView().findViewById(taskInvoker.getReloadPageId());
            } else if(taskInvoker.getContext() instanceof AppCompatActivity){
                reloadPageLayout = (RelativeLayout) ((AppCompatActivity) taskInvoker.getContext()).findViewById(taskInvoker.getReloadPageId());
            }

            if(reloadPageLayout!=null) {
                // Read before dismissReloadPage runs, because after that call the visibility would
                // no longer show the earlier state.
                isReloadPageIsAlreadyShowing = (reloadPageLayout.getVisibility() == View.VISIBLE);
                ZCBaseUtil.dismissReloadPage(reloadPageLayout, taskInvoker.getShowCrouton());
            }
        }

        // The bar is shown only when the invoker has a progress bar id and showLoading is set; the
        // same lookup chain as the reload page decides where it is found.
        if (taskInvoker.getProgressBarId() != 0 && showLoading) {
            if (taskInvoker instanceof ZCFragment && ((ZCFragment) taskInvoker).getFragmentView() != null) {
                ZCBaseUtil.showProgressBar(taskInvoker.getContext(), (RelativeLayout) ((ZCFragment) taskInvoker).getFragmentView().findViewById(taskInvoker.getProgressBarId()));
            } else if (taskInvoker instanceof DefaultTaskInvokerImpl && ((DefaultTaskInvokerImpl) taskInvoker).getRootView() != null) {
                ZCBaseUtil.showProgressBar(taskInvoker.getContext(), (RelativeLayout) ((DefaultTaskInvokerImpl) taskInvoker).getRootView().findViewById(taskInvoker.getProgressBarId()));
            } else if (taskInvoker instanceof AppCompatActivity) {
                ZCBaseUtil.showProgressBar(taskInvoker.getContext(), (RelativeLayout) (((AppCompatActivity) taskInvoker.getContext())).findViewById(taskInvoker.getProgressBarId()));
            } else if (taskInvoker instanceof ZCAsyncTaskInterface && ((ZCAsyncTaskInterface) taskInvoker).getContentView() != null) {
                ZCBaseUtil.showProgressBar(taskInvoker.getContext(), (RelativeLayout) ((ZCAsyncTaskInterface) taskInvoker).getContentView().findViewById(taskInvoker.getProgressBarId()));
            } else if(taskInvoker.getContext() instanceof AppCompatActivity){
                ZCBaseUtil.showProgressBar(taskInvoker.getContext(), (RelativeLayout) ((AppCompatActivity) taskInvoker.getContext()).findViewById(taskInvoker.getProgressBarId()));
            }
        }
    }

    /**
     * The job source is picked in order: the callback, then an extended invoker (given the thread
     * state and this task), then the plain invoker. A caught ZCException or
     * CloneNotSupportedException is returned as the result, so it reaches onPostExecute on the
     * main thread; null means success, and any other exception is not caught here.
     */
    protected Object doInBackground(Object... args){
        try{
            if (mCallback != null) {
                result = mCallback.doInBackground();
            } else if(taskInvoker instanceof ZCTaskInvokerExtended){
                ((ZCTaskInvokerExtended) taskInvoker).doInBackgroundSync(threadState, this);
            }  else {
                taskInvoker.doInBackground();
            }
        }catch (ZCException e){
            // The returned value is cast to ZCException in onPostExecute when it is one; any other
            // exception is only passed to the callback there.
            return e;
        } catch (CloneNotSupportedException e) {
            return e;
        }
        return null;
    }

    protected void onPostExecute(Object exception){
        // Only a ZCException gets the type-based handling below. For a CloneNotSupportedException,
        // exception is non-null but zcException is null, so neither branch runs: the progress bar
        // stays, and only the callback, onAsyncTaskFinished with null and the loader reset happen.
        ZCException zcException = (exception instanceof ZCException) ? (ZCException) exception : null;
        super.onPostExecute(null);
        if (mCallback != null) {
            // The callback runs before any UI handling, on both success and failure; the cast
            // holds because doInBackground returns only null or an exception.
            mCallback.onPostExecute(result, (Exception) exception, this);
        }
        if(exception == null){
            // On success the bar is dismissed only when it was shown and dismissLoading is set.
            // This chain alone has a case for a BottomSheetDialogFragment invoker, which looks the
            // bar up in the invoker's context cast to an activity.
            if (showLoading && (taskInvoker.getProgressBarId() != 0) && dismissLoading) {
                if (taskInvoker instanceof ZCFragment && ((ZCFragment) taskInvoker).getFragmentView() != null) {
                    ZCBaseUtil.dismissProgressBar((RelativeLayout) ((ZCFragment) taskInvoker).getFragmentView().findViewById(taskInvoker.getProgressBarId()));
                } else if (taskInvoker instanceof DefaultTaskInvokerImpl && ((DefaultTaskInvokerImpl) taskInvoker).getRootView() != null) {
                    ZCBaseUtil.dismissProgressBar((RelativeLayout) ((DefaultTaskInvokerImpl) taskInvoker).getRootView().findViewById(taskInvoker.getProgressBarId()));
                } else if (taskInvoker instanceof AppCompatActivity) {
                    ZCBaseUtil.dismissProgressBar((RelativeLayout) (((AppCompatActivity) taskInvoker.getContext())).findViewById(taskInvoker.getProgressBarId()));
                }  else if (taskInvoker instanceof BottomSheetDialogFragment) {
                    ZCBaseUtil.dismissProgressBar((RelativeLayout) ((AppCompatActivity) taskInvoker.getContext()).findViewById(taskInvoker.getProgressBarId()));
                } else if (taskInvoker instanceof ZCAsyncTaskInterface && ((ZCAsyncTaskInterface) taskInvoker).getContentView() != null) {
                    ZCBaseUtil.dismissProgressBar((RelativeLayout)( (ZCAsyncTaskInterface) taskInvoker).getContentView().findViewById(taskInvoker.getProgressBarId()));
                } else if(taskInvoker.getContext() instanceof AppCompatActivity) {
                    ZCBaseUtil.dismissProgressBar((RelativeLayout) (((AppCompatActivity) taskInvoker.getContext())).findViewById(taskInvoker.getProgressBarId()));
                }
            }

            // The invoker's success hook runs after the bar is gone; extended invokers also
            // receive the thread state.
            if(taskInvoker instanceof ZCTaskInvokerExtended){
                ((ZCTaskInvokerExtended) taskInvoker).onPostExecute(threadState);
            }else{
                taskInvoker.onPostExecute();
            }
        } else if (zcException != null) {
            if(zcException.getType() == 7){ // link name error

                // When this reports true, a new task for the same invoker is queued on the shared
                // serial executor. It uses the one-argument constructor, so it runs with thread
                // state 0 and without the callback attached here.
                boolean isLoginSuccCalled = ZCBaseUtil.setLinkNameErrorState(taskInvoker, "LINK_NAME_ERROR");
                    if (isLoginSuccCalled) {
                        new ZCAsyncTask(taskInvoker).executeOnCustomSerialExecutor();
                    }

                // The activity is the fragment's host or the invoker itself; for other invokers it
                // stays null and no alert is shown.
                Activity activity = null;
                if (taskInvoker instanceof Fragment) {
                    activity = ((Fragment) taskInvoker).getActivity();
                } else if (taskInvoker instanceof Activity) {
                    activity = (Activity) taskInvoker;
                }
                if(activity != null) {
                    ZCComponent currentComponent = ZOHOCreator.INSTANCE.getCurrentComponent();
                    // The alert is shown only for a screen opened with the isFavoriteComponent
                    // extra while a current component is set, and that component is removed from
                    // favorites at once, before the user responds.
                    if(currentComponent != null && activity.getIntent().getBooleanExtra("isFavoriteComponent", false)) {
                        final AlertDialog dialog = ZCBaseUtil.showAlertDialog(activity, activity.getResources().getString(R.string.generalinfo_errormessage_linkname)
                                + " " + currentComponent.getComponentLinkName(), "");
                        ZOHOCreator.INSTANCE.getRecordDBHelper().removeComponentFromFavorites(currentComponent);
                        final Activity activityToFinish = activity;
                        // The neutral button sets the ISAPPLINKNAMEERROR user object, closes the
                        // dialog and finishes the activity.
                        ZCBaseUtil.getAlertDialogButton(dialog,
                                AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ZCBaseDelegate.getHelper(UIProjectHelper.class).setUserObject("ISAPPLINKNAMEERROR", true);
                                dialog.dismiss();
                                activityToFinish.finish();
                            }
                        });
                    }
                }
            } else if (zcException.getType() == 8){
                // Type 8 gets the same alert, favorite removal and finish as type 7, but no call
                // to setLinkNameErrorState and no retry.
                Activity activity = null;
                if (taskInvoker instanceof Fragment) {
                    activity = ((Fragment) taskInvoker).getActivity();
                } else if (taskInvoker instanceof Activity) {
                    activity = (Activity) taskInvoker;
                }else if (taskInvoker instanceof AppCompatActivity) {
                    activity = (Activity) taskInvoker;
                }
                if(activity != null) {
                    ZCComponent currentComponent = ZOHOCreator.INSTANCE.getCurrentComponent();
                    if(currentComponent != null && activity.getIntent().getBooleanExtra("isFavoriteComponent", false)) {
                        final AlertDialog dialog = ZCBaseUtil.showAlertDialog(activity, activity.getResources().getString(R.string.generalinfo_errormessage_linkname)
                                + " " + currentComponent.getComponentLinkName(), "");
                        ZOHOCreator.INSTANCE.getRecordDBHelper().removeComponentFromFavorites(currentComponent);
                        final Activity activityToFinish = activity;
                        ZCBaseUtil.getAlertDialogButton(dialog,
                                AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ZCBaseDelegate.getHelper(UIProjectHelper.class).setUserObject("ISAPPLINKNAMEERROR", true);
                                dialog.dismiss();
                                activityToFinish.finish();
                            }
                        });
                    }
                }
            } else if (zcException.getType() == 10){ // invalid token

                // In UI SDK mode a registered callback helper may handle the invalid token itself;
                // when it returns true, the sign-out below is skipped.
                boolean isCallbackCalledInUISDK = false;

                if(ZOHOCreator.INSTANCE.isUISDK() && ZCUISDKUtil.getZCCallbackHelper() != null){
                    isCallbackCalledInUISDK = ZCUISDKUtil.getZCCallbackHelper().onInvalidTokenErrorOccurred();
                }

                if(!isCallbackCalledInUISDK){
                    UIProjectHelper uiModuleHelper = ZCBaseDelegate.getHelper(UIProjectHelper.class);
                    uiModuleHelper.signOut(taskInvoker.getContext(), true);
                }
            } else if (zcException.getType() == 5){// shown in the message display layout instead of the reload page
                // Type 5 is shown in the fixed relativelayoutformessagedisplay layout rather than
                // in the invoker's own reload page, with the same lookup chain.
                if (taskInvoker instanceof ZCFragment && ((ZCFragment) taskInvoker).getFragmentView() != null) {
                    ZCBaseUtil.showReloadPage((RelativeLayout) ((ZCFragment) taskInvoker).getFragmentView().findViewById(R.id.relativelayoutformessagedisplay), zcException, this, taskInvoker);
                } else if (taskInvoker instanceof DefaultTaskInvokerImpl && ((DefaultTaskInvokerImpl) taskInvoker).getRootView() != null) {
                    ZCBaseUtil.showReloadPage((RelativeLayout) ((DefaultTaskInvokerImpl) taskInvoker).getRootView().findViewById(R.id.relativelayoutformessagedisplay), zcException, this, taskInvoker);
                } else if (taskInvoker instanceof AppCompatActivity) {
                    ZCBaseUtil.showReloadPage((RelativeLayout) (((AppCompatActivity) taskInvoker.getContext())).findViewById(R.id.relativelayoutformessagedisplay), zcException, this, taskInvoker);
                } else if (taskInvoker instanceof ZCAsyncTaskInterface && ((ZCAsyncTaskInterface) taskInvoker).getContentView() != null) {
                    ZCBaseUtil.showReloadPage((RelativeLayout) ((ZCAsyncTaskInterface) taskInvoker).getContentView().findViewById(R.id.relativelayoutformessagedisplay), zcException, this, taskInvoker);
                } else if(taskInvoker.getContext() instanceof AppCompatActivity) {
                    ZCBaseUtil.showReloadPage((RelativeLayout) (((AppCompatActivity) taskInvoker.getContext())).findViewById(R.id.relativelayoutformessagedisplay), zcException, this, taskInvoker);
                }
            } else{
                // Every other ZCException type shows the invoker's reload page, handing the
                // exception, this task and the invoker to showReloadPage.
                if (taskInvoker instanceof ZCFragment && ((ZCFragment) taskInvoker).getFragmentView() != null) {
                    ZCBaseUtil.showReloadPage((RelativeLayout) ((ZCFragment) taskInvoker).getFragmentView().findViewById(taskInvoker.getReloadPageId()), zcException, this, taskInvoker);
                } else if (taskInvoker instanceof DefaultTaskInvokerImpl && ((DefaultTaskInvokerImpl) taskInvoker).getRootView() != null) {
                    ZCBaseUtil.showReloadPage((RelativeLayout) ((DefaultTaskInvokerImpl) taskInvoker).getRootView().findViewById(taskInvoker.getReloadPageId()), zcException, this, taskInvoker);
                } else if (taskInvoker instanceof AppCompatActivity) {
                    ZCBaseUtil.showReloadPage((RelativeLayout) (((AppCompatActivity) taskInvoker.getContext())).findViewById(taskInvoker.getReloadPageId()), zcException, this, taskInvoker);
                } else if (taskInvoker instanceof ZCAsyncTaskInterface && ((ZCAsyncTaskInterface) taskInvoker).getContentView() != null) {
                    ZCBaseUtil.showReloadPage((RelativeLayout) ((ZCAsyncTaskInterface) taskInvoker).getContentView().findViewById(taskInvoker.getReloadPageId()), zcException, this, taskInvoker);
                } else if(taskInvoker.getContext() instanceof AppCompatActivity) {
                    ZCBaseUtil.showReloadPage((RelativeLayout) (((AppCompatActivity) taskInvoker.getContext())).findViewById(taskInvoker.getReloadPageId()), zcException, this, taskInvoker);
                }

            }

            // After an error the bar is dismissed for every type except 7 and 8. Unlike the
            // success path, showLoading and dismissLoading are not checked here.
            if(taskInvoker.getProgressBarId() != 0 && (zcException.getType() != 7 && zcException.getType() != 8)){
                if (taskInvoker instanceof ZCFragment && ((ZCFragment) taskInvoker).getFragmentView() != null) {
                    ZCBaseUtil.dismissProgressBar((RelativeLayout)((ZCFragment) taskInvoker).getFragmentView().findViewById(taskInvoker.getProgressBarId()));
                } else if (taskInvoker instanceof DefaultTaskInvokerImpl && ((DefaultTaskInvokerImpl) taskInvoker).getRootView() != null) {
                    ZCBaseUtil.dismissProgressBar((RelativeLayout) ((DefaultTaskInvokerImpl) taskInvoker).getRootView().findViewById(taskInvoker.getProgressBarId()));
                } else if (taskInvoker instanceof AppCompatActivity) {
                    ZCBaseUtil.dismissProgressBar((RelativeLayout) (((AppCompatActivity) taskInvoker.getContext())).findViewById(taskInvoker.getProgressBarId()));
                } else if (taskInvoker instanceof ZCAsyncTaskInterface && ((ZCAsyncTaskInterface) taskInvoker).getContentView() != null) {
                    ZCBaseUtil.dismissProgressBar((RelativeLayout) ((ZCAsyncTaskInterface) taskInvoker).getContentView().findViewById(taskInvoker.getProgressBarId()));
                } else if(taskInvoker.getContext() instanceof AppCompatActivity) {
                    ZCBaseUtil.dismissProgressBar((RelativeLayout) (((AppCompatActivity) taskInvoker.getContext())).findViewById(taskInvoker.getProgressBarId()));
                }
            }
        }
        // Extended invokers are told the task finished whatever the outcome; zcException is null
        // on success and for a non-ZCException failure.
        if (taskInvoker instanceof ZCTaskInvokerExtended) {
            ((ZCTaskInvokerExtended) taskInvoker).onAsyncTaskFinished(threadState, zcException);
        }
        // keep loader type 997, otherwise reset to 998
        if (ZCBaseUtil.getLoaderType() != 997) {
            ZCBaseUtil.setLoaderType(998);
        }
        // The loader text goes back to the localized loading label followed by "...", but only
        // when the invoker still has a context.
        if (taskInvoker != null && taskInvoker.getContext() != null) {
            ZCBaseUtil.setLoaderText(taskInvoker.getContext().getString(R.string.ui_label_loading) + "...");
        }
        // Resets the shared flag, so the next task shows its loader again unless that flag is
        // changed first.
        ZCBaseUtil.setShowLoading(true);
    }

    public int getThreadState(){
        return threadState;
    }

    /**
     * cancel(true) may interrupt the worker thread; AsyncTask then calls onCancelled instead of
     * onPostExecute.
     */
    public void cancelAsyncTask(){
        this.cancel(true);
    }

    @Override
    protected void onCancelled() {
        // A cancelled task only resets the shared loader settings; it does not dismiss the
        // progress bar or notify the invoker.
        ZCBaseUtil.setLoaderType(998);
        ZCBaseUtil.setShowLoading(true);
    }

    public boolean isShowAlertDialogForErrorOccurredCase(){
        return isShowAlertDialogForErrorOccurredCase;
    }

    /**
     * Queues this task on the shared serial executor instead of AsyncTask's default. As with any
     * AsyncTask, an instance can be executed only once; a second call throws
     * IllegalStateException.
     */
    public AsyncTask executeOnCustomSerialExecutor(Object... params){
        return super.executeOnExecutor(ZC_SERIAL_ASYNC_EXECUTOR, params);
    }

    public static ZCAsyncExecutor getZcImageAsyncExecutor() {
        return ZC_IMAGE_ASYNC_EXECUTOR;
    }

    public boolean isFinishActivityWhileCancelingErrorRepoting(){
        return isFinishActivityWhileCancelingErrorRepoting;
    }

    public boolean isReloadPageIsAlreadyShowing() {
        return isReloadPageIsAlreadyShowing;
    }

    /**
     * Must be set before the task executes. The callback's doInBackground then replaces the
     * invoker's job, but on success the invoker's onPostExecute still runs after the callback's.
     */
    public void setTaskCallback(AsyncTaskCallback<T> callback) {
        mCallback = callback;
    }

    public AsyncTaskCallback getTaskCallback() {
        return mCallback;
    }

    /*Supplies doInBackground and onPostExecute of ZCAsyncTask separately, passing the background
    * result on to onPostExecute.*/
    public interface AsyncTaskCallback<T> {
        /**
         * Receives a null result when doInBackground threw, and a null exception on success.
         */
        void onPostExecute(T result, Exception zcException, ZCAsyncTask zcAsyncTask);
        T doInBackground() throws ZCException, CloneNotSupportedException;
    }

    /*ZCAsyncExecutor executes the tasks serially on the thread pool executor.
    * If the thread pool rejects a task, it is handed to the AsyncTask serial executor and the
    * current runnable is cleared after a delay so that later tasks can still start.
    */

    public static class ZCAsyncExecutor implements Executor{

        /**
         * Pending wrapped tasks; both execute and runNext hold the executor's lock while they use
         * it.
         */
        final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
        /**
         * Non-null while a task is in flight; execute starts the queue only when it is null.
         */
        Runnable currentRunnable = null;

        ZCAsyncExecutor() {}

        @Override
        public synchronized void execute(final Runnable r) {
            // Each task is wrapped so its finally calls runNext even if the task throws, which
            // chains the next queued task and keeps the queue moving one task at a time.
            tasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } finally {
                        runNext();
                    }
                }
            });
            // Example: with an empty queue, task A is enqueued and runNext starts it at once. Task
            // B, arriving while A runs, is only enqueued, and A's finally then starts B.
            if (currentRunnable == null) {
                runNext();
            }
        }

        private synchronized void runNext() {
            // With the queue empty, poll returns null and currentRunnable becomes null, so the
            // next execute starts right away.
            if((currentRunnable = tasks.poll())!=null) {
                try {
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(currentRunnable);
                }catch (RejectedExecutionException ex){
                    // A task the thread pool rejects goes to AsyncTask's serial executor and still
                    // calls runNext when it ends. The delayed clear, 3000 ms later on the main
                    // looper, lets a later execute start the queue even if that task has not
                    // finished.
                    AsyncTask.SERIAL_EXECUTOR.execute(currentRunnable);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            currentRunnable = null;
                        }
                    }, 3000);
                }
            }
        }
    }

    public int getShowNetworkErrorType(){
        return showNetworkErrorType;
    }

    public boolean isHideCroutonIfCroutonEnabled() {
        return hideCroutonIfCroutonEnabled;
    }
}
