/*
 * Drives the plug-in end to end the way a game would and prints the log, so a reader can watch the
 * traffic; it asserts nothing. After one activity is built, the example requests both reports. It
 * then walks the READ_PHONE_STATE flow by hand: idle the main looper so the dialog shows, press
 * its button, and answer the system permission request as granted. Each step prints a numbered
 * header to standard output first.
 */
package com.bravovo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.bravovo.DataCollector.OktDataCollector;
import com.bravovo.unityplugins.OktPermissionGranter_2;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Example, not a test: plays the part of a Unity game that loads the plug-in. Run it with
 * {@code mvn -q test -Dtest=UnityHostExample}; each "Unity" line is a message the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * The Robolectric runner only runs annotated test methods, so the example is packaged as one.
     */
    @Test
    public void run() {
        System.out.println("== 1. Unity starts its activity");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE; // a development build, so the plug-in logs
        UnityPlayer.currentActivity = activity;
        // Sends every log line, the plug-in's and the "Unity" messages alike, to standard output
        // as it is written.
        ShadowLog.stream = System.out;
        // The device report waits here until runAll.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);

        System.out.println("== 2. The game asks for the device report and the installed apps");
        OktDataCollector.RequestDeviceInfo("GameDataReceiver", "OnDeviceInfo");
        OktDataCollector.RequestInstalledApps("GameDataReceiver", "OnInstalledApps");
        background.runAll(); // waits until the device report, built in the background, is sent

        System.out.println("== 3. The game asks for READ_PHONE_STATE, the player accepts");
        // Arguments as the permission tests use them: 2 asks for READ_PHONE_STATE, and 1 shows the
        // motivation text first with "Continue" on its button.
        OktPermissionGranter_2.grantPermission(activity, activity.getPackageName(), 2, 1, "Continue",
                "The game reads the phone state to pause during calls.");
        // Runs posted main-thread work so the dialog exists before its button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The system request the plug-in started; its permission names are echoed back in the
        // answer with a single PERMISSION_GRANTED.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED});
        // Delivers the answer as the system dialog would; the idle that follows lets the result
        // reach the plug-in and its message reach the game.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
