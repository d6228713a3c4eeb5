/*
 * Adds connectivity and carrier details to a caller's JSONObject. AccumulateInfo runs the network
 * part and then the telephony part; each part skips its keys when its system service or active
 * network is missing and swallows its own JSON errors, so one failing part does not stop the
 * other. The mobile network type integer is reduced to a generation label before it is stored.
 */
package com.bravovo.DataCollector;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class OktNetworkInfo {

    public void AccumulateInfo(final JSONObject json) {
        AccumulateNetInfo(json);
        AccumulateTelephony(json);
    }

    /**
     * The Wifi and mobile flags are true only when the active network is connected and of that
     * type; with no active network none of the three keys is written.
     */
    private void AccumulateNetInfo(final JSONObject json) {
        ConnectivityManager pCM = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (pCM != null) {
            NetworkInfo NetInfo = pCM.getActiveNetworkInfo();
            if (NetInfo != null) {
                try {
                    json.accumulate("NetworkTypeName", NetInfo.getTypeName());
                    json.accumulate("NetworkIsConnectedWifi", NetInfo != null && NetInfo.isConnected() && NetInfo.getType() == ConnectivityManager.TYPE_WIFI);
                    json.accumulate("NetworkIsConnectedMobile", NetInfo != null && NetInfo.isConnected() && NetInfo.getType() == ConnectivityManager.TYPE_MOBILE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void AccumulateTelephony(final JSONObject json) {
        // Values come from the current Unity activity's telephony service; country, operator code
        // and operator name are stored as returned, followed by the generation label.
        TelephonyManager pTMan = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if (pTMan != null) {
            try {
                json.accumulate("CarrierNetworkCountryIso", pTMan.getNetworkCountryIso());
                json.accumulate("CarrierNetworkOperator", pTMan.getNetworkOperator());
                json.accumulate("CarrierNetworkOperatorName", pTMan.getNetworkOperatorName());

                // Only the label is stored, not the raw type integer, so different technologies of
                // the same generation look identical in the JSON.
                json.accumulate("CarrierNetworkType", NetworkTypeToNamedType(pTMan.getNetworkType()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps a TelephonyManager network type to "2G", "3G" or "4G"; for example NETWORK_TYPE_LTE
     * gives "4G" and HSPAP gives "3G", while any type not listed, such as NETWORK_TYPE_UNKNOWN,
     * stays "Unknown".
     */
    private String NetworkTypeToNamedType(final int iNetworkType) {
        String sNetworkTypeName = "Unknown";

        switch(iNetworkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT: sNetworkTypeName = "2G";     break;
            case TelephonyManager.NETWORK_TYPE_CDMA:  sNetworkTypeName = "2G";     break;
            case TelephonyManager.NETWORK_TYPE_EDGE:  sNetworkTypeName = "2G";     break;
            case TelephonyManager.NETWORK_TYPE_EHRPD: sNetworkTypeName = "3G";     break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:sNetworkTypeName = "3G";     break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:sNetworkTypeName = "3G";     break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:sNetworkTypeName = "3G";     break;
            case TelephonyManager.NETWORK_TYPE_GPRS:  sNetworkTypeName = "2G";     break;
            case TelephonyManager.NETWORK_TYPE_HSDPA: sNetworkTypeName = "3G";     break;
            case TelephonyManager.NETWORK_TYPE_HSPA:  sNetworkTypeName = "3G";     break;
            case TelephonyManager.NETWORK_TYPE_HSPAP: sNetworkTypeName = "3G";     break;
            case TelephonyManager.NETWORK_TYPE_HSUPA: sNetworkTypeName = "3G";     break;
            case TelephonyManager.NETWORK_TYPE_IDEN:  sNetworkTypeName = "2G";     break;
            case TelephonyManager.NETWORK_TYPE_LTE:   sNetworkTypeName = "4G";     break;
            case TelephonyManager.NETWORK_TYPE_UMTS:  sNetworkTypeName = "3G";     break;
        }

        return sNetworkTypeName;
    }
}
