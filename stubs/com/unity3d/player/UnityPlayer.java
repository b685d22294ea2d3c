package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player, which hosts the plug-in. It holds the current Activity and logs
 * every message sent to a Unity object under the tag "Unity".
 */
public class UnityPlayer {
  public static Activity currentActivity;

  public static void UnitySendMessage(String objectName, String methodName, String message) {
    Log.i("Unity", objectName + " " + methodName + " " + message);
  }
}
