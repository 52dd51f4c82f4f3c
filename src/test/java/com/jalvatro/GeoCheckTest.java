/*
 * Robolectric tests of the gate before real-money games. Clicking a play/real URL raises the
 * GeoCheckPopUpDialog and runs a check against the vendor stub. The result decides whether the
 * game loads, an error dialog shows or the WebView is redirected. Each test launches logged in as
 * carol. tearDown restores the static Host.latitude and Host.locating, which outlive the Host
 * instance.
 */
package com.jalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalvatro.widgets.ErrorDialog;
import com.jalvatro.widgets.GeoCheckPopUpDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.host.Host;

/** The real-money game gate and the geolocation checks behind it. */
@RunWith(RobolectricTestRunner.class)
public class GeoCheckTest {
    private Host host;
    /**
     * The play/real path is what triggers the geocheck in these tests.
     */
    private final String game = Host.SITE + "play/real/slots-1/";

    @Before
    public void setUp() throws Exception {
        host = Host.withServers();
        host.launchLoggedIn("carol");
    }

    @After
    public void tearDown() {
        host.stop();
        Host.latitude = 41.49;
        Host.locating = true;
    }

    /**
     * Loads the game through a passing check, finishes the page and lets a second pass, so the
     * geocheck's message reaches the page before the test goes on.
     */
    private void playGame() {
        host.click(game);
        assertTrue(host.idleUntil(() -> game.equals(host.loadedUrl()), 500));
        host.finishPage();
        host.passTime(Duration.ofSeconds(1));
    }

    private String errorMessage() {
        // If the error dialog is missing, the failure message lists the open dialog tags.
        ErrorDialog dialog = host.fragment(ErrorDialog.getTagValue());
        assertNotNull(host.dialogs().toString(), dialog);
        return ((TextView) dialog.getView().findViewById(R.id.error_message)).getText().toString();
    }

    @Test
    public void insideAnOpenWindowTheGameLoadsAtOnce() {
        // After one passed check the window stays open, so a second real game loads at once with
        // no new popup.
        playGame();
        host.click(Host.SITE + "lobby/");
        String other = Host.SITE + "play/real/poker/";
        host.click(other);
        assertEquals(other, host.loadedUrl());
        assertFalse(host.dialogs().contains(GeoCheckPopUpDialog.getTagValue()));
    }

    @Test
    public void theNextCheckRunsOnTheAlarmBeforeTheWindowCloses() {
        playGame();
        int before = host.vendor.engineRequests().size();
        // Five simulated minutes fire the recheck alarm. The first engine request after the
        // earlier count must carry the RealPlay reason.
        host.passTime(Duration.ofMinutes(5));
        assertTrue(host.idleUntil(() -> host.vendor.engineRequests().size() > before, 300));
        assertTrue(host.vendor.engineRequests().get(before).contains("<reason>RealPlay</reason>"));
    }

    @Test
    public void theDialogsButtonCancelsAndReturnsToTheMainPage() {
        host.click(game);
        GeoCheckPopUpDialog dialog = host.fragment(GeoCheckPopUpDialog.getTagValue());
        dialog.getView().findViewById(R.id.dialog_button).performClick();
        host.settle();
        assertFalse(host.dialogs().contains(GeoCheckPopUpDialog.getTagValue()));
        assertTrue(host.loadedUrl(), host.loadedUrl().startsWith(Host.SITE + "?nativeApp=true"));
        assertFalse(GeoCheckScheduler.getInstance().isInRealGame());
    }

    @Test
    public void aCheckThatTakesLongShowsTheTimeoutPage() {
        // With Host.locating false the check cannot finish, so only the dialog's timeout can
        // change its page.
        Host.locating = false;
        host.click(game);
        GeoCheckPopUpDialog dialog = host.fragment(GeoCheckPopUpDialog.getTagValue());
        WebView page = dialog.getView().findViewById(R.id.dialog_web_view);
        assertEquals("file:///android_asset/geocheck.html", shadowOf(page).getLastLoadedUrl());
        // Sixteen seconds are enough for the timeout to swap the local check page for the timeout
        // asset.
        host.passTime(Duration.ofSeconds(16));
        assertEquals("file:///android_asset/geocheck_timeout.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void locationServicesOffShowTheLocationErrorDialog() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A disabled GPS provider alone is enough to produce the location-services message from
        // the app's string resources.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.click(game);
        host.settle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.geo_comply_gps_location), errorMessage());
    }

    @Test
    public void anSdkErrorShowsTheErrorDialogAndTellsThePage() {
        // Code 603 appears first in the dialog text and, a second later, in the URL the page is
        // sent.
        host.vendor.stop(); // the geolocation services cannot be reached
        host.click(game);
        assertTrue(host.idleUntil(() -> host.dialogs().contains(ErrorDialog.getTagValue()), 500));
        assertEquals("Sorry, something went wrong (603).", errorMessage());
        host.passTime(Duration.ofSeconds(1));
        assertTrue(host.loadedUrl(), host.loadedUrl().contains("responseCode :603"));
    }

    @Test
    public void aServerCodeSendsTheWebViewToTheRedirectUrl() {
        Host.latitude = 10.0; // outside the area where the site allows real-money play
        host.click(game);
        // The redirect target comes from the server's answer to the check, not from the clicked
        // game URL.
        assertTrue(host.idleUntil(() -> (Host.SITE + "geolocation/blocked/").equals(host.loadedUrl()), 500));
        assertFalse(GeoCheckScheduler.getInstance().isInRealGame());
    }

    @Test
    public void theErrorDialogsButtonReturnsToTheMainPage() {
        // Raises the error dialog directly, with no check, so its button is tested on its own.
        host.activity().showErrorOnUIThread("Title", "Message");
        host.idle();
        host.fragment(ErrorDialog.getTagValue()).getView().findViewById(R.id.error_button).performClick();
        host.idle();
        assertFalse(host.dialogs().contains(ErrorDialog.getTagValue()));
        assertTrue(host.loadedUrl().startsWith(Host.SITE + "?nativeApp=true"));
    }

    @Test
    public void theLogoutPageLogsTheSchedulersOut() {
        playGame();
        // Logging out through the page, rather than through a dialog, must still reset both the
        // real-game flag and the schedulers.
        host.click(Host.SITE + "logout/");
        assertFalse(GeoCheckScheduler.getInstance().isInRealGame());
        // the geocheck, session and tax alarms are gone
        assertTrue(shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().isEmpty());
    }
}
