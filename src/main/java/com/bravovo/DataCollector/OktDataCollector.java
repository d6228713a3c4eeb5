/*
 * Bridges Unity calls to Android data collection and sends results back with
 * UnityPlayer.UnitySendMessage. The static Request methods post their work to the UI thread, where
 * a lazily created shared instance either delivers installed-app data or starts DeviceInfo's
 * background collection. Target object and method names either travel with each call or are stored
 * by SetConfigs for the shorter SendMessage overloads.
 */
package com.bravovo.DataCollector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class OktDataCollector {

    /**
     * Shared instance, created on the first GetInstance call; both requests reach it from
     * UI-thread runnables.
     */
    static OktDataCollector m_pOktDataCollector;
    AppReport m_pAppReport;

    static OktDataCollector GetInstance() {
        if (m_pOktDataCollector == null) {
            m_pOktDataCollector = new OktDataCollector();
        }

        return m_pOktDataCollector;
    }

    AppReport GetAppReport() {
        if (m_pAppReport == null) {
            m_pAppReport = new AppReport();
        }
        return m_pAppReport;
    }

    /**
     * Default Unity target for the shorter SendMessage overloads; null until RequestDeviceInfo has
     * stored it through SetConfigs.
     */
    String m_sUnityConnectorName;
    String m_sUnityConnectorMethodName;

    public static Activity GetActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Uses both stored names, so it reaches a Unity object only after SetConfigs has run.
     */
    public void SendMessage(String sMessage) {
        UnityPlayer.UnitySendMessage(m_sUnityConnectorName, m_sUnityConnectorMethodName, sMessage);
    }

    public void SendMessage(String sConnectorMethodName, String sMessage) {
        Log("SendMessage[" + m_sUnityConnectorName + "]." + "[" + sConnectorMethodName + "]: " + sMessage);
        UnityPlayer.UnitySendMessage(m_sUnityConnectorName, sConnectorMethodName, sMessage);
    }

    public void SendMessage(String sUnityConnectorName, String sConnectorMethodName, String sMessage) {
        Log("SendMessage[" + sUnityConnectorName + "]." + "[" + sConnectorMethodName + "]: " + sMessage);
        UnityPlayer.UnitySendMessage(sUnityConnectorName, sConnectorMethodName, sMessage);
    }

    private void SetConfigs(String sUnityConnectorName, String sUnityConnectorMethodName) {
        m_sUnityConnectorName = sUnityConnectorName;
        m_sUnityConnectorMethodName = sUnityConnectorMethodName;
    }

    @SuppressLint("NewApi")
    public static void RequestInstalledApps(final String sUnityConnectorName, final String sUnityConnectorMethodName) {
        Log("GetInstalledApps(" + sUnityConnectorName + ", " + sUnityConnectorMethodName + ")");
        GetActivity().runOnUiThread(new Runnable() {
            public void run() {
                Log("On ui thread, sending isntalled apps");

                // The app report string is built on the UI thread and sent with the caller's
                // names, leaving the stored configuration untouched.
                GetInstance().SendMessage(sUnityConnectorName, sUnityConnectorMethodName, GetInstance().GetAppReport().GetInstalledApps());
            }
        });
    }

    public static void RequestDeviceInfo(final String sUnityConnectorName, final String sUnityConnectorMethodName) {
        Log("RequestDeviceInfo(" + sUnityConnectorName + ", " + sUnityConnectorMethodName + ")");
        GetActivity().runOnUiThread(new Runnable() {
            public void run() {
                Log("On ui thread, sending RequestDeviceInfo");
                // Stores the names first so later SendMessage calls with fewer arguments reach the
                // same Unity target.
                GetInstance().SetConfigs(sUnityConnectorName, sUnityConnectorMethodName);
                DeviceInfo.RequestDeviceInfo(GetInstance(), sUnityConnectorName, sUnityConnectorMethodName);
            }
        });
    }

    /*
        Android specific
     */
    public static Boolean IsDebug() {

        // True when the running app is marked debuggable; Log reads this on every call, including
        // calls from the background task.
        return ((UnityPlayer.currentActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    public static void Log(String sLog) //only logs when debugging
    {
        if (IsDebug()) {
            Log.d("OktDataCollector", sLog);
        }
    }


}
