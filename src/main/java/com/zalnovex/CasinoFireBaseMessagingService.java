/*
 * Receives device tokens and data messages from Firebase Cloud Messaging and turns matching data
 * payloads into system notifications. onNewToken registers the token with the OtherLevels SDK,
 * stores it in default shared preferences, subscribes to the fixed topics, then sends a local
 * registration-complete broadcast. onMessageReceived copies a payload's string map into a Bundle
 * only when it carries the "p" key. handleMessage parses that Bundle into an OLPush, and its url,
 * external and alwaysDisplay fields choose which tap intent NotificationBuilderHelper receives.
 */
package com.zalnovex;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalvatro.utils.user.log.VLog;
import com.otherlevels.android.sdk.OtherLevels;

import java.io.IOException;
import java.util.Map;

public class CasinoFireBaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = CasinoFireBaseMessagingService.class.getSimpleName();
    /**
     * Exclusive minimum length for the p value: parsePushContent keeps it only when longer than 5
     * characters, so "abcdef" (6) is stored and "abcde" (5) is dropped.
     */
    private static final Integer pHashLength = 5;
    /**
     * Action string that NotificationBuilderHelper.getUpdateIntent puts on its reload intent.
     */
    public static final String IMMEDIATELY_RELOAD_URL = "com.mohegansuncasino.pro.IMMEDIATELY_RELOAD_URL";

    /**
     * Topics subscribed to on every new token; adding an entry here subscribes to it as well.
     */
    private static final String[] TOPICS = {"global"};

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // called after the token has been registered with OtherLevels
        OtherLevels.getInstance().registerDeviceWithToken(token, result -> {
            // The callback result is only logged; a failed registration does not change the
            // preferences written below.
            if (result) {

                Log.d("Other levels", "Token received");

            }
        });


        try {

            // The sent flag is written before subscribing; if anything below throws, the catch
            // resets it to false while the token string already stored stays.
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
            sharedPreferences.edit().putString(QuickstartPreferences.REGISTRATION_TOKEN, token).apply();

            // subscribeToTopic returns a task that is not awaited here, so a failing subscription
            // does not reach the catch block.
            subscribeTopics(token);

        } catch (Exception e) {
            e.printStackTrace();
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }

        // Notify that registration has completed.
        Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
        // The broadcast is sent whether or not saving and subscribing succeeded, so receivers must
        // read SENT_TOKEN_TO_SERVER to learn the outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if (remoteMessage == null)
            return;

        VLog.d(getClass(), "onMessageReceived  from : " + remoteMessage.toString());

        if (remoteMessage.getData().containsKey("af-uinstall-tracking")) {
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Notification Body: " + remoteMessage.getNotification().getBody());
        }
        // Check if message contains a data payload.
        if (remoteMessage.getData().containsKey(OLPush.KEY_PHASH) &&
                remoteMessage.getData().size() > 0) {
            // Only payloads containing the p key are handled; other data messages and
            // notification-only messages produce no notification from this service.
            Log.e(TAG, "Data Payload: " + remoteMessage.getData().toString());
            try {
                Map<String, String> params = remoteMessage.getData();

                Bundle bundle = new Bundle();

                // Each value is copied as a string, so handleMessage and the intents it builds can
                // carry the raw payload as extras.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    bundle.putString(entry.getKey(), entry.getValue());
                }

                handleMessage(bundle);
            } catch (Exception e) {
                // Any exception during parsing or building is only logged, so the message produces
                // no notification.
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Subscribes to every topic in TOPICS.
     *
     * @param token The new token.
     */
    private void subscribeTopics(String token) throws IOException {
        FirebaseMessaging pubSub = FirebaseMessaging.getInstance();
        for (String topic : TOPICS) {
            pubSub.subscribeToTopic(topic);
        }
    }

    /**
     * Chooses the tap behaviour from the parsed fields: no url gives a plain notification;
     * external true opens the url in a viewer app; otherwise alwaysDisplay true gives a
     * force-reload intent and anything else a click-to-reload intent. For example, url set with
     * external "yes" takes the browser branch.
     */
    private void handleMessage(Bundle data) {
        OLPush pushData = parsePushContent(data);
        NotificationBuilderHelper notificationBuilderHelper = NotificationBuilderHelper.getInstance();



        // TextUtils.isEmpty treats both a missing and an empty url as absent, and the null intent
        // passed here makes the helper fall back to opening MainActivity.
        if (TextUtils.isEmpty(pushData.getUrl())) {
            VLog.d(getClass(), "Show notification as message" + pushData.toString());
            notificationBuilderHelper.buildNotification(this, data, pushData, null);

        } else { //                  if URL is present
            // getExternal stays null when the key was absent, hence the null check before
            // unboxing.
            if (pushData.getExternal() != null && pushData.getExternal()) {

                Intent i = notificationBuilderHelper.getIntent(pushData);
                if (data != null) {
                    // The whole original payload is attached as extras next to the extras the
                    // helper already set.
                    i.putExtras(data);
                }
                // Request code 0 with FLAG_ONE_SHOT: the pending intent can be sent only once.
                PendingIntent contentIntent = PendingIntent.getActivity(this,
                        0,
                        i,
                        PendingIntent.FLAG_ONE_SHOT);

                notificationBuilderHelper.buildNotification(this, data, pushData, contentIntent);
                VLog.d(getClass(), "Show notification in browser : " + pushData.toString());


            } else {
                if (pushData.getAlwaysDisplay() != null && pushData.getAlwaysDisplay()) {

                    Intent i = notificationBuilderHelper.getForceReloadIntent(this, pushData);

                    if (data != null) {
                        i.putExtras(data);
                    }
                    // A request code taken from the current time, truncated to int by the cast,
                    // keeps this pending intent distinct from earlier ones; FLAG_UPDATE_CURRENT
                    // replaces the extras of any match.
                    PendingIntent contentIntent = PendingIntent.getActivity(this,
                            (int) System.currentTimeMillis(),
                            i,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    VLog.d(getClass(), "Show notification to reload app with url " + pushData.toString());
                    notificationBuilderHelper.buildNotification(this, data, pushData, contentIntent);

                } else {

                    Intent i = notificationBuilderHelper.getClickToREloadIntent(this, pushData);
                    if (data != null) {
                        i.putExtras(data);
                    }
                    // FLAG_UPDATE_CURRENT refreshes the extras of a matching earlier pending
                    // intent with this push, and FLAG_ONE_SHOT limits it to one send.
                    PendingIntent contentIntent = PendingIntent.getActivity(this,
                            0,
                            i,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                    VLog.d(getClass(), "Show notification as message. After click we will load url " + pushData.toString());
                    notificationBuilderHelper.buildNotification(this, data, pushData, contentIntent);

                }
            }
        }
    }

    /**
     * Builds an OLPush by matching each Bundle key case-insensitively against the OLPush key
     * names; keys with empty values set nothing, and if two keys differ only in case, the one
     * iterated last wins.
     */
    private OLPush parsePushContent(Bundle data) {
        OLPush pushData = new OLPush();
        for (String key : data.keySet()) {
            //collect errors inside - to catch all data if some data has wrong format
            try {

                // The p value is stored only when longer than pHashLength.
                if (key.compareToIgnoreCase(OLPush.KEY_PHASH) == 0) {
                    if (!TextUtils.isEmpty(data.getString(key))) {
                        String pHash = data.getString(key);
                        if (!TextUtils.isEmpty(pHash) && pHash.length() > pHashLength) {
                            pushData.setPHash(pHash);
                            VLog.d(getClass(), "p : " + pushData.getPHash());
                        } else {
                            VLog.d(getClass(), "Error p not valid or empty");
                        }
                    }
                }

                if (key.compareToIgnoreCase(OLPush.KEY_PAYLOAD) == 0) {
                    if (!TextUtils.isEmpty(data.getString(key))) {
                        pushData.setPayload(data.getString(key));
                        VLog.d(getClass(), "payload : " + pushData.getPayload());
                        // continue skips the remaining key checks once a field is set; a key with
                        // an empty value falls through to the unidentified-attribute log.
                        continue;
                    }
                }
                if (key.compareToIgnoreCase(OLPush.KEY_URL) == 0) {
                    if (!TextUtils.isEmpty(data.getString(key))) {
                        pushData.setUrl(data.getString(key));
                        VLog.d(getClass(), "url : " + pushData.getUrl());
                        continue;
                    }
                }
                if (key.compareToIgnoreCase(OLPush.KEY_ALWAYSDISPLAY) == 0) {
                    if (!TextUtils.isEmpty(data.getString(key))) {
                        // setAlwaysDisplay turns the text into a Boolean, so "yes" and "TRUE"
                        // become true and any other text false.
                        pushData.setAlwaysDisplay(data.getString(key));
                        VLog.d(getClass(), "alwaysDisplay : " + pushData.getAlwaysDisplay());
                        continue;
                    }
                }
                if (key.compareToIgnoreCase(OLPush.KEY_EXTERNAL) == 0) {
                    if (!TextUtils.isEmpty(data.getString(key))) {
                        pushData.setExternal(data.getString(key));
                        VLog.d(getClass(), "external : " + pushData.getExternal());
                        continue;
                    }
                }
                if (key.compareToIgnoreCase(OLPush.KEY_TITLE) == 0) {
                    if (!TextUtils.isEmpty(data.getString(key))) {
                        pushData.setTitle(data.getString(key));
                        VLog.d(getClass(), "push_title : " + pushData.getTitle());
                        continue;
                    }
                }
                VLog.d(getClass(), "Unidentified attribute in push : " + key);
            } catch (Exception e) {
                // A failure on one key is logged and the loop moves on, so one bad value does not
                // lose the other fields.
                VLog.d(getClass(), "Error while parsing push result with KEY : " + key);
            }
        }
        return pushData;
    }
}
