/*
 * Checks CasinoFireBaseMessagingService under Robolectric. push() feeds a data bundle to
 * onMessageReceived and reads back the notification posted with id 1. tap() takes out the intent
 * that the notification's content PendingIntent holds. A tap is simulated by delivering that
 * intent as a new intent through host.controller and idling, and then the page the host loaded is
 * compared. setUp starts a host with its servers and permissions granted, then creates the
 * service. The last test covers a new token, which must be registered, stored and broadcast.
 */
package com.zalnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.otherlevels.android.sdk.OtherLevels;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;

/** Push messages become notifications whose taps open the right page; new tokens are registered. */
@RunWith(RobolectricTestRunner.class)
public class CasinoFireBaseMessagingServiceTest {
    private Host host;
    private CasinoFireBaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        host = Host.withServers();
        host.launchGranted();
        service = Robolectric.buildService(CasinoFireBaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The data message as it arrives, and the notification it gives. */
    private Notification push(String... keyValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        // Every push carries the same p value, which the first test expects among the opened
        // pushes after its tap.
        data.putString("p", "hash-123456");
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Always id 1, so a second push replaces the first, and the notification read is the
        // newest one.
        Notification notification = shadowOf(nm).getNotification(1);
        assertNotNull(notification);
        return notification;
    }

    private Intent tap(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aSiteUrlPushOpensTheAppOnThatUrlTheNewerOfTwo() {
        push("payload", "Blackjack", "url", Host.SITE + "games/blackjack/");
        // push_title becomes the title and payload the text; only this second notification is
        // tapped.
        Notification n = push("payload", "Free spins today", "push_title", "Bonus", "url", Host.SITE + "promotions/");
        assertEquals("Bonus", shadowOf(n).getContentTitle().toString());
        assertEquals("Free spins today", shadowOf(n).getContentText().toString());
        host.controller.newIntent(tap(n));
        host.idle();
        // The tap must load the pushed URL and mark the push hash as opened.
        assertEquals(Host.SITE + "promotions/", host.loadedUrl());
        assertTrue(OtherLevels.getInstance().getOpenedPushes().contains("hash-123456"));
    }

    @Test
    public void aUrlOnAnotherHostIsNotLoadedNorAnEarlierPushedOne() {
        host.controller.newIntent(tap(push("payload", "Blackjack", "url", Host.SITE + "games/blackjack/")));
        host.idle();
        // A URL on another host: after the tap the start page with the nativeApp flag must be
        // shown, not this URL and not the earlier blackjack page.
        Notification n = push("payload", "Look", "url", "https://elsewhere.example/offer/");
        host.controller.newIntent(tap(n));
        host.idle();
        assertTrue(host.loadedUrl(), host.loadedUrl().startsWith(Host.SITE + "?nativeApp=true"));
    }

    @Test
    public void anExternalPushOpensTheBrowser() {
        // With external set to true, the tap intent is a plain ACTION_VIEW of the URL, so a
        // browser handles it rather than the app.
        Intent tap = tap(push("payload", "Read", "url", "https://news.example/a", "external", "true"));
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://news.example/a", tap.getDataString());
    }

    @Test
    public void anAlwaysDisplayPushBringsTheRunningAppForward() {
        Intent tap = tap(push("payload", "Now", "url", Host.SITE + "live/", "alwaysDisplay", "yes"));
        // alwaysDisplay yes sets FLAG_ACTIVITY_REORDER_TO_FRONT, which brings an existing activity
        // forward instead of starting a new one.
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void aPushWithoutUrlIsAPlainMessageThatOpensTheApp() {
        // With no url, the title falls back to Casino, and the tap targets
        // com.jalvatro.MainActivity.
        Notification n = push("payload", "Hello");
        assertEquals("Casino", shadowOf(n).getContentTitle().toString());
        assertEquals("com.jalvatro.MainActivity", tap(n).getComponent().getClassName());
    }

    @Test
    public void aNewTokenIsRegisteredStoredAndAnnounced() {
        // An array, so the anonymous receiver can set it.
        boolean[] announced = {false};
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced[0] = true;
            }
        }, new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
        // The token must reach the push SDK, and be stored in the default preferences as
        // REGISTRATION_TOKEN with SENT_TOKEN_TO_SERVER set to true.
        service.onNewToken("token-42");
        assertEquals("token-42", OtherLevels.getInstance().getToken());
        assertEquals("token-42", PreferenceManager.getDefaultSharedPreferences(service).getString(QuickstartPreferences.REGISTRATION_TOKEN, null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(service).getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
        // LocalBroadcastManager delivers through the main looper, so the host is idled before the
        // broadcast is checked.
        host.idle();
        assertTrue(announced[0]);
    }
}
