package com.jalvifen.scale.inappmessages;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

/**
 * Shows one HTML in-app message over the whole activity and takes it off the screen when it closes.
 */
public class InAppMessageHandler {

    private static InAppMessageHtmlView shownView;

    /**
     * Unity calls from its own thread, so the view is made and shown on the activity's UI thread.
     */
    public static void showInAppMessageHTML(final Activity activity, final String campaignId, final String instanceId,
                                            final String customAppAssetPath, final String assetPath, final int callbackId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final RemoveOnClose onClose = new RemoveOnClose();
                final InAppMessageHtmlView view = new InAppMessageHtmlView(activity, campaignId, instanceId,
                        customAppAssetPath, callbackId, onClose);
                // A rejected folder has already been reported and closed by the view.
                if (onClose.closed) return;
                onClose.view = view;
                shownView = view;
                activity.addContentView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                view.loadLocalFile(assetPath);
            }
        });
    }

    public static void closeInAppMessage() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shownView != null) {
                    shownView.closeIAM();
                }
            }
        });
    }

    private static final class RemoveOnClose implements InAppMessageHtmlView.OnCloseIAMCallback {
        private InAppMessageHtmlView view;
        private boolean closed;

        @Override
        public void onClose() {
            closed = true;
            if (view == null) return;
            final ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            if (shownView == view) {
                shownView = null;
            }
        }
    }
}
