/*
 * Tests the permission flows through their outcomes: already granted, motivation dialog then
 * system request, direct system request, unknown code, settings fallback, and API levels below 23.
 * Android asks for permissions by starting an activity for result with the REQUEST_PERMISSIONS
 * action, which Robolectric records rather than shows. answerPermissionRequest plays the system's
 * part by replying to that intent. The outcome is read from the messages sent to the game.
 */
package com.bravovo.unityplugins;

import static com.bravovo.DataCollector.OktDataCollectorTest.messagesToGame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OktPermissionGranterTest {
    /**
     * The full line the game sees: object "OktPermissionGranter", method
     * "permissionRequestCallbackInternal", and the outcome as payload.
     */
    private static final String GRANTED = "OktPermissionGranter.permissionRequestCallbackInternal: PERMISSION_GRANTED";
    private static final String DENIED = "OktPermissionGranter.permissionRequestCallbackInternal: PERMISSION_DENIED";
    private static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
    /**
     * The action and extras Android puts on its permission-request intent, and expects back in the
     * result.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    /** Answers the pending system permission request as Android's dialog would, and returns what it asked for. */
    private String[] answerPermissionRequest(int result) {
        // Lets posted main-thread work run, so the request has been started before it is peeked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(REQUEST_PERMISSIONS, request.getAction());
        String[] names = request.getStringArrayExtra(NAMES);
        // Carries one result, matching the single permission each test asks for.
        Intent answer = new Intent().putExtra(NAMES, names).putExtra(RESULTS, new int[] {result});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        // Lets the delivered result be handled and the plug-in's reply reach the game.
        shadowOf(Looper.getMainLooper()).idle();
        return names;
    }

    @Test
    public void grantPermissionReportsAnAlreadyGrantedPermission() {
        // Since the permission is granted up front, the test expects the answer at once, with no
        // dialog and no looper idle.
        shadowOf(activity.getApplication()).grantPermissions(READ_PHONE_STATE);

        OktPermissionGranter_2.grantPermission(activity, activity.getPackageName(), 2, 1, "OK", "Why");

        assertEquals(Collections.singletonList(GRANTED), messagesToGame());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void grantPermissionShowsTheMotivationThenAsksTheSystem() {
        // With 1 as the fourth argument, the motivation dialog comes first, using "Close" as its
        // button and the text as its message.
        OktPermissionGranter_2.grantPermission(activity, activity.getPackageName(), 2, 1, "Close", "We need the phone state");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("We need the phone state", shadowOf(dialog).getMessage().toString());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Nothing is asked of the system until the player presses the button.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Pressing the button must dismiss the dialog before the system request goes out.
        assertFalse(dialog.isShowing());
        assertArrayEquals(new String[] {READ_PHONE_STATE}, answerPermissionRequest(PackageManager.PERMISSION_GRANTED));
        assertEquals(Collections.singletonList(GRANTED), messagesToGame());
    }

    @Test
    public void grantPermissionWithoutMotivationAsksTheSystemForANeverAskedPermission() {
        // With 0 and a package other than the test app's own, the test expects no dialog and a
        // direct system request.
        OktPermissionGranter_2.grantPermission(activity, "com.example.game", 2, 0, "Close", "Why");

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new String[] {READ_PHONE_STATE}, answerPermissionRequest(PackageManager.PERMISSION_GRANTED));
        assertEquals(Collections.singletonList(GRANTED), messagesToGame());
    }

    @Test
    public void grantPermissionDeniesAnUnknownPermission() {
        // 7 is not a code the test maps to any permission, so the expected result is DENIED with
        // no dialog; idling first runs any posted work.
        OktPermissionGranter_2.grantPermission(activity, activity.getPackageName(), 7, 1, "Close", "Why");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList(DENIED), messagesToGame());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void grantPermissionIndeedReportsTheSystemAnswerAndRemovesItsFragment() {
        // grantPermissionIndeed skips the dialog; code 3 is expected to ask for fine location.
        OktPermissionGranter_2.grantPermissionIndeed(activity, 3);
        assertArrayEquals(new String[] {"android.permission.ACCESS_FINE_LOCATION"},
                answerPermissionRequest(PackageManager.PERMISSION_GRANTED));
        assertEquals(Collections.singletonList(GRANTED), messagesToGame());
        // The helper fragment has to be gone after the answer, so the next request starts from an
        // empty fragment manager.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());

        // Clears the first round's messages so the second round is checked alone.
        ShadowLog.clear();
        OktPermissionGranter_2.grantPermissionIndeed(activity, 4);
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertEquals(Collections.singletonList(DENIED), messagesToGame());
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void showApplicationSettingsFallsBackToTheApplicationList() {
        // Only the application list is made resolvable. With checkActivities(true), starting any
        // intent Robolectric can't resolve throws.
        Intent list = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "ManageApplications";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(list, settingsApp);
        shadowOf(activity.getApplication()).checkActivities(true);

        OktPermissionGranter_2.showApplicationSettings(activity, "com.example.game");

        assertEquals("android.settings.MANAGE_APPLICATIONS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        // Exactly one activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void belowApi23BothGrantMethodsGrantWithoutAsking() {
        // Kept so the finally block can restore it; SDK_INT is a static field and would otherwise
        // stay 22 for code that runs later.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            OktPermissionGranter_2.grantPermission(activity, activity.getPackageName(), 2, 1, "Close", "Why");
            OktPermissionGranter_2.grantPermissionIndeed(activity, 2);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // One GRANTED per call, with neither a dialog nor a system request.
        assertEquals(Arrays.asList(GRANTED, GRANTED), messagesToGame());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
