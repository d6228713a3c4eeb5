/*
 * Lets Unity ask for one of six runtime permissions and reports the outcome to a fixed Unity
 * object as PERMISSION_GRANTED or PERMISSION_DENIED. grantPermission checks the current state and
 * either answers at once, shows a motivation dialog whose dismissal leads to
 * grantPermissionIndeed, or calls grantPermissionIndeed directly. grantPermissionIndeed attaches a
 * view-less fragment that asks the system, relays its answer and then removes itself. Below API 23
 * both entry points report granted without checking, since permissions are granted at install
 * there.
 */
package com.bravovo.unityplugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class OktPermissionGranter_2 {
    /**
     * Every result in this class goes to this GameObject and method; Unity receives only the
     * status string, not which permission it concerns.
     */
    private static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "OktPermissionGranter";
    private static final String UNITY_CALLBACK_METHOD_NAME = "permissionRequestCallbackInternal";

    private static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";

    /**
     * Translates Unity's integer enum into a manifest permission name, e.g. 3 gives
     * ACCESS_FINE_LOCATION; values outside 0 to 5 log and throw, which both callers catch and turn
     * into PERMISSION_DENIED.
     */
    public static String getPermissionStringFromEnumInt(int permissionEnum) throws Exception {
        String sPermission;
        switch (permissionEnum) {
            case 0: sPermission = "android.permission.WRITE_EXTERNAL_STORAGE"; break;
            case 1: sPermission = "android.permission.READ_EXTERNAL_STORAGE"; break;
            case 2: sPermission = "android.permission.READ_PHONE_STATE"; break;
            case 3: sPermission = "android.permission.ACCESS_FINE_LOCATION"; break;
            case 4: sPermission = "android.permission.READ_CONTACTS"; break;
            case 5: sPermission = "android.permission.GET_ACCOUNTS"; break;

            default: {
                Log.e("NoodlePermissionGranter", "Error. Unknown permissionEnum " + permissionEnum);
                throw new Exception(String.format("Error. Unknown permissionEnum %d", permissionEnum));
            }
        }
        return sPermission;
    }


    /**
     * Opens this app's system details screen, where a permission can be switched on by hand; if no
     * activity handles that screen, it falls back to the general list of installed applications.
     */
    public static void showApplicationSettings(Activity currentActivity, String packageName) {

        try {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + packageName));
            currentActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
            currentActivity.startActivity(intent);
        }

    }


    /**
     * Builds the dialog inside runOnUiThread, since dialogs must be created on the UI thread. The
     * button listener is empty: pressing it just closes the dialog, and any dismissal, whether by
     * button, back key or tap outside, leads to the request.
     */
    public static void showSubmitDialog(final Activity activity, final int permissionEnum, final String closeLabel, final String msg){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                };

                // The actual permission request happens once the dialog is dismissed
                DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Log.i("OktPermissionGranter", "Submit Dialog");
                        grantPermissionIndeed(activity, permissionEnum);
                    }
                };
                new AlertDialog.Builder(activity)
                        .setMessage(msg)
                        .setPositiveButton(closeLabel, positiveListener)
                        .setOnDismissListener(onDismissListener)
                        .show();
            }
        });
    }


    public static void grantPermission(final Activity currentActivity, final String packageName, final int permissionEnum, final int iShowMotivationRightAway, final String closeLabel, final String msg) {
        // Apps below Marshmallow hold declared permissions from install, so Unity is told granted
        // without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.i("OktPermissionGranter", "Build.VERSION.SDK_INT < 23 (" + Build.VERSION.SDK_INT + ")");
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
        } else {

            Log.i("OktPermissionGranter", "grantPermission " + permissionEnum);
            try {

                String permissionFromEnumInt = getPermissionStringFromEnumInt(permissionEnum);


                // An already held permission is reported right away, skipping both the dialog and
                // the system prompt.
                if (currentActivity.checkCallingOrSelfPermission(permissionFromEnumInt) == PackageManager.PERMISSION_GRANTED) {
                    Log.i("OktPermissionGranter", "already granted");

                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME,
                        PERMISSION_GRANTED);
                } else {
                    // With a rationale due, or iShowMotivationRightAway 1, the motivation dialog
                    // comes first.
                    if (currentActivity.shouldShowRequestPermissionRationale(permissionFromEnumInt) || iShowMotivationRightAway == 1) {
                        showSubmitDialog(currentActivity, permissionEnum, closeLabel, msg);
                    } else {
                        // shouldShowRequestPermissionRationale is false before the first request, so
                        // the system is asked straight away. After "don't ask again" it answers
                        // denied without a prompt.
                        grantPermissionIndeed(currentActivity, permissionEnum);
                    }
                }
            } catch (Exception e) {
                // An unknown enum, or any other exception on this path, is reported to Unity as
                // denied.
                Log.w("[NoodlePermissionGranter]", String.format("Unable to request permission: %s", e.getMessage()));

                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME,
                        PERMISSION_DENIED);
            }
        }
    }

    /**
     * Also reached straight from the dialog's dismissal, so it repeats the version and
     * already-granted checks before asking the system.
     */
    public static void grantPermissionIndeed(final Activity currentActivity, final int permissionEnum) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.i("OktPermissionGranter", "Build.VERSION.SDK_INT < 23 (" + Build.VERSION.SDK_INT + ")");
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
        } else {


            // The enum value doubles as the request code, so the fragment can recognise its own
            // result.
            final int PERMISSIONS_REQUEST_CODE = permissionEnum;

            try {
                final String permissionFromEnumInt = getPermissionStringFromEnumInt(permissionEnum);

                if (currentActivity.checkCallingOrSelfPermission(permissionFromEnumInt) == PackageManager.PERMISSION_GRANTED) {
                    Log.i("OktPermissionGranter", "already granted");

                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME,
                        PERMISSION_GRANTED);
                } else {
                    // Open the fragment
                    final FragmentManager fragmentManager = currentActivity.getFragmentManager();
                    // A plain Fragment is used because its requestPermissions delivers the answer
                    // to its own onRequestPermissionsResult, so the result arrives here without
                    // changes to Unity's activity.
                    Fragment fragment = new Fragment() {
                        public void onStart() {
                            super.onStart();
                            Log.i("OktPermissionGranter", "fragment start");
                            final String[] PERMISSIONS = {permissionFromEnumInt};
                            Log.i("OktPermissionGranter", "fragment start " + PERMISSIONS[0]);
                            // Asked in onStart, once the fragment is attached to the activity,
                            // since requestPermissions needs an attached fragment.
                            requestPermissions(PERMISSIONS, PERMISSIONS_REQUEST_CODE);
                        }

                        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                            Log.i("OktPermissionGranter", "onRequestPermissionsResult");
                            if (requestCode == PERMISSIONS_REQUEST_CODE) {
                                // An empty result array, which the system gives when the request
                                // is interrupted, counts as denied.
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                    Log.i("OktPermissionGranter", "PERMISSION_GRANTED");

                                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME,
                                            PERMISSION_GRANTED);
                                } else {
                                    Log.i("OktPermissionGranter", "PERMISSION_DENIED");
                                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME,
                                            PERMISSION_DENIED);
                                }
                                // The fragment removes itself after answering so it does not stay
                                // attached to the activity.
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.remove(this);
                                transaction.commit();
                            }
                        }
                    };
                    // Perform the fragment transaction
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // Container id 0 adds the fragment without any view, so nothing appears on
                    // screen besides the system prompt.
                    transaction.add(0, fragment);
                    transaction.commit();
                }
            } catch (Exception e) {
                Log.w("[NoodlePermissionGranter]",
                        String.format("Unable to request permission: %s", e.getMessage()));

                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME,
                        PERMISSION_DENIED);
            }
        }
    }
}
