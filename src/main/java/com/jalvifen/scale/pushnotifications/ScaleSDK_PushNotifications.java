package com.jalvifen.scale.pushnotifications;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.jalvifen.scale.ScaleSDK;
import com.unity3d.player.UnityPlayer;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods are used to be called from Scale SDK
 */
public class ScaleSDK_PushNotifications { 

	public static final String DEFAULT_SCALE_CHANNEL_ID = "jalvifen_scale_default_notification_channel";
	public static final String METADATA_DEFAULT_ICON = "com.google.firebase.messaging.default_notification_icon";
	public static final String DEFAULT_SCALE_CHANNEL_NAME = "General";

	/**
	 * Seeded from uptime so codes are likely to differ from the previous process run; each
	 * notification takes the next value.
	 */
	private static final AtomicInteger requestCodeProvider = new AtomicInteger((int) SystemClock.elapsedRealtime());

	/**
	 * @return whether notifications are enabled for this app
	 */
	public static boolean _areNotificationsEnabled() {
		return NotificationManagerCompat.from(UnityPlayer.currentActivity).areNotificationsEnabled();
	}

    /**
     * Present local notification to user
     */
	public static void _presentNotification(String title, String message, String payload) {
		final Activity context = UnityPlayer.currentActivity;
		// Is null below API 26 or when the app targets below 26; the builder accepts a null
		// channel there.
		String channelId = getOrCreateChannel(context);
        // We need to generate something unique
		int requestCode = requestCodeProvider.incrementAndGet();
		// Can be null when the app has no launcher activity; the notification is then shown
		// without a tap action.
		PendingIntent pendingIntent = createContentIntent(UnityPlayer.currentActivity, requestCode, payload);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(UnityPlayer.currentActivity, channelId)
			.setSmallIcon(getApplicationIcon(context))
			.setContentTitle(title)
			.setContentText(message)
			.setAutoCancel(true)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
			.setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(pendingIntent);

        showNotification(requestCode, builder.build());
	}

	/**
	 * Failures such as missing permission are logged and swallowed so the Unity caller is not
	 * thrown into.
	 */
	public static void showNotification(final int notificationId, final Notification notification) {
		// Show notification
		try {
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(UnityPlayer.currentActivity);
			notificationManager.notify(notificationId, notification);
		} catch (Exception e) {
			ScaleSDK.logNativeError("Notification failed to show", e);
			e.printStackTrace();
		}
	}

