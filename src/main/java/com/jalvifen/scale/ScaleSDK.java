package com.jalvifen.scale;

import android.util.Log;

import androidx.annotation.Nullable;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge to Unity: every result goes to one GameObject as a JSON message, and native failures go to
 * Android's error log.
 */
public class ScaleSDK {

    private static final String TAG = "ScaleSDK";
    static final String UNITY_GAME_OBJECT = "ScaleSDK";

    private static final ScaleSDK instance = new ScaleSDK();

    public static ScaleSDK getInstance() {
        return instance;
    }

    public static void logNativeError(String message, @Nullable Throwable error) {
        Log.e(TAG, message, error);
    }

    /**
     * Sends {"payload": payload} to the Unity method, with "error" beside it when an error is given.
     */
    public void unitySendMessageWithPayload(String method, @Nullable String error, JSONObject payload) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("payload", payload);
        if (error != null) {
            message.put("error", error);
        }
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, method, message.toString());
    }
}
