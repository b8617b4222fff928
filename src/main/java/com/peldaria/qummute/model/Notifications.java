package com.peldaria.qummute.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;

/**
 * Class to receive messages for Firebase
 */
public class Notifications extends FirebaseMessagingService {
    //#########################################
    //#    OVERRIDDEN METHODS FOR SERVICE
    //#########################################

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Let listeners know a new token has arrived
        EventBus.getDefault().post(new NewTokenReceivedMessage());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if(remoteMessage != null) {
            // If there is a data section then check if we need to set the app notification badge #
            if(remoteMessage.getData().size() > 0 && remoteMessage.getData().containsKey("badge")) {
                String stringBadge = remoteMessage.getData().get("badge");

                try {
                    int badgeCount = Integer.parseInt(stringBadge);

                    updateAppBadgeMessagesCount(getApplicationContext(), badgeCount);

                } catch (Exception ex) {
                    // Failed to convert so do nothing
                }
            }

            remoteMessage.getNotification();

            // We received a message so let the rest of the app know
            notificationReceived();
        }
    }

    public void notificationReceived() {
        // Pass the message on so other places in the app that needs to know about the notification can find out
        EventBus.getDefault().post(new NotificationReceivedMessage());
    }

    public void updateAppBadgeMessagesCount(Context referenceContext, int messagesCount) {
        // If we were not given a messages count to update the app badge display with then we are going to default to getting the unread message
        // count from our in-memory Messages singleton
        if(messagesCount <= -1){
            messagesCount = Messages.get().getUnreadMessages();
        }

        ShortcutBadger.applyCount(referenceContext, messagesCount);
    }

    public void registerDeviceForUser(Context referenceContext, String notificationsDeviceToken)
    {
        // Only run the code below if the user is logged into the app & we have a valid registration token
        if(User.get(referenceContext).isLoggedIn() == true && notificationsDeviceToken != null && notificationsDeviceToken.length() > 0){
            // Starting up our WebService object
            WebService webService = new WebService(referenceContext.getApplicationContext());

            webService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String data) {
                    EventBus.getDefault().post(new RegisteredDeviceForUserMessage());
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    EventBus.getDefault().post(new FailedToRegisterDeviceForUserMessage());
                }
            });

            // Built up our request parameters with the type & token
            Map<String, String> requestParameters = new HashMap<>();
            requestParameters.put("client", String.valueOf(3));
            requestParameters.put("token", notificationsDeviceToken);
            requestParameters.put("app_name", "com.peldaria.traffix");

            webService.callQummuteWebservice("/member/registerdevice", "GET", requestParameters, null, false, null);
        }
    }

    // EventBus messages
    public static class NewTokenReceivedMessage {
    }

    public static class NotificationReceivedMessage {
    }

    public static class RegisteredDeviceForUserMessage {
    }

    public static class FailedToRegisterDeviceForUserMessage {
    }

    public static Intent fixNotificationsIntent(Context referenceContext) {
        Intent intent = new Intent();

        intent.setAction(Settings.ACTION_APPLICATION_SETTINGS);

        Uri uri = Uri.fromParts("package", referenceContext.getPackageName(), null);
        intent.setData(uri);

        // Verify it resolves, otherwise fall back to the app details settings
        if (intent.resolveActivity(referenceContext.getPackageManager()) == null) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

            if (intent.resolveActivity(referenceContext.getPackageManager()) == null) {
                intent = null;
            }
        }

        return intent;
    }
}
