/*
 * Robolectric tests of the main activity: permission prompts and the form shown on refusal, the
 * splash and loading overlays, and the dialogs driven through the WebViewClient. They also cover
 * the geocheck that holds back real-money games, the back key inside and outside a game, windows
 * the page opens, and the AndroidFunction JavaScript bridge. setUp only creates the Host with
 * servers. Each test chooses how to grant permissions and launch, since several need the ungranted
 * path.
 */
package com.jalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.jalvatro.widgets.BackToLobbyDialog;
import com.jalvatro.widgets.GeoCheckPopUpDialog;
import com.jalvatro.widgets.LoadingDialog;
import com.jalvatro.widgets.NoConnectionDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

/**
 * Scheduler state is read through the getInstance singletons, so it is checked directly and not
 * through the UI.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        // No permissions are granted here; tests that need the site call grantPermissions before
        // launch.
        host = Host.withServers();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startLoadsTheSiteAndTheSplashGoesWithTheFirstPage() {
        host.grantPermissions();
        host.launch();
        String url = host.loadedUrl();
        // The first URL carries the native query: device type, package and version name.
        assertTrue(url, url.startsWith(Host.SITE + "?nativeApp=true&deviceType=AndroidPhone&deviceApp=com.jalvatro&appVersion=5.0"));
        // R.id.view_slash stays visible until the first page finishes.
        assertTrue(host.visible(R.id.view_slash));
        host.finishPage();
        assertFalse(host.visible(R.id.view_slash));
        assertFalse(host.visible(R.id.rl_loading_form));
    }


    @Test
    public void realGameIsHeldBackBehindTheGeocheckAndLoadsWhenItPasses() throws Exception {
        host.launchLoggedIn("alice");
        String game = Host.SITE + "play/real/slots-1/";
        // With a latency of 1500 on the casino stub, the click must still return within one second
        // of wall time. The latency is reset before waiting for the game.
        host.casino.latency = 1500;
        long start = System.nanoTime();
        host.click(game);
        // the licence request runs while the main thread goes on
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
        host.casino.latency = 0;
        assertTrue(host.dialogs().contains(GeoCheckPopUpDialog.getTagValue()));
        // Until the check passes, the WebView must not have been sent to the game.
        assertFalse(game.equals(host.loadedUrl()));

        assertTrue(host.idleUntil(() -> game.equals(host.loadedUrl()), 500));
        host.finishPage();
        assertFalse(host.dialogs().contains(GeoCheckPopUpDialog.getTagValue()));
        // Both schedulers switch to in-game only after the game page has finished.
        assertTrue(SessionDurationScheduler.getInstance().isIsInGame());
        assertTrue(GeoCheckScheduler.getInstance().isInRealGame());
    }

    @Test
    public void grantingThePermissionsRestartsAndLoadsTheSite() {
        host.launch();
        // Without permissions, launch shows an alert asking for location and loads nothing.
        assertTrue(host.alertMessage(), host.alertMessage().startsWith("Casino needs your location"));
        assertEquals(null, host.loadedUrl());
        // Granting makes the activity restart and load the site.
        host.answerPermissions(true);
        assertTrue(host.loadedUrl().startsWith(Host.SITE + "?nativeApp=true"));
    }

    @Test
    public void denyingThePermissionsShowsThePermissionsForm() {
        host.launch();
        // Refusing leaves the WebView empty and shows the permissions form instead.
        host.answerPermissions(false);
        assertTrue(host.visible(R.id.rl_permissions_form));
        assertEquals(null, host.loadedUrl());
    }

    @Test
    public void aPermissionDeniedWhileAnotherIsGrantedIsAskedForAgain() {
        host.launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        // The permissions asked after the alert's positive button, so the results built below
        // match that request.
        String[] asked = shadowOf(host.activity()).getLastRequestedPermission().requestedPermissions;
        // Only the two location permissions are granted; anything else in the request stays
        // denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // denied this once, not for good: the system would ask again
        shadowOf(host.activity().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        // Each result is read back with checkSelfPermission, so it matches what the shadow
        // application grants.
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++)
            results[i] = host.activity().checkSelfPermission(asked[i]);
        // The callback is delivered by hand with the original request code, as the system would
        // deliver it.
        host.activity().onRequestPermissionsResult(shadowOf(host.activity()).getLastRequestedPermission().requestCode, asked, results);
        host.idle();
        assertTrue(host.visible(R.id.rl_permissions_form));
        // A second launch asks again because the denied permission can still be requested.
        host.launch();
        String message = host.alertMessage();
        assertTrue(message, message != null && message.startsWith("Casino needs your location"));
    }

    @Test
    public void loadingDialogOnAMobileNetworkWhileAPageLoads() {
        host.grantPermissions();
        host.launch();
        ConnectivityManager cm = (ConnectivityManager) host.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected TYPE_MOBILE network is the condition under which onPageStarted shows the
        // loading dialog.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        WebView web = host.webView();
        // The client callbacks are called directly, so the test controls when a page starts and
        // finishes.
        shadowOf(web).getWebViewClient().onPageStarted(web, host.loadedUrl(), null);
        host.idle();
        assertTrue(host.dialogs().contains(LoadingDialog.getTagValue()));
        shadowOf(web).getWebViewClient().onPageFinished(web, host.loadedUrl());
        host.idle();
        assertFalse(host.dialogs().contains(LoadingDialog.getTagValue()));
    }

    @Test
    public void noConnectionDialogWhenOfflineGoesWhenAPageLoads() {
        host.grantPermissions();
        host.launch();
        ConnectivityManager cm = (ConnectivityManager) host.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline. Together with a host-lookup error on the main
        // frame, it brings up the no-connection dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        WebView web = host.webView();
        // The anonymous objects describe a main-frame GET of the site URL that failed with
        // ERROR_HOST_LOOKUP.
        shadowOf(web).getWebViewClient().onReceivedError(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(Host.SITE); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
        });
        host.idle();
        assertTrue(host.dialogs().contains(NoConnectionDialog.getTagValue()));
        // A finished page load dismisses the no-connection dialog.
        host.finishPage();
        assertFalse(host.dialogs().contains(NoConnectionDialog.getTagValue()));
    }

    @Test
    public void backGoesBackInTheHistoryAndAsksInAGame() throws Exception {
        host.launchLoggedIn("alice");
        host.click(Host.SITE + "promotions/");
        // Outside a game, back is consumed and calls goBack on the WebView once.
        assertTrue(host.activity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(host.webView()).getGoBackInvocations());

        String game = Host.SITE + "play/real/slots-1/";
        host.click(game);
        assertTrue(host.idleUntil(() -> game.equals(host.loadedUrl()), 500));
        // Inside a game, back opens BackToLobbyDialog instead of going back; its fragment tag is
        // the class's simple name.
        host.activity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.idle();
        BackToLobbyDialog dialog = host.fragment(BackToLobbyDialog.class.getSimpleName());
        // Stay closes the dialog and keeps the game loaded.
        dialog.getView().findViewById(R.id.stay_button).performClick();
        host.idle();
        assertFalse(host.dialogs().contains(BackToLobbyDialog.class.getSimpleName()));

        // a link out of the game leaves it: back goes back in the history again
        host.click(Host.SITE + "lobby/");
        host.activity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The count reaches 2 because the lobby link ended the game, so back uses the history
        // again.
        assertEquals(2, shadowOf(host.webView()).getGoBackInvocations());
        assertFalse(SessionDurationScheduler.getInstance().isIsInGame());

        host.click(game);
        assertTrue(host.idleUntil(() -> game.equals(host.loadedUrl()), 500));
        host.activity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.idle();
        dialog = host.fragment(BackToLobbyDialog.class.getSimpleName());
        // Back to lobby loads the main page and ends the real-game state.
        dialog.getView().findViewById(R.id.back_to_lobby_button).performClick();
        host.idle();
        assertTrue(host.loadedUrl().startsWith(Host.SITE + "?nativeApp=true"));
        assertFalse(GeoCheckScheduler.getInstance().isInRealGame());
    }

    @Test
    public void aWindowThePageOpensGoesToTheBrowser() {
        host.grantPermissions();
        host.launch();
        WebView web = host.webView();
        // A WebViewTransport inside a Message mimics the page asking for a new window.
        // onCreateWindow returning true means the client supplied one.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message));
        WebView window = transport.getWebView();
        // The URL the new window tries to load goes to an ACTION_VIEW intent instead of a WebView.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "https://help.example.org/rules");
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://help.example.org/rules", browser.getDataString());
    }

    @Test
    public void thePageAsksForTheSportsbookCheckAndGetsItsResult() throws Exception {
        host.launchLoggedIn("alice");
        // The bridge is taken from the WebView shadow under the name the page uses.
        NativeJavascriptInterface bridge = (NativeJavascriptInterface) shadowOf(host.webView()).getJavascriptInterface("AndroidFunction");
        // Opens the geocheck popup, which closes once the vendor stub answers.
        bridge.runSportsGeoCheck();
        host.idle();
        assertTrue(host.dialogs().contains(GeoCheckPopUpDialog.getTagValue()));
        assertTrue(host.idleUntil(() -> !host.dialogs().contains(GeoCheckPopUpDialog.getTagValue()), 500));
        host.passTime(Duration.ofSeconds(1)); // the message goes to the page a second later
        // 138 is the length of this expected prefix: the dispatched portal.nativeMessage event up
        // to responseCode 0. Only the end of the rest, isValid true, is checked.
        assertEquals("javascript:window.dispatchEvent(new CustomEvent('portal.nativeMessage',"
                + "{\"detail\":{\"type\":\"GEO_CHECK_RESPONSE\",\"payload\":{\"responseCode\":0,", host.loadedUrl().substring(0, 138));
        assertTrue(host.loadedUrl(), host.loadedUrl().endsWith("\"isValid\":true}}}))"));
        // the dialog runs the check with its own reason
        assertTrue(host.vendor.engineRequests().get(0).contains("<reason>RealPlayLaunch</reason>"));

        // the page's stop ends the checks: no alarm is left and none runs later
        bridge.stopGeoCheck();
        host.idle();
        assertTrue(shadowOf((AlarmManager) host.activity().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        host.passTime(Duration.ofMinutes(6));
        // Six minutes is past the five that brought a recheck in GeoCheckTest, yet the engine
        // still holds only the first request.
        assertEquals(1, host.vendor.engineRequests().size());
        // The login-error call still works after the stop and sends the WebView to the login page.
        bridge.showLoginErrorPopUp();
        host.idle();
        assertEquals(Host.SITE + "login/", host.loadedUrl());
    }
}
