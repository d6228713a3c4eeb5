package com.bravovo.DataCollector;

import android.content.pm.ApplicationInfo;

import org.json.JSONArray;

public class AppReport {

    /**
     * Returns a JSON array of the package names of the applications installed on the device.
     */
    public String GetInstalledApps() {
        JSONArray json = new JSONArray();
        for (ApplicationInfo pAppInfo : OktDataCollector.GetActivity().getPackageManager().getInstalledApplications(0)) {
            json.put(pAppInfo.packageName);
        }
        return json.toString();
    }
}