	private static PendingIntent createContentIntent(final Context context, final int requestCode, final String payload) {
		final Intent launchIntent = createTargetIntent(context);
		if (launchIntent == null) {
			ScaleSDK.logNativeError("Unable to get a proper launch intent for notifications. " +
					"Did you miss to set a launcher activity in AndroidManifest.xml?", null);
			return null;
		}
        // App might be in Background
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		launchIntent.putExtras(buildExtrasBundle(payload, requestCode));
		// FLAG_ONE_SHOT lets the intent fire only once; Android 12 and up also needs its mutability set.
		return PendingIntent.getActivity(context, requestCode, launchIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
	}

    /**
     * Only string values from the JSON payload become extras; numbers, booleans and nested objects
     * are dropped, and invalid JSON gives just the fixed extras.
     */
    private static Bundle buildExtrasBundle(final String payload, final int requestCode) {
        Bundle bundle = new Bundle();
        try {
            JSONObject json = new JSONObject(payload);
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();

                if (json.get(key) instanceof String){
                    bundle.putString(key,(String) json.get(key));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Apply specific params
        bundle.putString("from", "nsp_campaign");
        bundle.putString("google.message_id", String.valueOf(requestCode));

        return bundle;
    }

	private static Intent createTargetIntent(final Context context) {
		final PackageManager packageManager = context.getPackageManager();
		final String packageName = context.getPackageName();
		return packageManager.getLaunchIntentForPackage(packageName);
	}

	/**
	 * Loads icon at it is configured in app's AndroidManifest.xml
	 *
	 * @param context Context
	 * @return Resource id of icon
	 */
	private static int getApplicationIcon(final Context context) {
		// An empty name skips the named-resource lookup and starts at the metadata icon.
		return getApplicationIcon(context, "");
	}

	/**
	 * Loads icon at it is configured in app's AndroidManifest.xml
	 *
	 * @param context Context
	 * @return Resource id of icon
	 */
	private static int getApplicationIcon(final Context context, final String iconResourceName) {
		final PackageManager packageManager = context.getPackageManager();
		final String packageName = context.getPackageName();
		Resources resources = context.getResources();

		// priority is given icon name -> meta data -> app icon -> default icon
		// if any of this fails to produce a valid icon, try the next one

		if (!TextUtils.isEmpty(iconResourceName)) {
			final int drawableResourceId =
					context.getResources().getIdentifier(iconResourceName, "drawable", packageName);
			if (drawableResourceId != 0 && isValidIcon(resources, drawableResourceId)) {
				return drawableResourceId;
			}

			final int mipmapResourceId = resources.getIdentifier(iconResourceName, "mipmap", packageName);
			if (mipmapResourceId != 0 && isValidIcon(resources, mipmapResourceId)) {
				return mipmapResourceId;
			}
		}

		try {
			final ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

			if (info != null && info.metaData != null) {
				final int resource = info.metaData.getInt(METADATA_DEFAULT_ICON, 0);
				if (resource != 0 && isValidIcon(resources, resource)) {
					return resource;
				}
			}
		} catch (PackageManager.NameNotFoundException cannotHappen) {
			cannotHappen.printStackTrace();
		}

		try {
			final int resource = packageManager.getApplicationInfo(packageName, 0).icon;
			if (resource != 0 && isValidIcon(resources, resource)) {
				return resource;
			}
		} catch (PackageManager.NameNotFoundException cannotHappen) {
			cannotHappen.printStackTrace();
		}

		// last resort

		return android.R.drawable.sym_def_app_icon;
	}

	/**
	 * Checks if the given resource is an AdaptiveIconDrawable and returns false in this case. If this
	 * code runs on any Android version other than O, it always returns true. This is because this
	 * situation may only occur on Android O.
	 *
	 * @param resources  app's resources object
	 * @param resourceId resource id of resource to be inspected
	 * @return Whether the provided resource id is to be considered valid for use as an Icon or not
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private static boolean isValidIcon(final Resources resources, final int resourceId) {
		// Only on API 26 exactly is an adaptive icon rejected; every other version accepts any id.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			return true;
		}
		try {
			Drawable drawable = resources.getDrawable(resourceId, null);
			return !(drawable instanceof AdaptiveIconDrawable);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Get the notification channel id for the default Scale notification channel, creating it if
	 * necessary. If the device is running a version of the OS which does not support Notification
	 * Channels, or the app targets a version below O, returns null. Otherwise registers the
	 * default channel and returns its id.
	 *
	 * @return the channel id or null if it cannot be created
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private static String getOrCreateChannel(final Context context) {
		// Notification channels exist only from API 26.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return null;
		}

		// If the app is compiled against an Android version less than O, user cannot create channels for their applications
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			if (info.targetSdkVersion < Build.VERSION_CODES.O) {
				return null;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}

		NotificationManager manager = context.getSystemService(NotificationManager.class);

		NotificationChannel defaultChannel = new NotificationChannel(DEFAULT_SCALE_CHANNEL_ID,
				DEFAULT_SCALE_CHANNEL_NAME,
				NotificationManager.IMPORTANCE_DEFAULT);
		// Creating a channel with an existing id does not make a duplicate, so this is called on
		// every notification.
		manager.createNotificationChannel(defaultChannel);

		return DEFAULT_SCALE_CHANNEL_ID;
	}

}
