/*
 * Stand-in for Unity's UnityPlayer, the host engine, which is not rebuilt here. It holds the
 * activity Unity would set and keeps every message sent to the game, so that the example and the
 * tests can show what the game would receive. Not packaged in the library jar.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    public static Activity currentActivity;

    /**
     * "GameObject.Method(message)" for each message, in the order sent.
     */
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String received = gameObject + "." + method + "(" + message + ")";
        Log.i("Unity", "UnitySendMessage " + received);
        messages.add(received);
    }
}
