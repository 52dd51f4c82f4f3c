/*
 * Robolectric tests that launch the app through the Host stub with its servers and then check the
 * side effects of page loads. They cover lines in the app's log file, the OtherLevels tracking ID,
 * and Tune and AppsFlyer events for signup and deposit URLs. They also cover deep links and btag
 * reloads, AppsFlyer's first-launch record and DownloadManager requests for APK links. Each test
 * gets a fresh Host in setUp and stops it in tearDown.
 */
package com.jalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import com.jalvatro.analytics.AnalyticsTrackerGN;
import com.jalvatro.analytics.AnalyticsTrackerResorts;
import com.jalvatro.utils.user.log.LogHelper;
import com.otherlevels.android.sdk.OtherLevels;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import stubs.host.Host;

/** Analytics on page loads, AppsFlyer's deep link and btag, the APK download and the log file. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndAppsFlyerTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        // The launch happens before any test body, so the start line is already in the log when
        // the tests read it.
        host = Host.withServers();
        host.launchGranted();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private String log() throws Exception {
        // Reads the whole log file on every call, so tests that check several strings read it once
        // into a local.
        return new String(Files.readAllBytes(LogHelper.getLogFile(RuntimeEnvironment.getApplication()).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theStartLineAndLaterLinesReachTheLogFile() throws Exception {
        // The substrings include the logcat-style level/tag prefix that the log file keeps.
        assertTrue(log().contains("I/MainActivity: Start application com.jalvatro 5.0 (50)"));
        assertTrue(log().contains("D/GameWebViewClient: onPageFinished " + Host.SITE));
    }

    @Test
    public void aLoginReadyPageGivesOtherLevelsTheAccountId() throws Exception {
        host.login("dave");
        // The account id reaches OtherLevels only once the login ready page is loaded after the
        // login.
        host.click(Host.SITE + "login/ready/");
        assertEquals("dave", OtherLevels.getInstance().getTrackingID());
    }

    @Test
    public void theSignUpReadyPageSendsTheRegistrationEventOnce() throws Exception {
        host.login("erin");
        host.click(Host.SITE + "signup/");
        host.click(Host.SITE + "signup/ready/");
        // The ready page loads twice; equal first and last indexes prove the registration event
        // was logged only once.
        host.click(Host.SITE + "signup/ready/");
        String log = log();
        assertTrue(log, log.contains("Tune event 'registration' for " + Host.SITE + "signup/ready/"));
        assertEquals(log.indexOf("Tune event 'registration'"), log.lastIndexOf("Tune event 'registration'"));
    }

    @Test
    public void aDepositSuccessUrlSendsThePurchaseEvent() throws Exception {
        host.login("fay");
        // The deposit values travel as query parameters, and amount_local=25.50 is expected in the
        // log as the double 25.5.
        host.click(Host.SITE + "cashier/deposit/success/?amount_local=25.50&amount_currency=USD&payment_ref=R-9&dep_type=1st");
        String log = log();
        assertTrue(log, log.contains("Tune event 'purchase'"));
        assertTrue(log, log.contains("withRevenue=25.5") && log.contains("withCurrencyCode=USD") && log.contains("withAdvertiserRefId=R-9"));
    }

    @Test
    public void theAppsFlyerTrackerLogsTheRegistrationAndTheFirstDeposit() throws Exception {
        host.login("gus");
        // Setting the registration flag by hand makes the tracker treat the registration as still
        // to be sent.
        Utils.getSharedPreferences(host.activity()).edit().putBoolean(AnalyticsTrackerResorts.PREFS_NEED_SEND_EVENT_REGISTRATION, true).apply();
        // The tracker is called directly, without page loads, so only its own AppsFlyer events are
        // checked; 10.00 appears as 10.0.
        AnalyticsTrackerGN tracker = AnalyticsTrackerGN.getInstance(host.activity());
        tracker.sendEvent(Host.SITE + "signup/ready/");
        tracker.sendEvent(Host.SITE + "cashier/deposit/success/?amount_local=10.00&amount_currency=EUR&payment_ref=R-4&dep_type=1st");
        String log = log();
        assertTrue(log, log.contains("AppsFlyer event 'af_complete_registration' for " + Host.SITE + "signup/ready/"));
        assertTrue(log, log.contains("af_customer_user_id=gus"));
        assertTrue(log, log.contains("AppsFlyer event 'af_purchase'") && log.contains("af_revenue=10.0")
                && log.contains("af_currency=EUR") && log.contains("af_order_id=R-4"));
    }

    @Test
    public void aDeepLinkElsewhereLoadsTheMainPageAndOneOnTheSiteLoadsIt() throws Exception {
        // A deep link to another host does not open it; the site's main page with nativeApp=true
        // loads instead.
        host.appsFlyerListener().onAppOpenAttribution(Map.of("deep_link_value", "https://other.example/x"));
        host.idle();
        assertTrue(host.loadedUrl(), host.loadedUrl().startsWith(Host.SITE + "?nativeApp=true"));
        // a later reload (the btag's) does not bring the outside link back
        host.appsFlyerListener().onConversionDataSuccess(Map.of("af_status", "Organic", "af_sub4", "partner-8"));
        // idleUntil returns false once its bound runs out, so the assertion fails instead of
        // hanging.
        assertTrue(host.idleUntil(() -> host.loadedUrl().endsWith("&btag=partner-8"), 100));
        assertTrue(host.loadedUrl(), host.loadedUrl().startsWith(Host.SITE + "?nativeApp=true"));
        // A deep link on the site loads that path with the native query appended.
        host.appsFlyerListener().onAppOpenAttribution(Map.of("deep_link_value", Host.SITE + "promotions/"));
        host.idle();
        assertTrue(host.loadedUrl(), host.loadedUrl().startsWith(Host.SITE + "promotions/?nativeApp=true"));
    }

    /**
     * Waits for the first_launch key in AppsFlyer's private preferences file, which appears only
     * after the SDK has started.
     */
    @Test
    public void theAppStartsAppsFlyer() {
        // the SDK records its first launch in the background once it has started
        assertTrue(host.idleUntil(() -> RuntimeEnvironment.getApplication()
                .getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).contains("first_launch"), 250));
    }

    @Test
    public void anAfSub4BecomesTheBtagOfTheSiteUrl() throws Exception {
        host.appsFlyerListener().onConversionDataSuccess(Map.of("af_status", "Organic", "af_sub4", "partner-77"));
        // af_sub4 from the conversion data ends up as the btag parameter on the reloaded site URL.
        assertTrue(host.idleUntil(() -> host.loadedUrl().endsWith("&btag=partner-77"), 100));
    }

    @Test
    public void anApkLinkIsHandedToTheDownloadManager() {
        host.click(Host.SITE + "download/casino-5.1.apk");
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request: the APK link was enqueued once.
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals(Host.SITE + "download/casino-5.1.apk", shadowOf(request).getUri().toString());
        assertEquals("Downloading the new version of the app", shadowOf(request).getDescription().toString());
        // The first request header carries Basic authorization. A line break inside it would make
        // the header invalid, so the encoded value must not wrap.
        String authorization = shadowOf(request).getRequestHeaders().get(0).second;
        assertTrue(authorization, authorization.startsWith("Basic ") && !authorization.contains("\n"));
    }
}
