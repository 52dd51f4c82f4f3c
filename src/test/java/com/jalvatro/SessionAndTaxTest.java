/*
 * Robolectric tests of what the app does during a real-money game. They cover the session-duration
 * popup, tax and IP-change events polled from the site, the reconnect dialog after the background,
 * and the reality check. setUp logs in as bob and enters the game the same way GeoCheckTest does,
 * so each test starts in game with time counted from there. host.siteStatus sets what the casino
 * stub reports, and two simulated minutes let the polling service read it.
 */
package com.jalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.jalvatro.services.TaxEventsSchedulerService;
import com.jalvatro.widgets.PopUpDialog;
import com.jalvatro.widgets.ReconnectDialog;
import com.jalvatro.widgets.TaxFragment;
import com.jalvatro.widgets.TaxIpActionFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import stubs.host.Host;

/** In a real-money game: session duration, tax events, IP switching and the reality check. */
@RunWith(RobolectricTestRunner.class)
public class SessionAndTaxTest {
    private Host host;
    private final String game = Host.SITE + "play/real/slots-1/";

    @Before
    public void setUp() throws Exception {
        host = Host.withServers();
        host.launchLoggedIn("bob");
        host.click(game);
        assertTrue(host.idleUntil(() -> game.equals(host.loadedUrl()), 500));
        host.finishPage();
        host.passTime(Duration.ofSeconds(1)); // the geocheck's message to the page
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private String text(int id) {
        // Reads from the first open dialog, so it assumes that dialog is the one under test.
        return ((TextView) host.fragment(host.dialogs().get(0)).getView().findViewById(id)).getText().toString();
    }

    @Test
    public void sessionDurationPopupAfterThirtyMinutesAndItsButtonSchedulesTheNext() {
        // 31 minutes passes the 30-minute mark; the message gives hours and zero-padded minutes.
        host.passTime(Duration.ofMinutes(31));
        PopUpDialog popUp = host.fragment(PopUpDialog.getTagValue());
        assertNotNull(popUp);
        assertEquals("You have been playing for 0 h 30 min.", text(R.id.pop_up_message));
        popUp.getView().findViewById(R.id.pop_up_button).performClick();
        host.idle();
        assertFalse(host.dialogs().contains(PopUpDialog.getTagValue()));
        // Another 31 minutes after the button bring the next popup at the hour mark.
        host.passTime(Duration.ofMinutes(31));
        assertEquals("You have been playing for 1 h 00 min.", text(R.id.pop_up_message));
    }

    @Test
    public void thePopupCountsTheDeviceTimePassedSinceTheLastFetch() {
        long start = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(40);
        // the site said 20 minutes into the session when it was asked, 15 minutes ago on the device
        MainActivity.mClientTime = start + TimeUnit.MINUTES.toMillis(20);
        MainActivity.mLocalTime = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(15);
        // Worked numbers: the site's 20 minutes plus the 15 device minutes since the fetch give
        // 35, not the 40 from start to now. The popup therefore counts from the fetched session
        // time.
        host.activity().showPopUp(null, start, host.session);
        host.idle();
        assertEquals("You have been playing for 0 h 35 min.", text(R.id.pop_up_message));
    }

    @Test
    public void backFromTheBackgroundInAGameShowsReconnectUntilTheSessionIsFetched() {
        // Pausing and stopping sends the activity to the background. A latency of 1000 on the
        // casino stub keeps the session fetch on restart pending.
        host.controller.pause().stop();
        host.casino.latency = 1000;
        host.controller.restart();
        host.idle();
        // Reconnect is already showing before the delayed fetch returns.
        assertTrue(host.dialogs().contains(ReconnectDialog.getTagValue()));
        host.controller.resume();
        // Two seconds let the delayed fetch answer, which closes the dialog.
        host.passTime(Duration.ofSeconds(2));
        assertFalse(host.dialogs().contains(ReconnectDialog.getTagValue()));
    }

    @Test
    public void lockedTaxStatusShowsTheTaxDialogWhoseButtonLoadsTheTaxUrl() throws Exception {
        // The stub reports a locked tax status, and two minutes let the tax service poll it.
        host.siteStatus("taxLocked=true");
        host.passTime(Duration.ofMinutes(2));
        TaxFragment tax = host.fragment(TaxFragment.FRAGMENT_TAG);
        assertNotNull(tax);
        assertEquals("Please confirm your tax information.", text(R.id.tax_event_message));
        tax.getView().findViewById(R.id.tax_event_button).performClick();
        host.idle();
        assertEquals(Host.SITE + "account/tax/", host.loadedUrl());
    }

    @Test
    public void taxEventToNotifyShowsTheDialogWhoseButtonReportsIt() throws Exception {
        host.siteStatus("notify=true");
        host.passTime(Duration.ofMinutes(2));
        TaxFragment tax = host.fragment(TaxFragment.FRAGMENT_TAG);
        assertNotNull(tax);
        tax.getView().findViewById(R.id.tax_event_button).performClick();
        // The button reports the event for the current session to the casino stub, and the dialog
        // closes once the report is answered.
        assertTrue(host.idleUntil(() -> host.casino.taxReports().contains(host.session), 100));
        host.settle();
        assertFalse(host.dialogs().contains(TaxFragment.FRAGMENT_TAG));
    }

    @Test
    public void theTaxReportAnsweredAfterTheAppWentToTheBackgroundClosesTheDialog() throws Exception {
        host.siteStatus("notify=true");
        host.passTime(Duration.ofMinutes(2));
        TaxFragment tax = host.fragment(TaxFragment.FRAGMENT_TAG);
        host.casino.latency = 300;
        tax.getView().findViewById(R.id.tax_event_button).performClick();
        // The app goes to the background after the click but before the answer, yet isAdded shows
        // the fragment was still removed.
        host.controller.pause().stop();
        assertTrue(host.idleUntil(() -> host.casino.taxReports().contains(host.session), 100));
        host.settle();
        assertFalse(tax.isAdded());
    }

    @Test
    public void aTaxEventCheckWithoutDataShowsNothing() throws Exception {
        // the site no longer knows the session the service asks about
        TaxEventsSchedulerService.startTaxService(host.activity(), "expired", CookieManager.getInstance().getCookie(Host.SITE));
        // Two minutes give the service, started with the current site cookie, time to poll once.
        host.passTime(Duration.ofMinutes(2));
        assertFalse(host.dialogs().contains(TaxFragment.FRAGMENT_TAG));
    }

    @Test
    public void ipChangeWithActionOneLogsOutAndShowsTheIpDialog() throws Exception {
        // ipAction=1 both shows the IP dialog and loads the logout page, which ends the real-game
        // state.
        host.siteStatus("ipChanged=true&ipAction=1");
        host.passTime(Duration.ofMinutes(2));
        assertNotNull(host.fragment(TaxIpActionFragment.FRAGMENT_TAG));
        assertEquals("Your IP address has changed.", text(R.id.tax_ip_action_message));
        assertEquals(Host.SITE + "logout/", host.loadedUrl());
        assertFalse(GeoCheckScheduler.getInstance().isInRealGame());
    }

    @Test
    public void ipChangeWithActionThreeRunsAReGeoCheck() throws Exception {
        // Counting requests first picks out the one that the IP change triggers.
        int before = host.vendor.engineRequests().size();
        host.siteStatus("ipChanged=true&ipAction=3");
        host.passTime(Duration.ofMinutes(2));
        assertTrue(host.idleUntil(() -> host.vendor.engineRequests().size() > before, 300));
        assertTrue(host.vendor.engineRequests().get(before).contains("<reason>RealPlayReGeo</reason>"));
    }

    @Test
    public void dueRealityCheckShowsSessionDurationAndWager() throws Exception {
        host.siteStatus("realityCheckDue=true");
        host.passTime(Duration.ofMinutes(2));
        assertNotNull(host.fragment(TaxIpActionFragment.FRAGMENT_TAG));
        // Two minutes after setUp's game start, with nothing wagered, the check reads 0 h 2 min
        // and 0.00.
        assertTrue(text(R.id.tax_ip_action_message), text(R.id.tax_ip_action_message).startsWith("Session duration: 0 h 2 min\nWager amount: 0.00"));
    }
}
