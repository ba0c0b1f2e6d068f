package com.zenbevio.exit;

import android.content.Context;

public class ExitHelper {

    /**
     * Does nothing for any context; no process exit or activity finish happens here.
     */
    public static void exit(Context activity) {
    }

}
