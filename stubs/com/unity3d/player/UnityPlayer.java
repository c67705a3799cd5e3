// Stand-in for Unity's engine class: only the member the plug-in calls. A real Unity build brings its own.
// It logs each message to the game as one line, "gameObject methodName message", under the tag UnityPlayer.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Unity calls the named GameObject's method; this only logs.
        Log.i("UnityPlayer", gameObject + " " + methodName + " " + message);
    }
}
