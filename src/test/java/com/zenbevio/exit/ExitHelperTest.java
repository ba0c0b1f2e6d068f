/*
 * Checks that ExitHelper.exit finishes the activity and leaves a process exit waiting on the main
 * looper instead of running it at once.
 */
package com.zenbevio.exit;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExitHelperTest {

    @Test
    public void finishesActivityAndQueuesProcessExit() {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ExitHelper.exit(activity);
        assertTrue(activity.isFinishing());
        // Running the queued exit would end the test JVM, so it is only seen queued.
        StringBuilder queued = new StringBuilder();
        Looper.getMainLooper().dump(queued::append, "");
        // The dump lists each pending message; the exit's Runnable is the first anonymous class
        // declared in ExitHelper, whose binary name ends in $1.
        assertTrue(queued.toString().contains("callback=" + ExitHelper.class.getName() + "$1"));
    }
}
