/*
 * Checks the two notification entry points against an activity built fresh for each test and
 * Robolectric's NotificationManager. Whether notifications count as enabled follows the manager's
 * setting. A presented notification is expected to carry the title, big text, default channel,
 * auto-cancel flag and an immutable tap intent back to the launcher activity, with payload fields
 * as extras.
 */
package com.jalvifen.scale.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    private Activity activity;
    private NotificationManager manager;

    @Before
    public void startUnity() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        manager = activity.getSystemService(NotificationManager.class);
    }

    @Test
    public void notificationsEnabledAsAndroidSays() {
        // The manager starts with notifications enabled; turning them off must flip the result.
        assertTrue(ScaleSDK_PushNotifications._areNotificationsEnabled());
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(ScaleSDK_PushNotifications._areNotificationsEnabled());
    }

    @Test
    public void presentsNotificationThatOpensLauncherWithPayload() {
        ScaleSDK_PushNotifications._presentNotification("Offer", "Double coins", "{\"screen\":\"shop\",\"level\":3,\"vip\":true}");
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Offer", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The message is checked as big text, the text shown when the notification is expanded.
        assertEquals("Double coins", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("jalvifen_scale_default_notification_channel", notification.getChannelId());
        assertEquals("General", manager.getNotificationChannel(notification.getChannelId()).getName().toString());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Android 12 and up refuses a pending intent whose mutability is not given.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        Bundle extras = tap.getExtras();
        // Of the payload, only "screen", its one string field, becomes an extra; the number and
        // boolean fields are dropped, and "from" and "google.message_id" are always added.
        assertEquals(Set.of("screen", "from", "google.message_id"), extras.keySet());
        assertEquals("shop", extras.getString("screen"));
        assertEquals("nsp_campaign", extras.getString("from"));
    }

    @Test
    public void invalidPayloadGivesOnlyTheFixedExtras() {
        // A payload that isn't JSON still posts the notification, with only the two fixed extras.
        ScaleSDK_PushNotifications._presentNotification("t", "m", "not json");
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Set.of("from", "google.message_id"), tap.getExtras().keySet());
    }
}
