/*
 * Decides whether the Android permissions behind a numeric permission code are granted and, if
 * not, either asks the system for them or shows an explanatory dialog that leads to a runtime
 * request or the app's settings page. The checkAppPermission overloads all reach
 * requestAppPermissionIfRequired, which builds two parallel lists: manifest permission strings for
 * the request and upper-case labels such as "CAMERA" used for dialog text and as SharedPreferences
 * keys. checkWhetherAppCanRequestPermissionRuntime combines the system rationale flag with those
 * stored keys to choose between a runtime prompt and a settings redirect. Outcomes reach the
 * activity's or fragment's onRequestPermissionsResult, either from the system or as an all-denied
 * result built locally when the user declines the dialog.
 */
package com.zoho.creator.ui.base;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;

import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback;
import com.zoho.creator.ui.base.interfaces.FormModuleUIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static helpers; the only state kept between calls is the private "APP_PERMISSION"
 * preference file, which records the labels already requested.
 */
public class AppPermissionsUtil {

    /**
     * Forwards with askAppSettingsRuntime false, no message and no callback, so when permissions
     * are missing and showDialog is true the explanatory dialog is always shown instead of a
     * direct system prompt.
     */
    @Deprecated
    public static boolean checkAppPermission(Activity activity, Fragment fragment, int permissionCode, int reqCode, boolean showDialog) {
        return checkAppPermission(activity, fragment, permissionCode, reqCode, showDialog, false, null);
    }

    /**
     * Same as the full overload with no AppPermissionRequestCallback.
     */
    public static boolean checkAppPermission(Activity activity, Fragment fragment, int permissionCode, int reqCode, boolean showDialog, boolean askAppSettingsRuntime, String message) {
        return  checkAppPermission(activity, fragment, permissionCode, reqCode, showDialog, askAppSettingsRuntime, message, null);
    }

