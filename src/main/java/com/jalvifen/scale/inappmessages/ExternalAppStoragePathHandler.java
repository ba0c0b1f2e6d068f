package com.jalvifen.scale.inappmessages;

import android.webkit.WebResourceResponse;

import androidx.annotation.NonNull;
import androidx.webkit.WebViewAssetLoader;

import com.jalvifen.scale.ScaleSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Serves the files of one app data folder to the asset loader; nothing outside the folder is served.
 */
public class ExternalAppStoragePathHandler implements WebViewAssetLoader.PathHandler {

    private final File directory;

    public ExternalAppStoragePathHandler(@NonNull final File directory) {
        try {
            this.directory = new File(SDKAssetHelper.getCanonicalDirPath(directory));
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve the canonical path for the given directory: " + directory.getPath(), e);
        }
    }

    /**
     * A path out of the folder, or a file that can't be read, gets an empty response, so that no
     * other handler serves it.
     */
    @Override
    @NonNull
    public WebResourceResponse handle(@NonNull final String path) {
        try {
            final File file = SDKAssetHelper.getCanonicalFileIfChild(directory, path);
            if (file != null) {
                return new WebResourceResponse(SDKAssetHelper.guessMimeType(path), null, new FileInputStream(file));
            }
            ScaleSDK.logNativeError("The requested file: " + path + " is outside the mounted directory: " + directory, null);
        } catch (IOException e) {
            ScaleSDK.logNativeError("Error opening the requested path: " + path, e);
        }
        return new WebResourceResponse(null, null, null);
    }
}
