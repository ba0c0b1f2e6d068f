package com.jalvifen.scale.inappmessages;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

/**
 * Serves the message's requests through the asset loader and reports a failed page load.
 */
public class IamWebViewClient extends WebViewClient {

    public interface OnErrorCallback {
        void onError(String error);
    }

    private final WebViewAssetLoader assetLoader;
    private final OnErrorCallback onErrorCallback;

    public IamWebViewClient(WebViewAssetLoader assetLoader, OnErrorCallback onErrorCallback) {
        this.assetLoader = assetLoader;
        this.onErrorCallback = onErrorCallback;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return assetLoader.shouldInterceptRequest(request.getUrl());
    }

    /**
     * Only the page itself failing counts; a failed image or script leaves the message to report.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            onErrorCallback.onError(String.valueOf(error.getDescription()));
        }
    }
}
