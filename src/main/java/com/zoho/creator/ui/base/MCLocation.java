/*
 * Wraps Google Play services location for a ZCBaseActivity. It checks permission, mock-location
 * state and GPS settings, requests high-accuracy fused updates, and passes each fix to every
 * registered listener. Updates stop once a fix is accurate enough or enough fixes have arrived. A
 * call goes from startLocationUpdates through checkGPSSettings (which may prompt asynchronously)
 * to internalStartLocationUpdates, or to onConnected after the client connects, and then to
 * initiateLocationUpdates and the location callback. Shared flags tie these steps together, and
 * the owning activity must forward its pause, resume and result events to the package-level hooks.
 */
package com.zoho.creator.ui.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zoho.creator.framework.utils.ZOHOCreator;

import java.util.ArrayList;
import java.util.HashMap;

public class MCLocation {

    /**
     * onActivityResult acts only on these two request codes; any other code just clears the
     * pending-dialog flag.
     */
    static final int ENABLE_GPS_REQUEST_CODE = 9339;
    static final int LAUNCH_MOCK_LOCATION_SETTINGS_REQUEST_CODE = 9340;

    /**
     * Used for the settings check and to track connection state; the fused client below delivers
     * the actual fixes.
     */
    private GoogleApiClient googleApiClient;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationRequest locationRequest;
    /**
     * Every notification iterates over a clone of this list, so a listener may remove itself
     * during a callback.
     */
    private ArrayList<MCLocationListener> locationListenerList = new ArrayList<MCLocation.MCLocationListener>();
    private ZCBaseActivity zcActivity;
    private LocationManager locationManager;
    private LocationCallback locationCallback;

    /**
     * Fixes delivered since the last full stop; stopLocationUpdates resets it to zero.
     */
    private int noOfRequestForLocationChanged;
    /**
     * Updates stop when the fix count reaches this value, even if no fix was accurate enough.
     */
    private int noOfLocationRequestToTry = 15;
    /**
     * Accuracy limit in metres; a fix with accuracy in (0, 30] ends the session.
     */
    private int thresholdAccuracy = 30;

    /**
     * Set while a resolution prompt is pending, so onActivityResult knows to handle the result and
     * so no second check starts.
     */
    private boolean isGPSEnableDialogShowing = false;
    /**
     * Guards against starting a second settings check while one is still in flight.
     */
    private boolean isCheckingGPSSettings = false;
    private boolean isLocationUpdatesStarted = false;
    private boolean isLocationUpdatesPaused = false;
    /**
     * True when no session is running; it starts true so the first internalStartLocationUpdates
     * announces a start to listeners.
     */
    private boolean isStopLocationUpdatesCalled = true;
    /**
     * Lets one "location unavailable" report pass before listeners are told.
     */
    private boolean isLocationRetriedWhenLocationNotAvailable = false;
    
    /**
     * Initializes a new instance of <code>MCLocation</code> class
     * 
     * @param zcActivity <code>ZCBaseActivity</code> object to be used
     * 
     * @throws NullPointerException when <code>ZCBaseActivity</code> object is null
     */
    private MCLocation(final ZCBaseActivity zcActivity){
        this.zcActivity = zcActivity;
        
        locationManager = (LocationManager) zcActivity.getSystemService(Context.LOCATION_SERVICE);
        
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this.zcActivity);
        
        // Both callbacks are forwarded to this object's public methods of the same names.
        builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            
            @Override
            public void onConnected(Bundle bundle) {
                MCLocation.this.onConnected(bundle);
            }
            
