package com.jalvifen.scale.inappmessages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.webkit.WebViewAssetLoader;

import com.jalvifen.scale.ScaleSDK;

import java.io.File;

import org.json.JSONObject;

/**
 * Full-screen web view that shows one HTML in-app message and reports its present result and
 * chosen action back through ScaleSDK to Unity, tagged with campaignId, instanceId and callbackId.
 */
public class InAppMessageHtmlView extends WebView {

    private static final String SCALE_SDK_JAVASCRIPT_OBJECT = "ScaleSDK";
    private static final String HTTPS_SCHEMA = "https";
    static String CLOSED_ACTION_NATIVE = "OnInAppMessageClosedActionNative";
    static String PRESENT_RESULT_NATIVE = "OnInAppMessagePresentResultNative";

    private OnCloseIAMCallback onCloseIAMCallback;

    private int callbackId;
    private String campaignId;
    private String instanceId;

    private final Handler handler;
    private Runnable timeoutRunnable;
    private volatile boolean timeoutCanceled;
    private WebViewAssetLoader assetLoader;
    private final StringBuilder webViewConsoleErrors = new StringBuilder();

    public interface OnCloseIAMCallback {
        void onClose();
    }

    public InAppMessageHtmlView(Context context, String campaignId, String instanceId, String customAppAssetPath,
                                int callbackId, OnCloseIAMCallback closeIAMCallback) {
        super(context);
        this.handler = new Handler(Looper.getMainLooper());
        this.campaignId = campaignId;
        this.instanceId = instanceId;
        this.callbackId = callbackId;
        this.onCloseIAMCallback = closeIAMCallback;
        // Serve the message files from the given app data folder; the path handler
        // is responsible for rejecting paths outside of that folder
        try {
            // If the folder path is rejected, assetLoader stays null and the failure is reported
            // at once, so the view is closed and initWebView is skipped.
            assetLoader = new WebViewAssetLoader.Builder()
                    .addPathHandler("/", new ExternalAppStoragePathHandler(new File(customAppAssetPath)))
                    .build();
        } catch (IllegalArgumentException e) {
            ScaleSDK.logNativeError("Failed to resolve the canonical path for the given directory: " + customAppAssetPath, e);
            onPresentFailed("Failed to setup assetLoader.");
            return;
        }
        initWebView();
    }

