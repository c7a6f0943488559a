/*
 * Walks the app through its required runtime permissions, then the battery-optimization exemption,
 * then the overlay permission, and reports the outcome through OnCheckResultListener as one of the
 * CHECK_RESULT codes. checkPermissions either only reports (handle false) or also prompts the user
 * with a system permission request, the battery settings screen or an overlay popup. The activity
 * must forward the permission answer to onRequestPermissionsResult, which continues the same
 * battery-then-overlay chain. That chain uses the flags checkPermissions stored, so
 * checkPermissions has to run first. Below Android 6.0, the permission, battery and overlay checks
 * all pass.
 */
package ks.yang.secondsim.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ks.yang.secondsim.R;

public class PermissionManager {

    /**
     * CHECK_RESULT_RECHECK asks the caller to run checkPermissions again; it is sent when the
     * overlay popup is closed after a permission request.
     */
    public static final int CHECK_RESULT_RECHECK = -1;
    public static final int CHECK_RESULT_SUCCESS = 0;
    public static final int CHECK_RESULT_FAIL = 1;
    public static final int CHECK_RESULT_FAIL_BATTERY = 2;
    public static final int CHECK_RESULT_FAIL_OVERLAY = 3;

    private final String PACKAGE_URL_SCHEME = "package:";
    /**
     * Below API 26, READ_PHONE_STATE appears twice here, and the check and the request treat the
     * duplicate like any other entry.
     */
    private final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            // READ_PHONE_NUMBERS exists from API 26; below that READ_PHONE_STATE covers the numbers.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Manifest.permission.READ_PHONE_NUMBERS : Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
    };

    private Activity activity;
    private OnCheckResultListener listener;
    /**
     * Stored by checkPermissions so that onRequestPermissionsResult, which receives no such
     * arguments, knows whether to continue with these checks.
     */
    private boolean isCheckBattery;
    private boolean isCheckOverlay;


    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    public void setOnCheckResultListener(OnCheckResultListener listener) {
        this.listener = listener;
    }

    /**
     * With handle true the method prompts the user; with handle false it only reports the first
     * failing step to the listener.
     */
    public void checkPermissions(boolean handle, boolean isCheckBattery, boolean isCheckOverlay) {
        int i;
        boolean result;

        this.isCheckBattery = isCheckBattery;
        this.isCheckOverlay = isCheckOverlay;

        result = true;
        if (isMarshmallowOverVersion()) {
            // Stops at the first permission not granted. That permission is only logged, because
            // the whole array is requested afterwards.
            for (i = 0; i < PERMISSIONS.length; i++) {
                if (!checkPermission(PERMISSIONS[i])) {
                    Log.v("test", "checkPermission permissions[i] : " + PERMISSIONS[i]);
                    result = false;
                    break;
                }
            }
        }

        Log.v("test", "checkPermission result : " + result);
        if (result) {
            // Battery is checked before overlay, so each call acts on at most one of them; if both
            // are missing, overlay is looked at only on a later call.
            if (isCheckBattery && !isBatteryOptimizations(activity)) {
                Log.e("test", "onRequestPermissionsResult not isBatteryOptimizations");
                if (handle) {
                    // The battery screen is started without a result callback, so the listener
                    // hears nothing on this path.
                    PermissionManager.requestIgnoreBatteryOptimizations(activity);
                } else {
                    if (listener != null) {
                        listener.onResult(CHECK_RESULT_FAIL_BATTERY);
                    }
                }
            } else if (isCheckOverlay && !isOverlayWindowService(activity)) {
                Log.e("test", "onRequestPermissionsResult not overlay");
                if (handle) {
                    showRequestOverlayPermissionPopup(activity, RequestCode.OVERLAY, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the popup re-runs the full check with the same flags, so the
                            // popup reappears for as long as the overlay permission is still
                            // missing.
                            checkPermissions(handle, isCheckBattery, isCheckOverlay);
                        }
                    });
                } else {
                    if (listener != null) {
                        listener.onResult(CHECK_RESULT_FAIL_OVERLAY);
                    }
                }
            } else {
                if (listener != null) {
                    listener.onResult(CHECK_RESULT_SUCCESS);
                }
            }
        } else {
            if (handle) {
                // Requests the whole array at once, including entries already granted; the answer
                // arrives in onRequestPermissionsResult.
                requestPermissions(PERMISSIONS);
            } else {
                if (listener != null) {
                    listener.onResult(CHECK_RESULT_FAIL);
                }
            }
        }
    }

    /**
     * The activity must call this with its own permission result. Only
     * RequestCode.PERMISSION_ARRAY is handled; other codes are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean result;

        switch (requestCode) {
            case RequestCode.PERMISSION_ARRAY: {
                // If request is cancelled, the result arrays are empty: the pending request's
                // own answer decides, so nothing is done here.
                if (grantResults == null || grantResults.length == 0) {
                    break;
                }
                result = true;
                if (grantResults != null) {
                    // A single denied entry fails the whole set: grants {0, 0, -1} report
                    // CHECK_RESULT_FAIL.
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            result = false;
                            break;
                        }
                    }
                }

                // Follows the same battery-then-overlay order as checkPermissions with handle
                // true, always prompting because the user has already answered a request.
                if (result) {
                    if (isCheckBattery && !isBatteryOptimizations(activity)) {
                        Log.e("test", "onRequestPermissionsResult not isBatteryOptimizations");
                        // No listener call follows the battery screen here either.
                        requestIgnoreBatteryOptimizations(activity);
                    } else if (isCheckOverlay && !isOverlayWindowService(activity)) {
                        showRequestOverlayPermissionPopup(activity, RequestCode.OVERLAY, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    // Unlike checkPermissions, closing the popup here returns
                                    // control to the caller with RECHECK instead of re-checking.
                                    listener.onResult(CHECK_RESULT_RECHECK);
                                }
                            }
                        });
                    } else {
                        if (listener != null) {
                            listener.onResult(CHECK_RESULT_SUCCESS);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onResult(CHECK_RESULT_FAIL);
                    }
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Runtime permissions exist from API 23; below it, checkPermissions skips the loop and counts
     * every permission as granted.
     */
    public boolean isMarshmallowOverVersion() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return true;
        } else {
            return false;
        }
    }

    public boolean checkPermission(String permission) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true;
        }
        // Any result other than PERMISSION_DENIED counts as granted.
        return (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_DENIED);
    }

    public boolean shouldShowRequestPermissionRationale(String permission) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // 이전에 권한을 사용자가 거절함.
            return true;
        }
        return false;
    }

    /**
     * The answer arrives in the activity's result callback under requestCode;
     * onRequestPermissionsResult here handles it only if that code is PERMISSION_ARRAY.
     */
    public void requestPermissions(String permission, int requestCode) {
        // Both branches request the permission the same way.
        if (shouldShowRequestPermissionRationale(permission)) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            // requestCode는 int값을 가지면서 결과를 받을 때 결과값과 비교하기 위해 사용 됨.
        }
    }

    public void requestPermissions(String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, RequestCode.PERMISSION_ARRAY);
    }


    /**
     * The popup is not cancelable, so the user must choose. Settings opens this app's details
     * page, started for a result under requestCode; Close runs the given listener.
     */
    public Dialog showDeniedPopup(Context context, String msg, final int requestCode, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dialog;

        dialog = new AlertDialog.Builder(context);
        dialog.setCancelable(false);
        dialog.setMessage(msg);
        dialog.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startAppSettings(requestCode);
            }
        });
        dialog.setNegativeButton(R.string.close, listener);
        Dialog popup = dialog.create();
        popup.show();

        return popup;
    }

    /**
     * Same shape as showDeniedPopup, except that Settings opens the overlay permission screen,
     * started for a result from the given activity.
     */
    public Dialog showRequestOverlayPermissionPopup(final Activity activity, final int requestCode, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dialog;
        dialog = new AlertDialog.Builder(activity);
        dialog.setCancelable(false);
        dialog.setMessage(activity.getString(R.string.popup_overlay_permission));
        dialog.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestOverlayPermission(activity, requestCode);
            }
        });

        dialog.setNegativeButton(R.string.close, listener);
        Dialog popup = dialog.create();
        popup.show();

        return popup;
    }

    /**
     * Returns true when the app is already exempt from battery optimization, and always true below
     * API 23; callers treat false as needing the request screen.
     */
    public static boolean isBatteryOptimizations(Context context) {
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return pm.isIgnoringBatteryOptimizations(packageName);
        }
        return true;
    }

    /**
     * Started with startActivity, so no result returns through this class; the state has to be
     * read again with isBatteryOptimizations.
     */
    public static void requestIgnoreBatteryOptimizations(Context context) {
        String packageName = context.getPackageName();

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));
        context.startActivity(intent);
    }

    /**
     * Below API 23, overlays need no runtime grant, so this reports true.
     */
    public static boolean isOverlayWindowService(Context context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.canDrawOverlays(context);
    }

    public static void requestOverlayPermission(Activity activity, int requestCode) {
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        // The result comes back to the activity's onActivityResult under requestCode; the popups
        // in this class pass RequestCode.OVERLAY.
        activity.startActivityForResult(intent, requestCode);
    }

    public void startAppSettings(int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse(PACKAGE_URL_SCHEME + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Codes are grouped by hundreds per permission group, with the group code first. Within this
     * class only PERMISSION_ARRAY and OVERLAY are used.
     */
    public static class RequestCode {

        public static final int GROUP_CALENDAR = 100;
        public static final int READ_CALENDAR = 101;
        public static final int WRITE_CALENDAR = 102;


        public static final int GROUP_CAMERA = 200;
        public static final int CAMERA = 201;


        public static final int GROUP_CONTACTS = 300;
        public static final int READ_CONTACTS = 301;
        public static final int WRITE_CONTACTS = 302;

        public static final int GROUP_LOCATION = 400;
        public static final int ACCESS_FINE_LOCATION = 401;
        public static final int ACCESS_COARSE_LOCATION = 402;


        // GROUP MICROPHONE 그룹
        public static final int GROUP_MICROPHONE = 500;


        public static final int GROUP_PHONE = 600;
        public static final int READ_PHONE_STATE = 601;
        public static final int CALL_PHONE = 602;
        public static final int READ_CALL_LOG = 603;
        public static final int WRITE_CALL_LOG = 604;
        public static final int ADD_VOICEMAIL = 605;
        public static final int USE_SIP = 606;
        public static final int PROCESS_OUTGOING_CALLS = 607;


        // body sensor 그룹
        public static final int GROUP_SENSORS = 700;
        public static final int BODY_SENSORS = 701;

        public static final int USE_FINGERPRINT = 702;


        // sms 그룹
        public static final int GROUP_SMS = 800;
        public static final int SEND_SMS = 801;
        public static final int RECEIVE_SMS = 802;
        public static final int READ_SMS = 803;
        public static final int RECEIVE_WAP_PUSH = 804;
        public static final int RECEIVE_MMS = 805;


        // storage 그룹
        public static final int GROUP_STORAGE = 900;
        public static final int READ_EXTERNAL_STORAGE = 901;
        public static final int WRITE_EXTERNAL_STORAGE = 902;


        /**
         * Tags the combined request made by requestPermissions(String[]) so that
         * onRequestPermissionsResult recognizes its answer.
         */
        public static final int PERMISSION_ARRAY = 1000;
        public static final int OVERLAY = 1100;

    }


    public interface OnCheckResultListener {
        /**
         * result is one of the CHECK_RESULT_* constants.
         */
        public abstract void onResult(int result);
    }
}
