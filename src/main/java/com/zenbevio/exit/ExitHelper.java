package com.zenbevio.exit;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ExitHelper {

    /**
     * Finishes the activity when the context is one, then posts the process exit to the main
     * thread so that the process ends after that.
     */
    public static void exit(Context activity) {
        if (activity instanceof Activity) {
            ((Activity) activity).finish();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Terminates the whole JVM process with status zero, skipping normal Android lifecycle
                // callbacks.
                System.exit(0);
            }
        });
    }

}
