/*
 * Forwards in-app message show and close requests to InAppMessageHandler, supplying Unity's
 * current activity as the context when showing.
 */
package com.jalvifen.scale.inappmessages;

import com.unity3d.player.UnityPlayer;

public class ScaleSDK_InAppMessages { 
	
	public static void _showInAppMessageAt(final String campaignId, final String instanceId, final String customAppAssetPath, final String assetPath, final int callbackId) {
		// The activity is read at each call, not cached.
		InAppMessageHandler.showInAppMessageHTML(UnityPlayer.currentActivity, campaignId, instanceId, customAppAssetPath, assetPath, callbackId);
	}

	public static void _closeInAppMessage() {
		InAppMessageHandler.closeInAppMessage();
	}
}
