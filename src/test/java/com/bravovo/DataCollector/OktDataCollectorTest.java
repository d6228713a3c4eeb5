package com.bravovo.DataCollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OktDataCollectorTest {
    /**
     * Recreated before every test; setUp also stores it in UnityPlayer.currentActivity, which is
     * how the plug-in side is given an Android context here.
     */
    private Activity activity;
    /**
     * Holds queued AsyncTask work until runAll, so a test that never calls runAll sees none of the
     * background output.
     */
    private final PausedExecutorService backgroundTasks = new PausedExecutorService();

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so it behaves like the
        // running game's activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Has to happen before any request starts a task, so that the task waits in
        // backgroundTasks for runAll.
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks);
    }

    /** The messages that the game received, in order. */
    public static List<String> messagesToGame() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void requestDeviceInfoSendsTheDeviceReport() throws Exception {
        // Seeds values the report is expected to echo back: ANDROID_ID "device-1" as "androidId"
        // and INSTALL_NON_MARKET_APPS "0" as "installNonMarketApps".
        ContentResolver resolver = activity.getContentResolver();
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "device-1");
        Settings.Secure.putString(resolver, Settings.Secure.INSTALL_NON_MARKET_APPS, "0");
        // Android reads this moved key through Secure from Global; Robolectric keeps Secure's own copy.
        Settings.Secure.putString(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, "1");
        // An active, connected Wi-Fi network, so the report should mark Wi-Fi as connected and
        // mobile as not.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // the platform's label, which the shadow leaves unset
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        // Carrier values go in through the TelephonyManager shadow; the LTE type is expected to
        // come out as "4G".
        ShadowTelephonyManager telephony = shadowOf(activity.getSystemService(TelephonyManager.class));
        telephony.setNetworkCountryIso("fr");
        telephony.setNetworkOperator("20801");
        telephony.setNetworkOperatorName("Orange");
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);

        OktDataCollector.RequestDeviceInfo("Collector", "OnDeviceInfo");
        // The report is built in a background task, so nothing reaches the game until this runs
        // the queued work.
        backgroundTasks.runAll();

        List<String> messages = messagesToGame();
        // The report has to arrive as exactly one message.
        assertEquals(1, messages.size());
        String prefix = "Collector.OnDeviceInfo: ";
        assertTrue(messages.get(0).startsWith(prefix));
        // With "Collector.OnDeviceInfo: " removed, the remainder must parse as a JSON object; a
        // malformed payload throws JSONException and fails the test.
        JSONObject report = new JSONObject(messages.get(0).substring(prefix.length()));
        assertEquals("device-1", report.getString("androidId"));
        assertEquals("0", report.getString("installNonMarketApps"));
        assertEquals("1", report.getString("developerEnabled"));
        assertEquals("WIFI", report.getString("NetworkTypeName"));
        assertTrue(report.getBoolean("NetworkIsConnectedWifi"));
        assertFalse(report.getBoolean("NetworkIsConnectedMobile"));
        assertEquals("fr", report.getString("CarrierNetworkCountryIso"));
        assertEquals("20801", report.getString("CarrierNetworkOperator"));
        assertEquals("Orange", report.getString("CarrierNetworkOperatorName"));
        assertEquals("4G", report.getString("CarrierNetworkType"));
        UUID.fromString(report.getString("advertisingId"));
        assertFalse(report.getBoolean("limitAdTrackingEnabled"));
    }

    @Test
    public void sendMessageUsesTheNamesStoredByRequestDeviceInfo() {
        OktDataCollector.RequestDeviceInfo("Collector", "OnDeviceInfo");

        // runAll is never called here, so the queued device report never goes out and the log
        // holds only these two messages.
        OktDataCollector.GetInstance().SendMessage("first");
        // The one-argument form reuses both stored names. The two-argument form keeps the stored
        // object "Collector" and swaps the method to "OnOther".
        OktDataCollector.GetInstance().SendMessage("OnOther", "second");

        assertEquals(Arrays.asList("Collector.OnDeviceInfo: first", "Collector.OnOther: second"), messagesToGame());
    }

    @Test
    public void requestInstalledAppsSendsThePackageNames() throws Exception {
        // Adds a package with a known name, so the list has an entry besides the test app's own.
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        shadowOf(activity.getPackageManager()).installPackage(game);

        // There is no runAll, so this message has to be sent on the calling thread for the test to
        // see it.
        OktDataCollector.RequestInstalledApps("Collector", "OnApps");

        List<String> messages = messagesToGame();
        assertEquals(1, messages.size());
        String prefix = "Collector.OnApps: ";
        assertTrue(messages.get(0).startsWith(prefix));
        JSONArray apps = new JSONArray(messages.get(0).substring(prefix.length()));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < apps.length(); i++) {
            names.add(apps.getString(i));
        }
        assertTrue(names.contains("com.example.game"));
        // The test app is installed too, so its own package name must also be in the list.
        assertTrue(names.contains(activity.getPackageName()));
    }

    @Test
    public void logWritesOnlyWhenTheApplicationIsDebuggable() {
        ApplicationInfo info = activity.getApplicationInfo();
        // Clearing FLAG_DEBUGGABLE makes this a release build, so "hidden" must not be written.
        // Setting the flag again lets "shown" through.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        OktDataCollector.Log("hidden");
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        OktDataCollector.Log("shown");

        // Only the "OktDataCollector" tag is counted, so lines under other tags don't affect the
        // result.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OktDataCollector");
        assertEquals(1, logs.size());
        assertEquals("shown", logs.get(0).msg);
    }
}
