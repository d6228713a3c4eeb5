/*
 * Gathers device identifiers and settings into one JSON object and hands its string form to a
 * Unity object through OktDataCollector. RequestDeviceInfo starts a background task that reads
 * secure settings, lets OktNetworkInfo add connectivity and carrier fields, then calls
 * AccumulateAdId, all writing into the same JSONObject before the result is sent. The activity is
 * read from UnityPlayer.currentActivity each time it is needed, so Unity must have set it when
 * this runs.
 */
package com.bravovo.DataCollector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    /**
     * Returns the activity Unity is running; every settings and context lookup in this class goes
     * through it.
     */
    public static Activity GetActivity()
    {
        return UnityPlayer.currentActivity;
    }

    @SuppressLint("InlinedApi")
    public static void RequestDeviceInfo(final OktDataCollector pCollector, final String sUnityConnectorName, final String sUnityConnectorMethodName)
    {
        OktDataCollector.Log("GetExtraVars...");
        // The work runs in doInBackground because the advertising ID lookup blocks and must not
        // run on the main thread; the task itself is started from the UI-thread runnable in
        // OktDataCollector.
        AsyncTask<Void, Void, Void> pReqProtocolVars = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    JSONObject json = new JSONObject();
                    // Each key is added only once, so accumulate acts like put here, and a null
                    // setting value leaves its key out of the JSON.
                    json.accumulate("androidId", Settings.Secure.getString(GetActivity().getContentResolver(),Settings.Secure.ANDROID_ID));
                    json.accumulate("installNonMarketApps", Settings.Secure.getString(GetActivity().getContentResolver(),Settings.Secure.INSTALL_NON_MARKET_APPS));
                    // The development-settings constant exists from API 17 on, so older devices
                    // skip this key.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        json.accumulate("developerEnabled", Settings.Secure.getString(GetActivity().getContentResolver(),Settings.Global.DEVELOPMENT_SETTINGS_ENABLED));
                    }
                    (new OktNetworkInfo()).AccumulateInfo(json);

                    AccumulateAdId(json);

                    String sResults = json.toString();
                    OktDataCollector.Log("DeviceInfo: " + sResults);
                    // Sent from the background thread straight to the named Unity object and
                    // method; a JSONException before this point means nothing is sent at all.
                    pCollector.SendMessage(sUnityConnectorName, sUnityConnectorMethodName, sResults);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                return null;
            }
        };
        pReqProtocolVars.execute();
    }


    /**
     * Adds the advertising ID and the limit-tracking flag; each caught failure only logs, leaving
     * both keys absent while the caller still sends everything else.
     */
    public static void AccumulateAdId(final JSONObject json)
    {
        OktDataCollector.Log("AccumulateAdId...");

        try{
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(GetActivity().getApplicationContext());
            json.accumulate("advertisingId", adInfo.getId());
            json.accumulate("limitAdTrackingEnabled", adInfo.isLimitAdTrackingEnabled());
            OktDataCollector.Log("Accumulated...");

        } catch (IllegalStateException e) {
            e.printStackTrace();
            OktDataCollector.Log(">> " + e.getMessage());
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            OktDataCollector.Log(">> " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            OktDataCollector.Log(">> " + e.getMessage());
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
            OktDataCollector.Log(">> " + e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
            OktDataCollector.Log(">> " + e.getMessage());
        }
    }

}
