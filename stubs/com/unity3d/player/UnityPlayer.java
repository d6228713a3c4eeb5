// Stand-in for Unity's engine class, which the game brings; not shipped in the plug-in's jar.
// It holds the game's activity and writes each message to the game as a log line under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
