/*
 * Builds and posts the notification for a parsed push and supplies the intents its tap can fire. A
 * single lazily created instance is reached through getInstance; it holds no fields, so every call
 * works only from its arguments. buildNotification creates the high-importance channel on Android
 * O and later, then fills in icons, sound, payload text and title. It uses the caller's
 * PendingIntent or, when none is given, one that opens MainActivity with the push data. The intent
 * factories put the push url and p value into extras for the main activity, a browser view or a
 * reload broadcast.
 */
package com.zalnovex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.jalvatro.MainActivity;
import com.jalvatro.R;

public class NotificationBuilderHelper {

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final NotificationBuilderHelper instance = new NotificationBuilderHelper();
    }

    public static NotificationBuilderHelper getInstance() {
        return SingletonHolder.instance;
    }

    public void buildNotification(Context context,
                                  Bundle data,
                                  OLPush pushData,
                                  PendingIntent intent) {



        Context appContext = getAppContext(context);
        // Set sound
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);





        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        // Channels exist only from API 26; creating one again with an existing id does not add a
        // second, so it is done before every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("sg-casino-channel-id",
                    " sg-casino-channel-name", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The channel id set here must match the one created above, or the notification will not
        // show on API 26 and later.
        NotificationCompat.Builder notificationCompBuilder = new NotificationCompat.Builder(
                context.getApplicationContext())

                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_notifications)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setChannelId("sg-casino-channel-id");

        if (pushData != null) {
            notificationCompBuilder.setContentText(pushData.getPayload());
        }
        if (intent != null) {
            // A null intent means the caller chose the plain-message case; the fallback opens
            // MainActivity with the raw data.
            notificationCompBuilder.setContentIntent(intent);
        } else {
            notificationCompBuilder.setContentIntent(getDismissIntent(context, data));
        }



        // A missing push_title falls back to the application label.
        if (pushData.getTitle() != null)
            notificationCompBuilder.setContentTitle(pushData.getTitle());
        else
            notificationCompBuilder.setContentTitle(getAppName(context));



        // The notification id is always 1, so each new push replaces the previous notification
        // rather than stacking.
        notificationManager.notify(1, notificationCompBuilder.build());
    }

    private Context getAppContext(Context context) {
        return context.getApplicationContext();
    }

    /**
     * Reads the label through PackageManager; if the package lookup fails it uses the
     * notification_unknown_app_title string resource.
     */
    private String getAppName(Context context) {
        Context appContext = getAppContext(context);

        PackageManager pckManager = appContext.getPackageManager();
        ApplicationInfo applicationInformation;
        try {
            applicationInformation = pckManager.getApplicationInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInformation = null;
        }

        return (String) (applicationInformation != null ? pckManager.getApplicationLabel(applicationInformation) : appContext.getString(R.string.notification_unknown_app_title));
    }

    private PendingIntent getDismissIntent(Context context, Bundle data) {
        // Opens MainActivity with the push data when no other intent was given
        Context appContext = getAppContext(context);

        Intent dismissIntent = new Intent(context.getApplicationContext(), MainActivity.class);

        // NEW_TASK is required to start an activity from a non-activity context, and CLEAR_TASK
        // replaces the existing task with a fresh MainActivity.
        dismissIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (data != null) {
            dismissIntent.putExtras(data);
        }

        // FLAG_CANCEL_CURRENT discards any earlier matching pending intent, so the new extras are
        // the ones delivered.
        return PendingIntent.getActivity(appContext, 0, dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }



    public Intent getClickToREloadIntent(Context context, OLPush push) {
        return getBaseIntent(context, push);
    }

    /**
     * Shared by the click-to-reload and force-reload intents: MainActivity receives the url, a
     * push flag set to true and the p value as extras.
     */
    private Intent getBaseIntent(Context context, OLPush push) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("com.mohegansuncasino.proPUSH_URL", push.getUrl());
        intent.putExtra("com.mohegansuncasino.proPUSH_INTENT", true);
        intent.putExtra(OLPush.KEY_PHASH, push.getPHash());
        return intent;
    }

    /**
     * Builds an implicit intent with the reload action, carrying the url and p value for whatever
     * receiver listens for IMMEDIATELY_RELOAD_URL.
     */
    public Intent getUpdateIntent(OLPush push){
        Intent i = new Intent(CasinoFireBaseMessagingService.IMMEDIATELY_RELOAD_URL);
        i.putExtra("com.mohegansuncasino.proPUSH_URL", push.getUrl());
        i.putExtra(OLPush.KEY_PHASH, push.getPHash());
        return i;
    }
    // Intent for opening the url in a browser
    public Intent getIntent(OLPush push) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(OLPush.KEY_PHASH, push.getPHash());
        // Uri.parse does not validate the text, so the url is handed as-is to whichever app
        // handles ACTION_VIEW.
        intent.setData(Uri.parse(push.getUrl()));
        return intent;
    }

    public Intent getForceReloadIntent(Context context, OLPush push) {
        Intent intent = getBaseIntent(context, push);
        // These flags bring an already running MainActivity to the front rather than starting
        // another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        return intent;
    }
}
