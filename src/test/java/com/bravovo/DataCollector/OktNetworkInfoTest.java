/*
 * Exercises the network part of the report on its own. AccumulateInfo adds keys to the JSONObject
 * passed in, and the tests read those keys back. Before each call, telephony and connectivity
 * state is set through Robolectric shadows on the activity's system services.
 */
package com.bravovo.DataCollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class OktNetworkInfoTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void carrierNetworkTypeIsNamedByGeneration() {
        ShadowTelephonyManager telephony = shadowOf(activity.getSystemService(TelephonyManager.class));
        // Parallel arrays: each network type pairs with the label at the same index. NR, the 5G
        // type, is expected to map to "Unknown".
        int[] types = {TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_NR};
        String[] names = {"2G", "3G", "4G", "Unknown"};
        for (int i = 0; i < types.length; i++) {
            telephony.setNetworkType(types[i]);
            // A fresh object each round, so a key left over from the previous type can't satisfy
            // the check.
            JSONObject json = new JSONObject();
            new OktNetworkInfo().AccumulateInfo(json);
            assertEquals(names[i], json.optString("CarrierNetworkType"));
        }
    }

    @Test
    public void noActiveNetworkLeavesOutTheNetworkKeys() {
        // No active network at all.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        JSONObject json = new JSONObject();

        new OktNetworkInfo().AccumulateInfo(json);

        assertFalse(json.has("NetworkTypeName"));
        assertFalse(json.has("NetworkIsConnectedWifi"));
        assertFalse(json.has("NetworkIsConnectedMobile"));
        // Carrier keys come from TelephonyManager, so they are still expected when there is no
        // network.
        assertTrue(json.has("CarrierNetworkType"));
    }
}
