/*
 * Checks the in-app message flow against a message shown before each test from a temporary folder
 * holding index.html and a file with an unknown extension, with secret.txt one level up, outside
 * that folder. Tests call the view's WebViewClient, WebChromeClient and JavaScript interface
 * directly, and read what Unity received from the "Unity" log, parsing each entry back into the
 * JSON that ScaleSDK sent. Work posted to the main looper runs only when a test idles it, which is
 * how timing such as the three-second present timeout is checked.
 */
package com.jalvifen.scale.inappmessages;

import static android.os.Looper.getMainLooper;
import static com.jalvifen.scale.UnityExample.get;
import static com.jalvifen.scale.UnityExample.request;
import static com.jalvifen.scale.UnityExample.shownMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InAppMessagesTest {

    /**
     * The origin the view loads its page under; every request in these tests is built against it.
     */
    private static final String HOST = "https://appassets.androidplatform.net/";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Activity activity;
    private InAppMessageHtmlView view;

    @Before
    public void showMessage() throws Exception {
        File folder = temp.newFolder("iam");
        Files.writeString(new File(folder, "index.html").toPath(), "<p>hi</p>");
        Files.writeString(new File(folder, "data.unknownext").toPath(), "x");
        // secret.txt lies in the parent of the iam folder, so "../secret.txt" requested from the
        // page points at a real file.
        Files.writeString(temp.newFile("secret.txt").toPath(), "secret");
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Each payload assertion below expects callbackId 5 back.
        ScaleSDK_InAppMessages._showInAppMessageAt("camp", "inst", folder.getPath(), "index.html", 5);
        view = shownMessage(activity);
    }

    @Test
    public void showsMessageOverActivityAndServesItsFolder() throws Exception {
        assertEquals(HOST + "index.html", shadowOf(view).getLastLoadedUrl());
        WebResourceResponse page = request(view, HOST + "index.html");
        assertEquals("text/html", page.getMimeType());
        assertEquals("<p>hi</p>", new String(page.getData().readAllBytes()));
    }

    @Test
    public void servesNothingOutsideTheFolderAndTextPlainForUnknownNames() {
        // The path climbs out of the mounted folder, so the response carries no data even though
        // the file exists.
        assertNull(request(view, HOST + "../secret.txt").getData());
        // An extension that guessMimeType doesn't know falls back to text/plain.
        assertEquals("text/plain", request(view, HOST + "data.unknownext").getMimeType());
    }

    @Test
    public void presentedIsReportedAndMessageStaysPastTheTimeout() throws Exception {
        page().onPresented();
        // Four seconds runs past the three-second timeout; once onPresented has been called, the
        // message stays up and exactly one result is sent.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        List<JSONObject> got = unityMessages("OnInAppMessagePresentResultNative");
        assertEquals(1, got.size());
        assertFalse(got.get(0).has("error"));
        // The payload echoes the ids given at show time, with callbackId as a number.
        assertEquals("{\"campaignId\":\"camp\",\"instanceId\":\"inst\",\"callbackId\":5}",
                got.get(0).getJSONObject("payload").toString());
        assertSame(view, shownMessage(activity));
    }

    @Test
    public void noReportWithinThreeSecondsFailsAndRemovesMessage() throws Exception {
        // 2900 ms is just short of the timeout, so nothing has been sent yet; the next 100 ms
        // reaches exactly 3000 ms and the failure is sent.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(unityMessages("OnInAppMessagePresentResultNative").isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("IAM failed to present in time.",
                unityMessages("OnInAppMessagePresentResultNative").get(0).getString("error"));
        assertNull(shownMessage(activity));
    }

    @Test
    public void consoleErrorsAreAppendedToThePageFailureReason() throws Exception {
        // The warning goes in first to show that only ERROR-level console lines reach the failure
        // reason.
        shadowOf(view).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("warn", "index.html", 2, ConsoleMessage.MessageLevel.WARNING));
        shadowOf(view).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("boom", "index.html", 3, ConsoleMessage.MessageLevel.ERROR));
        // Page script calls in on the WebView's JavaBridge thread, not the main thread.
        Thread javaBridge = new Thread(() -> page().onPresentFailed("bad page"));
        javaBridge.start();
        javaBridge.join();
        // The view is closed on the main thread, not on the page's.
        assertSame(view, shownMessage(activity));
        shadowOf(getMainLooper()).idle();
        assertEquals("bad page boom, source: index.html(3).",
                unityMessages("OnInAppMessagePresentResultNative").get(0).getString("error"));
        // Closing on failure also destroys the WebView, not just removes it.
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertNull(shownMessage(activity));
    }

    @Test
    public void onlyAFailedPageLoadIsReported() throws Exception {
        // Only the description is used; it becomes the error text that Unity receives.
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_FAILED"; }
        };
        // A failed sub-resource (mainFrame false) leaves the message up; only the main-frame
        // failure reports and closes it.
        shadowOf(view).getWebViewClient().onReceivedError(view, get(HOST + "a.png", false), error);
        assertSame(view, shownMessage(activity));
        shadowOf(view).getWebViewClient().onReceivedError(view, get(HOST + "index.html", true), error);
        assertEquals("net::ERR_FAILED", unityMessages("OnInAppMessagePresentResultNative").get(0).getString("error"));
        assertNull(shownMessage(activity));
    }

    @Test
    public void actionIsSentAsJsonStringAndMessageRemoved() throws Exception {
        page().onAction("buy", "button", "true", "{\"sku\":\"a\"}");
        shadowOf(getMainLooper()).idle();
        JSONObject payload = unityMessages("OnInAppMessageClosedActionNative").get(0).getJSONObject("payload");
        assertEquals(5, payload.getInt("callbackId"));
        // The action is a JSON string inside the payload rather than a nested object: the string
        // "true" becomes a boolean, and the page's payload stays a string, hence the escaped
        // quotes.
        assertEquals("{\"id\":\"buy\",\"type\":\"button\",\"auto\":true,\"payload\":\"{\\\"sku\\\":\\\"a\\\"}\"}",
                payload.getString("action"));
        assertNull(shownMessage(activity));
    }

    @Test
    public void closeFromGameRemovesMessageAndThenDoesNothing() {
        // Closing from the game also stops the present timeout, so nothing reaches Unity even four
        // seconds later.
        ScaleSDK_InAppMessages._closeInAppMessage();
        shadowOf(getMainLooper()).idle();
        assertNull(shownMessage(activity));
        // With no message shown, a second close does nothing.
        ScaleSDK_InAppMessages._closeInAppMessage();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
    }

    private InAppMessageHtmlView page() {
        return (InAppMessageHtmlView) shadowOf(view).getJavascriptInterface("ScaleSDK");
    }

    /**
     * Entries have the form "ScaleSDK.method json". Neither name contains a space, so the first
     * space ends the prefix, and the trailing space in the match keeps one method name from
     * matching a longer name that begins with it.
     */
    private static List<JSONObject> unityMessages(String method) throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith("ScaleSDK." + method + " ")) {
                messages.add(new JSONObject(item.msg.substring(item.msg.indexOf(' ') + 1)));
            }
        }
        return messages;
    }
}
