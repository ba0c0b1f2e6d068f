package com.jalvifen.scale.inappmessages;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Helpers for serving files from a directory.
 */
public class SDKAssetHelper {
    /**
     * Guesses from the file name extension only, never from the file contents.
     */
    public static String guessMimeType(@NonNull final String resourceFileName) {
        // Falls back to plain text when the type cannot be guessed from the name
        final String mimeFromFileManager = URLConnection.guessContentTypeFromName(resourceFileName);
        return mimeFromFileManager == null ? "text/plain" : mimeFromFileManager;
    }

    /**
     * Returns the canonical path of the given directory with a trailing slash.
     *
     * @param directory the directory to return the canonical path for.
     * @return the canonical path.
     * @throws IOException if an I/O error occurs.
     */
    public static String getCanonicalDirPath(@NonNull final File directory) throws IOException {
        final String canonicalPath = directory.getCanonicalPath();
        // The trailing slash keeps a sibling folder such as "/data/app2" from passing a prefix
        // check against "/data/app".
        return canonicalPath.endsWith("/") ? canonicalPath : canonicalPath + "/";
    }


    /**
     * Resolves and returns a canonical {@code File} for a relative path.
     * Returns {@code null} if the relative path escapes the given directory (commonly
     * referred to as a directory traversal).
     * <p>
     * Directory traversals are commonly performed using "/../" within the path string; such paths
     * are rejected unless they stay within the directory or one of its subdirectories.
     *
     * @param directory    the directory to resolve the relative path under.
     * @param relativePath the relative path of the file to open.
     * @return the canonical file if the canonical path of the given relative path is a child of
     * {@code directory} or {@code null} otherwise.
     * @throws IOException if an I/O error occurs.
     */
    @Nullable
    public static File getCanonicalFileIfChild(@NonNull final File directory,
                                               @NonNull final String relativePath) throws IOException {
        final String canonicalDir = getCanonicalDirPath(directory);
        final File file = new File(directory, relativePath);
        final String canonicalPath = file.getCanonicalPath();
        // Comparing canonical forms resolves ".." and symbolic links before the prefix check, so
        // "../x" under the folder yields null.
        if (canonicalPath.startsWith(canonicalDir)) {
            return new File(canonicalPath);
        } else {
            return null;
        }

    }


}