    /**
     * Collects only ERROR-level console messages so a later present failure can carry them in its
     * reason text.
     */
    final private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                webViewConsoleErrors.append(" ")
                        .append(consoleMessage.message())
                        .append(", source: ")
                        .append(consoleMessage.sourceId())
                        .append("(")
                        .append(consoleMessage.lineNumber())
                        .append(")").append(".");
            }
            return super.onConsoleMessage(consoleMessage);
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        setBackgroundColor(Color.TRANSPARENT);
        // Exposes this object's @JavascriptInterface methods to page script as the ScaleSDK
        // object; onPresented, onPresentFailed and onAction are the entry points.
        addJavascriptInterface(this, SCALE_SDK_JAVASCRIPT_OBJECT);
        setWebChromeClient(webChromeClient);
        final WebSettings webSettings = getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(false);
        webSettings.setDatabaseEnabled(false);
        webSettings.setDomStorageEnabled(false);
        // To access media files like images from the assets directory on device storage
        // there is some settings that needed to be set
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        // Load errors reported by the client go through the same present-failure path as the
        // timeout.
        setWebViewClient(new IamWebViewClient(assetLoader, new IamWebViewClient.OnErrorCallback() {
            @Override
            public void onError(String error) {
                onPresentFailed(error);
            }
        }));
    }

    /**
     * The path is appended already encoded, so it must not be encoded again by the caller; a load
     * gives the page 3 seconds to call onPresented.
     */
    public void loadLocalFile(final String path) {
        // Build the asset loader end-point uri; requests to it are served from the folder set up above
        loadUrl(new Uri.Builder()
                .scheme(HTTPS_SCHEMA)
                .authority(WebViewAssetLoader.DEFAULT_DOMAIN)
                .appendEncodedPath(path)
                .build().toString());
        // JavaScript may set timeoutCanceled from another thread while this runs on the main
        // thread, so the flag is checked as well as removing the callback.
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (timeoutCanceled) return;
                onPresentFailed("IAM failed to present in time.");
            }
        };
        // 3 * 1000 ms = 3 seconds before an unreported present counts as a failure.
        handler.postDelayed(timeoutRunnable, 3 * 1000);
    }


    /**
     * Sends the chosen action to Unity and closes the message.
     */
    @JavascriptInterface
    public void onAction(String id, String type, String auto, String payload) {
        try {
            JSONObject action = new JSONObject();
            action.put("id", id);
            action.put("type", type);
            // Only the exact string "true" counts as true; a null auto throws and is logged, and
            // the view still closes.
            action.put("auto", auto.equals("true"));
            action.put("payload", payload);

            JSONObject data = new JSONObject();
            data.put("campaignId", campaignId);
            data.put("instanceId", instanceId);
            data.put("callbackId", callbackId);
            // The action goes in as a JSON string nested inside data, not as an object.
            data.put("action", action.toString());

            ScaleSDK.getInstance().unitySendMessageWithPayload(CLOSED_ACTION_NATIVE, null, data);
        } catch (Exception e) {
            ScaleSDK.logNativeError("Failed to send " + CLOSED_ACTION_NATIVE + " with payload to unity", e);
        } finally {
            // JavaScript interface calls do not arrive on the main thread, so closing is posted to
            // the main looper handler, and it runs whether or not sending succeeded.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    closeIAM();
                }
            });
        }
    }


    //
    // Interactions,  close
    //
    public void closeIAM() {
        // Cancels the timeout before destroying the view so the pending runnable cannot report a
        // failure for a view already closed.
        try {
            if (handler != null) {
                handler.removeCallbacks(timeoutRunnable);
            }
            timeoutCanceled = true;
            destroyWebView();
            if (this.onCloseIAMCallback != null) {
                this.onCloseIAMCallback.onClose();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * destroy() comes last; the view must not be used after this.
     */
    public void destroyWebView() {
        clearHistory();
        clearCache(true);
        onPause();
        removeAllViews();
        destroyDrawingCache();
        destroy();
    }

    /**
     * Called after web view load IAM successfully
     */
    @JavascriptInterface
    public void onPresented() {
        sendPresentResult(null);
    }

    /**
     * Called after web view load was unsuccessful.
     */
    @JavascriptInterface
    public void onPresentFailed(final String error) {
        // If possible, identify more specific error(s) - and add them to return error message
        sendPresentResult(this.webViewConsoleErrors.length() > 0 ? error + webViewConsoleErrors.toString() : error);
    }

    /***
     * Common logic for onPresented / onPresentFailed calls
     */
    private void sendPresentResult(@Nullable final String failReason) {
        // Any present result, success or failure, stops the timeout from reporting again.
        timeoutCanceled = true;
        try {
            JSONObject data = new JSONObject();
            data.put("campaignId", this.campaignId);
            data.put("instanceId", this.instanceId);
            data.put("callbackId", this.callbackId);
            ScaleSDK.getInstance().unitySendMessageWithPayload(PRESENT_RESULT_NATIVE, failReason, data);
        } catch (Exception e) {
            ScaleSDK.logNativeError("Failed to send " + PRESENT_RESULT_NATIVE + " to unity", e);
        } finally {
            // Only failures close the view here; on success the page stays until an action or
            // closeIAM.
            if (failReason != null) {
                // If we had error during present we need to dismiss the view; page script calls
                // come off the main thread, so closing is then posted to the main looper handler.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    closeIAM();
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeIAM();
                        }
                    });
                }
            }
        }
    }
}