    /**
     * Below API 23 permissions are granted at install time, so true is returned without any check.
     * True means nothing is missing; false means a request or dialog is pending or the permissions
     * are missing.
     */
    public static boolean checkAppPermission(Activity activity, Fragment fragment, int permissionCode, int reqCode, boolean showDialog, boolean askAppSettingsRuntime, String message, AppPermissionRequestCallback appPermissionRequestCallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return requestAppPermissionIfRequired(activity, fragment, permissionCode, reqCode, showDialog, askAppSettingsRuntime, message, appPermissionRequestCallback);
        }
        return true;
    }

    /**
     * Returns true only when no listed permission is denied. Every other path returns false:
     * missing permissions with isShowDialog false, a direct system request, a finishing activity,
     * or a shown dialog whose outcome arrives later through onRequestPermissionsResult or the
     * registered callback.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean requestAppPermissionIfRequired(final Activity activity, final Fragment fragment, int permissionCode, final int requestCode, boolean isShowDialog, boolean isAskAppSettingRuntime, String message, AppPermissionRequestCallback appPermissionRequestCallback) {
        // Code 103 asks only for write storage, which is dropped from API 29 on, so the lookup is
        // skipped and true is returned at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && permissionCode == 103) {
            return true;
        }
        final int permissionCodeFinal = permissionCode;
        boolean storagePermissionNeeded = false;
        // permissionsList holds manifest names passed to requestPermissions, while
        // permissionListInSettings holds labels for messages and preference keys; they match one
        // to one except that LOCATION_PRECISE adds two manifest entries for one label.
        final List<String> permissionsList = new ArrayList<String>();
        final List<String> permissionListInSettings = new ArrayList<String>();
        StringBuilder permissionNamesInSettings = new StringBuilder();
        String appName = activity.getResources().getString(R.string.ui_label_appname);
        String permissionMessage = "";

        // Codes 100, 106 and 109 check the camera; 100 also needs write storage (before API 29)
        // and 109 needs read storage. A non-null caller message replaces the default text.
        if (permissionCodeFinal == 100 || permissionCodeFinal == 106 || permissionCodeFinal == 109) {
            permissionMessage = activity.getResources().getString(R.string.permissions_message_allowcamera, appName);
            if (message != null) {
                permissionMessage = message;
            }
            if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                permissionListInSettings.add("CAMERA");
                permissionsList.add(Manifest.permission.CAMERA);
            }
            if (permissionCodeFinal == 100) {
                storagePermissionNeeded = true;
            } else if (permissionCodeFinal == 109 && PermissionChecker.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                permissionListInSettings.add("STORAGE");
                permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        } else if (permissionCodeFinal == 110 || permissionCodeFinal == 111) {
            permissionMessage = activity.getResources().getString(R.string.permissions_message_video_allowcamera, appName);
            if (message != null) {
                permissionMessage = message;
            }
            if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                permissionListInSettings.add("CAMERA");
                permissionsList.add(Manifest.permission.CAMERA);
            }
            if (permissionCodeFinal == 111) {
                storagePermissionNeeded = true;
            } else if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                permissionListInSettings.add("STORAGE");
                permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                permissionListInSettings.add("MICROPHONE");
                permissionsList.add(Manifest.permission.RECORD_AUDIO);
            }
        } else if (permissionCodeFinal == 101 || permissionCodeFinal == 107) {
            permissionMessage = activity.getResources().getString(R.string.permissions_message_allowaudio, appName);
            if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                permissionListInSettings.add("MICROPHONE");
                permissionsList.add(Manifest.permission.RECORD_AUDIO);
            }
            if (permissionCodeFinal == 101) {
                storagePermissionNeeded = true;
            }
        } else if (permissionCodeFinal == 102) {
            permissionMessage = activity.getResources().getString(R.string.permissions_message_allowlocation, appName);
            if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                // Above API 30 fine and coarse location are requested together under one
                // LOCATION_PRECISE label; the coarse entry is removed again when the two lists are
                // compared.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    permissionListInSettings.add("LOCATION_PRECISE");
                    permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                } else {
                    permissionListInSettings.add("LOCATION");
                    permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
        } else if (permissionCodeFinal == 103) {
            permissionMessage = activity.getResources().getString(R.string.permissions_message_allowstorage, appName);
            storagePermissionNeeded = true;
        } else if (permissionCodeFinal == 105) {
            permissionMessage = activity.getResources().getString(R.string.permissions_message_allowcontacts, appName);
            if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                permissionListInSettings.add("CONTACTS");
                permissionsList.add(Manifest.permission.READ_CONTACTS);
            }
        } else if (permissionCodeFinal == 108) {
            permissionMessage = activity.getResources().getString(R.string.permissions_message_allowstorage, appName);
            if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                permissionListInSettings.add("STORAGE");
                permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        // Write access to external storage is not requested from Android 10 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            storagePermissionNeeded = false;
        }
        if (storagePermissionNeeded) {
            if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                permissionListInSettings.add("STORAGE");
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        // With nothing missing the caller may proceed; with something missing and no dialog
        // allowed, false is returned without any UI.
        if (permissionsList.size() == 0) {
            return true;
        } else {
            if (!isShowDialog) {
                return false;
            }
        }
        final boolean canAppRequestPermissionRuntime = checkWhetherAppCanRequestPermissionRuntime(activity, permissionsList, permissionListInSettings);
        int permissionListSize = permissionListInSettings.size();
        String alertMessage = "";
        // When the caller allows a direct prompt and the system can still show one, the
        // explanatory dialog is skipped. Requesting through an attached fragment routes the result
        // to that fragment's onRequestPermissionsResult; otherwise it goes to the activity.
        if (isAskAppSettingRuntime && canAppRequestPermissionRuntime) {
            // Labels are flagged before the prompt, so a later check treats them as already asked
            // and relies on the system rationale flag.
            storePermissionAskedCheckInSharedPreferences(activity, permissionListInSettings.toArray(new String[permissionListInSettings.size()]));
            if (activity instanceof ZCBaseActivity) {
                ZCBaseActivity appCompactActivity = (ZCBaseActivity) activity;
                appCompactActivity.setAppPermissionRequestCallback(appPermissionRequestCallback, permissionCodeFinal);
            }
            if (fragment != null && fragment.isAdded()) {
                fragment.requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), requestCode);
            } else {
                ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]), requestCode);
            }
            return false;
        } else {
            // The settings hint is built here but appended only when runtime requests are no
            // longer possible. Example with labels CAMERA, STORAGE, MICROPHONE:
            // lastPermissionString is the camera name taken from index 0, and
            // permissionNamesInSettings becomes "storage-name, microphone-name"; both go as format
            // arguments.
            if (permissionListSize == 1) {
                String singlePermissionString = getPermissionStringForPermission(activity, permissionListInSettings.get(0));
                alertMessage = activity.getResources().getString(R.string.permissions_gotosettings_single, singlePermissionString);
            } else if (permissionListSize > 1) {
                String lastPermissionString = getPermissionStringForPermission(activity, permissionListInSettings.get(0));
                String tempDeniedPermissionString = "";
                for (int index = 1; index < permissionListSize; index++) {
                    tempDeniedPermissionString = getPermissionStringForPermission(activity, permissionListInSettings.get(index));
                    permissionNamesInSettings.append(tempDeniedPermissionString);
                    if (index != permissionListSize - 1) {
                        permissionNamesInSettings.append(", ");
                    }
                }
                alertMessage = activity.getResources().getString(R.string.permissions_gotosettings_multiple, permissionNamesInSettings.toString(), lastPermissionString);
            }
        }
        // Joins label phrases onto the base message: the first gets a single space, middle ones "
        // , " and the last the localized "and" word. Three labels give base + " camera , storage
        // and microphone" before the final period; two labels use only the "and" separator.
        String permissionGroup = " ";
        for (int index = 0; index < permissionListSize; index++) {
            String currentPermission = permissionListInSettings.get(index);
            if (index != 0) {
                if (index == permissionListSize - 1) {
                    permissionGroup = " " + activity.getResources().getString(R.string.permissions_message_and) + " ";
                } else {
                    permissionGroup = " , ";
                }
            }
            if (currentPermission.equalsIgnoreCase("Camera")) {
                permissionMessage +=  permissionGroup + activity.getResources().getString(R.string.permissions_message_yourcamera);
            } else if (currentPermission.equalsIgnoreCase("Microphone")) {
                permissionMessage +=  permissionGroup + activity.getResources().getString(R.string.permissions_message_yourmicrophone);
            } else if (currentPermission.equalsIgnoreCase("Location")) {
                permissionMessage +=  permissionGroup + activity.getResources().getString(R.string.permissions_message_yourlocation);
            } else if (currentPermission.equalsIgnoreCase("Location_Precise")) {
                permissionMessage +=  permissionGroup + activity.getResources().getString(R.string.permissions_message_yourlocation_precise);
            } else if (currentPermission.equalsIgnoreCase("Storage")) {
                permissionMessage += permissionGroup + activity.getResources().getString(R.string.permissions_message_storageaccess);
            } else if (currentPermission.equalsIgnoreCase("Telephone")) {
                permissionMessage += permissionGroup + activity.getResources().getString(R.string.permissions_message_yourtelephone);
            } else if (currentPermission.equalsIgnoreCase("Contacts")) {
                permissionMessage += permissionGroup + activity.getResources().getString(R.string.permissions_message_yourcontacts);
            }
        }
        permissionMessage += ".";
        String buttonText = activity.getResources().getString(R.string.permissions_message_continue);
        // When the system will not prompt again, the button leads to settings and the settings
        // hint follows the sentence.
        if (!canAppRequestPermissionRuntime) {
            buttonText = activity.getResources().getString(R.string.permissions_message_gotosettings);
            permissionMessage += " " + alertMessage;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(permissionMessage);

        builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The callback and code are registered on the ZCBaseActivity before anything is
                // launched, for every button and the back key alike.
                if (activity instanceof ZCBaseActivity) {
                    ZCBaseActivity appCompactActivity = (ZCBaseActivity) activity;
                    appCompactActivity.setAppPermissionRequestCallback(appPermissionRequestCallback, permissionCodeFinal);
                }
                // Still requestable: same flagging and fragment-or-activity request as the direct
                // branch.
                if (canAppRequestPermissionRuntime && permissionsList.size() > 0) {
                    storePermissionAskedCheckInSharedPreferences(activity, permissionListInSettings.toArray(new String[permissionListInSettings.size()]));
                    if (fragment != null && fragment.isAdded()) {
                        fragment.requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), requestCode);
                    } else {
                        ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]), requestCode);
                    }
                } else {
                    // Otherwise the app's own details page in system settings is opened for this
                    // package.
                    Intent i = null;
                    if (fragment != null && fragment.isAdded()) {
                        i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName()));
                        FormModuleUIHelper helper = ZCBaseDelegate.getHelper(FormModuleUIHelper.class);
                        // On form screens the settings page is started for a result under the
                        // caller's requestCode; for codes other than 211 the activity's callback
                        // is reset to null and -1 first, and for 211 it is also started under
                        // 9341.
                        if(helper.isFormScreen((AppCompatActivity) activity, fragment)){
                            if (requestCode == 211) {
                                fragment.startActivityForResult(i,
                                        9341);
                            }else{
                                if (activity instanceof ZCBaseActivity) {
                                    ZCBaseActivity appCompactActivity = (ZCBaseActivity) activity;
                                    appCompactActivity.setAppPermissionRequestCallback(null, -1);
                                }
                            }
                            fragment.startActivityForResult(i, requestCode);
                        } else {
                            // Outside form screens a result under 9341 is asked for only when a
                            // callback exists; without one the settings page is started plainly
                            // and nothing returns.
                            if (appPermissionRequestCallback != null) {
                                fragment.startActivityForResult(i, 9341);
                            } else {
                                fragment.startActivity(i);
                            }
                        }
                    } else {
                        if (appPermissionRequestCallback != null) {
                            i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivityForResult(i, 9341);
                        } else {
                            i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(i);
                        }
                    }
                }
            }
        });
        // Declining builds a grant array of PERMISSION_DENIED with one entry per manifest
        // permission and delivers it as if the system had denied them, so callers handle a decline
        // in their usual result handler.
        builder.setNegativeButton(R.string.permissions_message_notnow, new DialogInterface.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (activity instanceof ZCBaseActivity) {
                    ZCBaseActivity appCompactActivity = (ZCBaseActivity) activity;
                    appCompactActivity.setAppPermissionRequestCallback(appPermissionRequestCallback, permissionCodeFinal);
                }
                int[] grantResults = new int[permissionsList.size()];
                for (int i = 0; i < permissionsList.size(); i++) {
                    grantResults[i] = PackageManager.PERMISSION_DENIED;
                }
                if (fragment != null && fragment.isAdded()) {
                    fragment.onRequestPermissionsResult(requestCode, permissionsList.toArray(new String[permissionsList.size()]), grantResults);
                } else {
                    activity.onRequestPermissionsResult(requestCode, permissionsList.toArray(new String[permissionsList.size()]), grantResults);
                }
                dialog.dismiss();
            }
        });
        // Touching outside cannot dismiss the dialog; the back key is handled by the key listener
        // below exactly like "not now".
        builder.setCancelable(false);
        // Returns true for every key, so all key events are consumed while the dialog is showing,
        // not only back.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (activity instanceof ZCBaseActivity) {
                        ZCBaseActivity appCompactActivity = (ZCBaseActivity) activity;
                        appCompactActivity.setAppPermissionRequestCallback(appPermissionRequestCallback, permissionCodeFinal);
                    }
                    int[] grantResults = new int[permissionsList.size()];
                    for (int i = 0; i < permissionsList.size(); i++) {
                        grantResults[i] = PackageManager.PERMISSION_DENIED;
                    }
                    if (fragment != null && fragment.isAdded()) {
                        fragment.onRequestPermissionsResult(requestCode, permissionsList.toArray(new String[permissionsList.size()]), grantResults);
                    } else {
                        activity.onRequestPermissionsResult(requestCode, permissionsList.toArray(new String[permissionsList.size()]), grantResults);
                    }
                    dialog.dismiss();
                }
                return true;
            }
        });
        // A finishing activity gets no dialog; false is returned with no callback delivered.
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        // Together with the call after show, this keeps the activity's current dialog request code
        // equal to requestCode while the dialog is open and -1 once it closes.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(activity instanceof ZCBaseActivity) {
                    final ZCBaseActivity baseActivity = (ZCBaseActivity) activity;
                    baseActivity.setCurrentCustomDialogPermissionRequestCode(-1);
                }
            }
        });
        // Buttons exist only after show(), so their colors are set afterwards.
        final AlertDialog alertDialog = builder.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ZCBaseUtilKt.INSTANCE.getThemeTextColor(activity));
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ZCBaseUtilKt.INSTANCE.getThemeTextColor(activity));
        if(activity instanceof ZCBaseActivity) {
            final ZCBaseActivity baseActivity = (ZCBaseActivity) activity;
            baseActivity.setCurrentCustomDialogPermissionRequestCode(requestCode);
        }
        ZCBaseUtil.customizeTextInAlertDialog(alertDialog, activity);
        // Permissions are still missing here; the decision arrives later through the dialog's
        // buttons.
        return false;
    }

    /**
     * Maps a label to its localized settings name; an unknown label falls back to its own
     * lower-case text.
     */
    private static String getPermissionStringForPermission(Context context, String permissionName) {
        String permissionString = "";
        switch (permissionName) {
            case "CAMERA":
                permissionString = context.getResources().getString(R.string.permissions_gotosettings_camera);
                break;
            case "MICROPHONE":
                permissionString = context.getResources().getString(R.string.permissions_gotosettings_microphone);
                break;
            case "TELEPHONE":
                permissionString = context.getResources().getString(R.string.permissions_gotosettings_telephone);
                break;
            case "LOCATION":
                permissionString = context.getResources().getString(R.string.permissions_gotosettings_location);
                break;
            case "LOCATION_PRECISE":
                permissionString = context.getResources().getString(R.string.permissions_gotosettings_location_precise);
                break;
            case "CONTACTS":
                permissionString = context.getResources().getString(R.string.permissions_gotosettings_contacts);
                break;
            case "STORAGE":
                permissionString = context.getResources().getString(R.string.permissions_gotosettings_storage);
                break;
            default:
                permissionString = permissionName.toLowerCase();
        }
        return permissionString;
    }

    /**
     * Writes true under each label in the private "APP_PERMISSION" file; commit() writes
     * synchronously, so the flags are stored before the system prompt appears.
     */
    public static void storePermissionAskedCheckInSharedPreferences(Activity activity, String[] permissionAsked) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("APP_PERMISSION", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < permissionAsked.length; i++) {
            editor.putBoolean(permissionAsked[i], true);
        }
        editor.commit();
    }

    /**
     * Only the key's presence matters, not its stored value.
     */
    public static boolean getPermissionAskedCheckFromSharedPreferences(Activity activity, String permissionName) {
        SharedPreferences preferences = activity.getSharedPreferences("APP_PERMISSION", Context.MODE_PRIVATE);
        if (preferences.contains(permissionName)) {
            return true;
        }
        return false;
    }

    /**
     * The rationale flag alone is false both before the first request and after the user blocks
     * further prompts; the stored label flags separate those cases. Coarse location is removed so
     * index i in both lists names the same permission. When sizes still differ the loop is skipped
     * and true is returned. Per pair, while the result is true: it becomes the rationale flag,
     * forced back to true if the label was never asked. Example: CAMERA asked before with
     * rationale false yields false, so the dialog leads to settings; once false, later pairs are
     * not checked.
     */
    public static boolean checkWhetherAppCanRequestPermissionRuntime(Activity activity, List<String> permissionsList, List<String> permissionListInSettings) {
        boolean canAppRequestPermissionRuntime = true;
        boolean permissionSettingsContains = false;
        List<String> permissionsListForRuntimePermission = new ArrayList<String>(permissionsList);
        if (permissionListInSettings.contains("LOCATION_PRECISE")) {
            permissionsListForRuntimePermission.remove(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (permissionsListForRuntimePermission.size() == permissionListInSettings.size()) {
            for (int index = 0; index < permissionsListForRuntimePermission.size(); index++) {
                String currentPermission = permissionsListForRuntimePermission.get(index);
                String currPermInSetting = permissionListInSettings.get(index);
                if (canAppRequestPermissionRuntime) {
                    canAppRequestPermissionRuntime = ActivityCompat.shouldShowRequestPermissionRationale(activity, currentPermission);
                    permissionSettingsContains = getPermissionAskedCheckFromSharedPreferences(activity, currPermInSetting);
                    if (!permissionSettingsContains) {
                        canAppRequestPermissionRuntime = true;
                    }
                }
            }
        }
        return canAppRequestPermissionRuntime;
    }

    /**
     * Ignores all arguments and always returns false.
     */
    @Deprecated
    public static boolean checkDrawOverOtherAppsPermission(final Activity activity, final Fragment fragment, final int drawOverOtherAppsRequestCode, final int actionRequestCode, final boolean showDialog) {
        return false;
    }


}
