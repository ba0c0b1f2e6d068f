/*
 * Drives each of the plug-in's Unity-facing entry points in turn and prints what comes back: it
 * shows an in-app message from a folder given by system properties and requests its page and the
 * files that page links through the view's own WebViewClient. It then plays the page's callbacks,
 * closes from the game, waits out a presentation timeout, posts a notification and calls the exit
 * helper. Results sent to Unity land in the log under the tag "Unity", and printUnityMessages
 * prints only the entries added since its last call. Where a step posts work to the main looper,
 * the looper is idled so that the work runs before the state is printed.
 */
package com.jalvifen.scale;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.jalvifen.scale.inappmessages.InAppMessageHtmlView;
import com.jalvifen.scale.inappmessages.ScaleSDK_InAppMessages;
import com.jalvifen.scale.pushnotifications.ScaleSDK_PushNotifications;
import com.unity3d.player.UnityPlayerActivity;
import com.zenbevio.exit.ExitHelper;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: plays Unity's part in every job under Robolectric and prints every message
 * Unity receives. The page's script does not run here, so its calls are made on the ScaleSDK object.
 * Run with: mvn -q test -Dtest=UnityExample [-Dfolder=... -Dpage=... and the other -D values below]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * Captures each href or src value that holds no quote, colon or hash, so scheme-qualified URLs
     * and in-page anchors are skipped; src="img/a.png" yields img/a.png, while a value starting
     * "https:" fails on the colon and "#top" fails on the hash.
     */
    private static final Pattern LINK = Pattern.compile("(?:href|src)=\"([^\":#]+)\"");
    /**
     * Index of the next "Unity" log entry to print; it only grows, so each call prints just the
     * entries that arrived since the previous call.
     */
    private int unityMessagesPrinted;

    @Test
    public void run() throws Exception {
        // setup() runs onCreate, which makes this activity UnityPlayer.currentActivity, so the
        // static entry points below, which take no activity, show the message over this one.
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Resolved against the working directory, so a relative -Dfolder works from wherever mvn
        // is run.
        String folder = new File(value("folder", "example/message")).getAbsolutePath();
        String page = value("page", "index.html");
        String campaignId = value("campaignId", "campaign-1");
        String instanceId = value("instanceId", "instance-1");
        // A non-numeric -DcallbackId makes parseInt throw NumberFormatException, and the run stops
        // there.
        int callbackId = Integer.parseInt(value("callbackId", "7"));

        System.out.println("== show " + page + " from " + folder);
        ScaleSDK_InAppMessages._showInAppMessageAt(campaignId, instanceId, folder, page, callbackId);
        InAppMessageHtmlView view = shownMessage(activity);
        // The URL the view was told to load; InAppMessagesTest expects the asset host followed by
        // the page name.
        String url = shadowOf(view).getLastLoadedUrl();
        System.out.println("loaded " + url);
        // The page bytes are decoded with the platform charset; a page that isn't served gives an
        // empty array, so no links are found and none are requested.
        Matcher links = LINK.matcher(new String(printServed(view, url)));
        while (links.find()) {
            // Each link is resolved against the page URL, so img/a.png on a page ending in
            // /index.html becomes the same directory plus img/a.png, just as the WebView would
            // request it.
            printServed(view, URI.create(url).resolve(links.group(1)).toString());
        }
        printUnityMessages();

        System.out.println("== the page calls onPresented(), then onAction(...)");
        // The object registered under the name ScaleSDK is the view itself, which the cast relies
        // on.
        InAppMessageHtmlView scaleSdk = (InAppMessageHtmlView) shadowOf(view).getJavascriptInterface("ScaleSDK");
        scaleSdk.onPresented();
        printUnityMessages();
        System.out.println("message shown: " + (shownMessage(activity) != null));
        // The four values arrive as strings, just as the page sends them; InAppMessagesTest
        // expects "true" for auto to come out as a JSON boolean.
        scaleSdk.onAction(value("actionId", "buy"), value("actionType", "button"), value("auto", "false"),
                value("actionPayload", "{\"sku\":\"coins2x\"}"));
        // The action removes the message through the main looper, so the looper is idled before
        // printing; "message shown" then prints false.
        shadowOf(getMainLooper()).idle();
        printUnityMessages();
        System.out.println("message shown: " + (shownMessage(activity) != null));

        System.out.println("== show a second message, then _closeInAppMessage()");
        // callbackId + 1 keeps this message's results apart from those of the first.
        ScaleSDK_InAppMessages._showInAppMessageAt(campaignId, instanceId, folder, page, callbackId + 1);
        System.out.println("message shown: " + (shownMessage(activity) != null));
        ScaleSDK_InAppMessages._closeInAppMessage();
        shadowOf(getMainLooper()).idle();
        printUnityMessages();
        System.out.println("message shown: " + (shownMessage(activity) != null));

        System.out.println("== show a third message whose page never reports, wait 3 s");
        // This message never calls onPresented, so once the looper's clock reaches three seconds
        // it reports a failure to Unity and takes itself off the screen.
        ScaleSDK_InAppMessages._showInAppMessageAt(campaignId, instanceId, folder, page, callbackId + 2);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        printUnityMessages();
        System.out.println("message shown: " + (shownMessage(activity) != null));

        System.out.println("== _areNotificationsEnabled() = " + ScaleSDK_PushNotifications._areNotificationsEnabled());

        System.out.println("== _presentNotification(...)");
        ScaleSDK_PushNotifications._presentNotification(value("title", "Weekend offer"),
                value("message", "Double coins until Sunday"), value("payload", "{\"screen\":\"shop\",\"level\":3}"));
        // The newest notification in the manager's list is the one just posted.
        List<Notification> posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        Notification notification = posted.get(posted.size() - 1);
        System.out.println("title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + ", text: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + ", channel: " + notification.getChannelId()
                + ", auto-cancel: " + ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0));
        // The intent a tap would send, as saved in the pending intent; its extras are the
        // payload's string fields plus the fixed keys that PushNotificationsTest checks.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        System.out.println("tap opens " + tap.getComponent().getClassName());
        for (String key : tap.getExtras().keySet()) {
            System.out.println("  extra " + key + " = " + tap.getExtras().get(key));
        }

        System.out.println("== ExitHelper.exit(activity)");
        // The looper is not idled after this call, so the queued process exit never runs and the
        // JVM keeps going.
        ExitHelper.exit(activity);
        System.out.println("activity finishing: " + activity.isFinishing()
                + "; process exit queued on the main thread (left unrun here)");
    }

    /** The in-app message view covering the activity, or null when none is shown. */
    public static InAppMessageHtmlView shownMessage(Activity activity) {
        // Messages are added with addContentView, so they appear as children of the content frame.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof InAppMessageHtmlView) return (InAppMessageHtmlView) child;
        }
        return null;
    }

    /** Requests the URL through the view's own WebViewClient, as the WebView does. */
    public static WebResourceResponse request(InAppMessageHtmlView view, String url) {
        // The view's client hands each request to its asset loader, so this returns whatever the
        // folder handler serves, including the empty response given for a refused path.
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, get(url, true));
    }

    /**
     * mainFrame decides whether IamWebViewClient.onReceivedError reports a failure for this
     * request.
     */
    public static WebResourceRequest get(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static byte[] printServed(InAppMessageHtmlView view, String url) throws Exception {
        WebResourceResponse response = request(view, url);
        // Data is null when the handler refused the path or could not open the file.
        if (response.getData() == null) {
            System.out.println("not served " + url + ": empty response");
            return new byte[0];
        }
        // The whole stream is read into memory; the MIME type printed is the one guessMimeType
        // chose from the file name.
        byte[] body = response.getData().readAllBytes();
        System.out.println("served " + url + ": " + response.getMimeType() + ", " + body.length + " bytes");
        return body;
    }

    private void printUnityMessages() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        for (; unityMessagesPrinted < logs.size(); unityMessagesPrinted++) {
            System.out.println("Unity got " + logs.get(unityMessagesPrinted).msg);
        }
    }

    /**
     * A -D value on the mvn command line overrides each fallback.
     */
    private static String value(String name, String fallback) {
        return System.getProperty(name, fallback);
    }
}