            @Override
            public void onConnectionSuspended(int cause) {
                MCLocation.this.onConnectionSuspended(cause);
            }
        });
        
        builder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
           
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                MCLocation.this.onConnectionFailed(result);
            }
        });
        
        builder.addApi(LocationServices.API);
        
        googleApiClient = builder.build();
        
        // The same request is added to the settings check, so the check asks for exactly what the
        // updates will need: 200 ms interval, 100 ms fastest.
        LocationRequest locationRequestObject = LocationRequest.create();
        locationRequestObject.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequestObject.setInterval(200);
        locationRequestObject.setFastestInterval(100);
        
        locationRequest = locationRequestObject;
        noOfRequestForLocationChanged = 0;
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(zcActivity);
        locationCallback = new LocationCallback() {
            
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Location location = locationResult.getLastLocation();
                // Any delivered result clears the retry flag, so listeners hear "unavailable" only
                // after two reports with no fix between them.
                isLocationRetriedWhenLocationNotAvailable = false;
                // A mock fix is not delivered; listeners get onMockLocationEnabled and the session
                // stops instead.
                if(isMockLocationEnabled(location)){
                    notifyMockLocationEnabledCallback();
                } else {
                    MCLocation.this.onLocationChanged(locationResult.getLastLocation());
                }
            }
            
            @Override
            public void onLocationAvailability(LocationAvailability locationavailability) {
                // The first unavailable report only arms the flag; a second in a row notifies
                // listeners and stops the session.
                if(!locationavailability.isLocationAvailable()){
                    if(!isLocationRetriedWhenLocationNotAvailable){
                        isLocationRetriedWhenLocationNotAvailable = true;
                    } else {
                        notifyLocationUnavailableCallback();
                    }
                }
            }
        };
    }
    
    /**
     * Initializes a new instance of <code>MCLocation</code> class
     * 
     * @param zcActivity <code>ZCBaseActivity</code> object to be used
     * 
     * @return <code>MCLocation</code> class object
     * 
     * @throws NullPointerException when <code>ZCBaseActivity</code> object is null
     */
    public static MCLocation initializeMCLocation(ZCBaseActivity zcActivity){
        // Looks up the Play services classes by name first, so a build without that library gets
        // null here rather than a crash later.
        try{
            Class.forName("com.google.android.gms.common.api.GoogleApiClient");
            Class.forName("com.google.android.gms.location.LocationServices");
        } catch(ClassNotFoundException exception){
            Log.e("MC Location", exception.getMessage());
            return null;
        }

        // Also returns null when Play services is not usable, so every caller must null-check the
        // result.
        return (checkPlayServices(zcActivity))?new MCLocation(zcActivity):null;
    }
    
    /**
     * Returns true only when permission is granted, no mock location is detected and the GPS
     * provider is on. Otherwise it returns false. When GPS is off it may start an asynchronous
     * check whose SUCCESS branch starts updates by itself, so callers never start twice.
     */
    private boolean checkGPSSettings(final boolean trackChangeOfDisablingGPSSettings){
        if(AppPermissionsUtil.checkAppPermission(zcActivity, null, 102, 200, true)) {
        	// With a null location only the system mock setting is read, and only on API 22 and
        	// lower; on newer versions this check is false.
        	if(isMockLocationEnabled(null)){
        		notifyMockLocationEnabledCallback();
        		return false;
        	}
            else if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                return true;
            }
            
            // Skips the check when one is in flight or a prompt is already showing; the method
            // still returns false.
            if(!isCheckingGPSSettings && !isGPSEnableDialogShowing){
                // When the caller tracks changes and the user has already seen the prompt once, it
                // reports cancellation on the main thread instead of prompting again.
                if(trackChangeOfDisablingGPSSettings && zcActivity.isGPSEnableDialogShownToUser()){
                	Handler mainHandler = new Handler(Looper.getMainLooper());
                	mainHandler.post(new Runnable() {
						
						@Override
						public void run() {
							notifyGPSEnableRequestCancelled();
						}
					});
                    
                    return false;
                }
                isCheckingGPSSettings = true;
            
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                // Asks for the prompt to be shown even when the user has declined it before.
                builder.setAlwaysShow(true);
                builder.addLocationRequest(locationRequest);
                
                // Connecting here lets onConnected fire later; onConnected starts updates only if
                // GPS is on by then.
                googleApiClient.connect();
                
                PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
                
                result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                    
                    @Override
                    public void onResult(LocationSettingsResult locationSettingsResult) {
                        Status status = locationSettingsResult.getStatus();
                        
                        switch(status.getStatusCode()){
                            case LocationSettingsStatusCodes.SUCCESS :
                                // A null listener makes internalStartLocationUpdates send
                                // onLocationRequestStart to all listeners.
                                internalStartLocationUpdates(null);
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED :
                                try{
                                        // Both flags are set before the prompt starts, so
                                        // onActivityResult processes the returned result and a
                                        // later tracked call does not prompt again.
                                        isGPSEnableDialogShowing = true;
                                        zcActivity.setGPSEnableDialogShownToUser(true);
                                        status.startResolutionForResult(zcActivity, ENABLE_GPS_REQUEST_CODE);
                                } catch(IntentSender.SendIntentException exception){
                                    // If the prompt cannot be launched, listeners are told the
                                    // request was cancelled.
                                    showAlertDialogForLocationSettings();
                                }
                                break;
                            // The flag is set here and then cleared at once by the helper below,
                            // which also notifies cancellation.
                            default :
                                isGPSEnableDialogShowing = true;

                                showAlertDialogForLocationSettings();
                        }
                        // Cleared after every outcome so a later call can run a new check.
                        isCheckingGPSSettings = false;
                    }
                    
                    // Shows no dialog: it clears the prompt flag and sends
                    // onGPSEnableRequestCanceled to all listeners.
                    private void showAlertDialogForLocationSettings(){
                        isGPSEnableDialogShowing = false;
                        notifyGPSEnableRequestCancelled();
                    }
                });
            }
        }
        return false;
    }
    
    /**
     * Checks whether google play is available or not in device
     * 
     * @param context <code>Context</code> object where the checking will be done
     * 
     * @return <code>boolean</code> value whether google play services are available or not
     */
    public static boolean checkPlayServices(Context context){
        // Any result other than SUCCESS records its numeric code in an analytics event and returns
        // false.
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if(result != ConnectionResult.SUCCESS){
            HashMap<String, String> eventMap = new HashMap<String, String>(1);
            eventMap.put("Failed Code", Integer.toString(result));
            ZOHOCreator.INSTANCE.addJAnalyticsEvent(12007, eventMap);
            return false;
        }
        return true;
    }
    
    @SuppressLint("MissingPermission")
    public void onConnected(Bundle connectionHint) {
        // Updates start on connection only when GPS is already on, so a connection made while the
        // settings prompt is open starts nothing.
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            isLocationUpdatesStarted = true;
            initiateLocationUpdates();
        }
    }

    @SuppressLint("MissingPermission")
    private void initiateLocationUpdates(){
        // Delivers the cached last-known fix first, then requests live updates.
        Task<Location> task = fusedLocationProviderClient.getLastLocation();
        task.addOnCompleteListener(new OnCompleteListener<Location>() {

            @Override
            public void onComplete(Task<Location> task) {
                if(task.isSuccessful()){
                    Location location = task.getResult();
                    if(location != null && !isMockLocationEnabled(location)){
                        // Raises the limit by one to match the count increase in
                        // onLocationChanged, so the cached fix does not use up one of the fresh
                        // fixes allowed.
                        noOfLocationRequestToTry++;
                        MCLocation.this.onLocationChanged(location);
                    }
                    // If the cached fix was accurate enough, onLocationChanged has already stopped
                    // the session, so no live updates are requested.
                    if(isStopLocationUpdatesCalled){
                        return;
                    }
                }
                // Also reached when the task fails. Callbacks arrive on the current thread's
                // looper, which for a Task completion listener with no executor is the main
                // thread.
                fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            }
        });
    }
    
    public void onConnectionSuspended(int cause) {
        Log.e("MC Location", "Connection suspended...");
    }
    
    /**
     * Listeners are told of the failure; nothing here retries the connection.
     */
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("MC Location", "Connection failed...");
        
        ArrayList<MCLocationListener> fixedLocationListenerList = (ArrayList<MCLocationListener>) locationListenerList.clone();

        for(int i=0, size = fixedLocationListenerList.size(); i < size; i++){
            fixedLocationListenerList.get(i).onConnectionFailed();
        }
    }
    
    /**
     * Example with the default limits: a fix with accuracy 12 stops the session at once. Fixes
     * reporting 0 (no accuracy) or 50 keep it running until the 15th fix, when the count reaches
     * the limit and the session stops.
     */
    private void onLocationChanged(Location location) {
        if(location != null){
            noOfRequestForLocationChanged++;
            
            /*
             * Using clone because concurrent exception may happen while iterating the list when removing the
             * the location listener from some onLocationChanged() callback. 
             */
            ArrayList<MCLocationListener> fixedLocationListenerList = (ArrayList<MCLocationListener>) locationListenerList.clone();

            for(int i=0, size = fixedLocationListenerList.size(); i < size; i++){
                fixedLocationListenerList.get(i).onLocationChanged(location);
            }
            
            if(location.getAccuracy() > 0 && location.getAccuracy() <= thresholdAccuracy){
                // A full stop: counters reset and listeners get onStopLocationUpdates.
                stopLocationUpdates(false, false);
            } else{
                if(noOfRequestForLocationChanged >= noOfLocationRequestToTry){
                    stopLocationUpdates(false, false);
                }
            }
        }
    }
    
    /*package*/ void onActivityPause(){
        // A pause removes updates but keeps the session marked active, so onActivityResume can
        // restart it.
        stopLocationUpdates(true, false);
    }
    
    /*package*/ void onActivityResume(){
        // The paused flag is set only if a pause removed updates while updates had been started.
        if(isLocationUpdatesPaused){
            internalStartLocationUpdates(null);
            isLocationUpdatesPaused = false;
        }
    }
    
    /*package*/ void onActivityResult(int requestCode, int resultCode){
        // Results that arrive while no settings prompt is pending are ignored.
        if(!isGPSEnableDialogShowing){
            return;
        }
        
        if(requestCode == ENABLE_GPS_REQUEST_CODE || requestCode == LAUNCH_MOCK_LOCATION_SETTINGS_REQUEST_CODE){
            // The GPS prompt counts as success on RESULT_OK. After the mock-location settings
            // screen, the GPS provider state is checked directly, since that screen returns no
            // meaningful result.
            if((requestCode == ENABLE_GPS_REQUEST_CODE && resultCode == Activity.RESULT_OK)
                    || (requestCode == LAUNCH_MOCK_LOCATION_SETTINGS_REQUEST_CODE && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))){
                internalStartLocationUpdates(null);
            } else{
                notifyGPSEnableRequestCancelled();
            }
        }

        // Cleared for any request code, including codes this class did not issue.
        isGPSEnableDialogShowing = false;
    }
    
    private void notifyGPSEnableRequestCancelled(){
        ArrayList<MCLocationListener> fixedLocationListenerList = (ArrayList<MCLocationListener>) locationListenerList.clone();

        for(int i=0, size = fixedLocationListenerList.size(); i < size; i++){
            fixedLocationListenerList.get(i).onGPSEnableRequestCanceled();
        }
    }
    
    private void notifyMockLocationEnabledCallback(){
    	ArrayList<MCLocationListener> fixedLocationListenerList = (ArrayList<MCLocationListener>) locationListenerList.clone();

        for(int i=0, size = fixedLocationListenerList.size(); i < size; i++){
            fixedLocationListenerList.get(i).onMockLocationEnabled();
        }
        
        // The second argument suppresses onStopLocationUpdates, because listeners were just told
        // why updates stopped.
        stopLocationUpdates(false, true);
    }
    
    private void notifyLocationUnavailableCallback(){
        ArrayList<MCLocationListener> fixedLocationListenerList = (ArrayList<MCLocationListener>) locationListenerList.clone();

        for(int i=0, size = fixedLocationListenerList.size(); i < size; i++){
            fixedLocationListenerList.get(i).onLocationUnAvailable();
        }
        
        stopLocationUpdates(false, true);
    }
    
    @SuppressLint("MissingPermission")
    private synchronized void internalStartLocationUpdates(MCLocationListener locationListener){
        if(googleApiClient != null){
            if(isStopLocationUpdatesCalled){
                isStopLocationUpdatesCalled = false;
                
                if(locationListener == null){
                    ArrayList<MCLocationListener> fixedLocationListenerList = (ArrayList<MCLocationListener>) locationListenerList.clone();

                    for(int i=0, size = fixedLocationListenerList.size(); i < size; i++){
                        fixedLocationListenerList.get(i).onLocationRequestStart();
                    }
                }
            }
            
            if(locationListener != null){
                locationListener.onLocationRequestStart();
            }

            // When not connected, updates begin in onConnected after the connection succeeds, and
            // only if GPS is on.
            if(!googleApiClient.isConnected()) {
                googleApiClient.connect();
            } else {
                isLocationUpdatesStarted = true;
                initiateLocationUpdates();
            }
        }
    }

    /**
     * Starts automatic location updation of the device.
     * 
     * @param locationListener <code>MCLocationListener</code> object to get the location updates
     * 
     * @param trackChangeOfDisablingGPSSettings <code>boolean</code> value whether to track the change of disabling gps settings
     * or not
     * 
     * @throws NullPointerException when <code>MCLocationListener</code> object is null
     */
    public void startLocationUpdates(MCLocationListener locationListener, boolean trackChangeOfDisablingGPSSettings){
        if(locationListener == null){
            throw new NullPointerException("Location Listener Object is null");
        }
        
        // A listener already registered is not added twice.
        if(!locationListenerList.contains(locationListener)){
            locationListenerList.add(locationListener);
        }
        
        // Starts here only if GPS is already on; otherwise the asynchronous settings check may
        // start updates later with a null listener.
        if(checkGPSSettings(trackChangeOfDisablingGPSSettings)){
            internalStartLocationUpdates(locationListener);
        }
    }
    
    /**
     * Starts automatic location updation of the device for webview. This method will be used for location updates
     * in case of screen map. When a location listener is given in <b>startLocationUpdates(MCLocationListener, boolean)</b>
     * method, this will not be needed.
     * 
     */
    @Deprecated
    /*package*/ void startLocationUpdatesForWebView(){
        // Same as startLocationUpdates but registers no listener and always prompts for GPS when
        // needed.
        if(checkGPSSettings(false)){
            internalStartLocationUpdates(null);
        }
    }
    
    private void stopLocationUpdates(boolean isPaused, boolean isCalledFromLocationUnavailable){
        // Does nothing when no session is running, so repeated stops notify listeners only once.
        if(isStopLocationUpdatesCalled){
            return;
        }
        
        // A pause while connected removes updates and returns early, keeping the counters and the
        // session flags. A pause while not connected falls through to a full stop.
        if(googleApiClient != null && googleApiClient.isConnected()){
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
            if(isPaused){
                if(isLocationUpdatesStarted){
                    isLocationUpdatesPaused = true;
                }
                return;
            }
        }
        
        // A full stop resets the fix count and the retry flag and marks the session stopped, so
        // the next start announces itself again.
        noOfRequestForLocationChanged = 0;
        isStopLocationUpdatesCalled = true;
        isLocationRetriedWhenLocationNotAvailable = false;
        
        // Mock and unavailable stops pass true, because their callers have already sent a more
        // specific callback.
        if(!isCalledFromLocationUnavailable){
            ArrayList<MCLocationListener> fixedLocationListenerList = (ArrayList<MCLocationListener>) locationListenerList.clone();

            for(int i=0, size = fixedLocationListenerList.size(); i < size; i++){
                fixedLocationListenerList.get(i).onStopLocationUpdates();
            }
        }
    }
    
    /*package*/ void disconnectLocationUpdates(){
        if(googleApiClient != null){
            // Stopping first removes the fused callback while the client is still connected.
            stopLocationUpdates(false, false);
            googleApiClient.disconnect();
        }
    }

    /**
     * Removes a location listener from the list of location listener which will receive the location updates
     * 
     * @param locationListener <code>MCLocationListener</code> object which needs to be removed
     */
    public void removeLocationListener(MCLocationListener locationListener){
        locationListenerList.remove(locationListener);
    }
    
    /*package*/ boolean isAnyLocationListenerRegistered(){
        return (locationListenerList.size() != 0);
    }
    
    /**
     * Sets the number of times the location should be requested
     * 
     * @param noOfLocationRequestToTry <code>int</code> value that says for how many times the location to be requested
     * 
     * <b>NOTE :</b> Default is 15
     */
    public void setNoOfLocationRequestToTry(int noOfLocationRequestToTry){
        // The count is compared with >=, so 0 or 1 both stop after the first fix that is not
        // accurate enough.
        this.noOfLocationRequestToTry = noOfLocationRequestToTry;
    }
    
    @SuppressWarnings("deprecation")
	private boolean isMockLocationEnabled(Location location) {
        boolean isMockLocation = false;
    	if(location != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
    		isMockLocation = location.isFromMockProvider();
    	}
    	if(!isMockLocation && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
        	String mockLocation = Settings.Secure.getString(zcActivity.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
            isMockLocation = !mockLocation.equals("0");
    	}
        
        return isMockLocation;
    }
    
    /**
     * Displays an alert dialog with the message to inform the user to disable mock location
     * settings for fetching updations of current location.
     * @param zcActivity <code>AppCompatActivity</code> object which will be used
     *
     * @param requestCode <code>integer</code> value to be passed as request code when invoking
     * 					  the settings intent. If request code is a negative value a new activity will be
     * 			          created from the intent to the developer settings.
     */
    public static void showAlertDialogForDisablingMockLocation(final AppCompatActivity zcActivity, final int requestCode){
        // Pass LAUNCH_MOCK_LOCATION_SETTINGS_REQUEST_CODE so that onActivityResult rechecks GPS on
        // return. A negative code opens developer settings with no result callback.
        final AlertDialog alertDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(zcActivity, "", zcActivity.getString(R.string.mapview_message_disablemocklocation_forcurrentlocation), zcActivity.getString(R.string.permissions_message_gotosettings));
        
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                if(requestCode >= 0){
                    zcActivity.startActivityForResult(intent, requestCode);
                } else {
                    zcActivity.startActivity(intent);
                }
                alertDialog.dismiss();
            }
        });
    }
    
    /**
     * Runs only the settings check and prompt. If GPS is already on, the true result is ignored
     * and no updates start.
     */
    public void enableGPSIfNotEnabled() {
        checkGPSSettings(false);
    }

    /**
     * Every callback is sent to each registered listener through a copy of the list, on the thread
     * where the Play services or settings callback arrived.
     */
    public interface MCLocationListener{
        
        /**
         * Gets called when the location of the device has being changed
         * 
         * @param location <code>Location</code> object that represents the current location of the device
         */
        public void onLocationChanged(Location location);
        
        /**
         * Gets called when connection to the google play is failed
         */
        public void onConnectionFailed();
        
        /**
         * Gets called when the gps location enable request is cancelled by the user
         */
        public void onGPSEnableRequestCanceled();
        
        /**
         * Gets called when the request for location starts.
         */
        public void onLocationRequestStart();
        
        /**
         * Gets called when the requesting of location is stopped
         */
        public void onStopLocationUpdates();
        
        /**
         * Gets called when the mock location is enabled
         */
        public void onMockLocationEnabled();

        /**
         * Gets called when the requesting of location is falled due to unavailability of location
         */
        public void onLocationUnAvailable();
    }
}
