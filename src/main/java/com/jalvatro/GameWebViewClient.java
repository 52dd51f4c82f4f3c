/*
 * Drives the site's WebView. Each navigation is checked first: APK links download, and real-money
 * URLs wait for geolocation. Each page start shows the loading dialog and each finish hides it.
 * Each finished page then feeds cookies, login state, the session timer and the analytics tracker.
 * The schedulers are reached as singletons, and dialogs go through the IShowPopUp given at
 * construction.
 */
package com.jalvatro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvatro.analytics.AnalyticsTrackerResorts;
import com.jalvatro.events.BackToLobbyDialogEvent;
import com.jalvatro.events.SplashOffEvent;
import com.jalvatro.helpers.download.DownloadHelper;
import com.jalvatro.net.LinksDatabase;
import com.jalvatro.utils.user.log.VLog;

import org.greenrobot.eventbus.EventBus;

/**
 * The site's WebView client: holds real-money game URLs back behind the geolocation check, and
 * tells the schedulers, the analytics tracker and the dialogs about each page.
 */
public class GameWebViewClient extends WebViewClient {

    /** Names of the site's cookies. */
    public static class SiteCookie {
        public static final String LG_CSRF_TOKEN = "LG_CSRF_TOKEN";
        public static final String LG_CU_AID = "LG_CU_AID";
        public static final String LG_SESSION_KEY = "LG_SESSION_KEY";
    }

    /** Told when a page shows that the user logged in or out. */
    public interface UserLoginListener {
        void onUserLoggedIn();

        void onUserLoggedOut();
    }

    private final Activity activity;
    private final IShowPopUp popUp;
    /**
     * Stays true until the first page finishes, so the splash event fires once per client instance
     * rather than on every page.
     */
    private boolean splashShown = true;

    public GameWebViewClient(Activity activity, IShowPopUp popUp) {
        this.activity = activity;
        this.popUp = popUp;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The APK check comes first, so download links never reach the geolocation gate.
        if (url.endsWith(".apk")) {
            DownloadHelper.getInstance().downloadApk(activity, url);
            return true;
        }
        // Returning true cancels the load and shows the geocheck dialog instead; the URL is not
        // kept here.
        if (!GeoCheckScheduler.getInstance().isAllowRedirect(url)) {
            popUp.showGeoCheck();
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        VLog.d(getClass(), "onPageStarted " + url);
        popUp.showLoadingDialog();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        VLog.d(getClass(), "onPageFinished " + url);
        if (splashShown) {
            splashShown = false;
            // Sticky, so a subscriber that registers after the first page still receives it.
            EventBus.getDefault().postSticky(new SplashOffEvent());
        }
        popUp.dismissNoConnectionDialog();
        popUp.dismissLoadingDialog();

        // Cookies are read before the login checks below, so the scheduler listeners notified
        // there already hold the current user id and session key.
        Utils.setCredentials(url);
        String path = Uri.parse(url).getPath();
        // getPath returns null for an opaque URI; the empty string keeps the endsWith checks from
        // throwing.
        path = path == null ? "" : path;
        if (path.endsWith(LinksDatabase.WebsiteSuffixes.LOGIN_READY) || path.endsWith(LinksDatabase.WebsiteSuffixes.WELCOME_BACK)) {
            GeoCheckScheduler.getInstance().getLoginListener().onUserLoggedIn();
            SessionDurationScheduler.getInstance().getLoginListener().onUserLoggedIn();
        } else if (path.endsWith("/" + LinksDatabase.WebsiteSuffixes.LOG_OUT)) {
            GeoCheckScheduler.getInstance().getLoginListener().onUserLoggedOut();
            SessionDurationScheduler.getInstance().getLoginListener().onUserLoggedOut();
        } else if (path.endsWith(LinksDatabase.WebsiteSuffixes.REGISTER) || path.endsWith(LinksDatabase.WebsiteSuffixes.LOGIN)) {
            // the ready page that follows this form sends the registration event once
            Utils.getSharedPreferences(activity).edit().putBoolean(AnalyticsTrackerResorts.PREFS_NEED_SEND_EVENT_REGISTRATION, true).apply();
        }
        // This runs for every finished page, whether or not a login, logout or form path matched
        // above.
        SessionDurationScheduler.getInstance().updateOnDemand(url, null);
        ((CasinoApplication) activity.getApplicationContext()).getAnalyticsTracker().sendEvent(url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Failures of subresources such as images are ignored. Only a failed main document brings
        // up the no-connection dialog, which the next finished page dismisses.
        if (request.isForMainFrame()) popUp.showNoConnectionDialog();
    }

    /** Back goes back in the history; in a real-money game it asks first. */
    public boolean onKeyDown(WebView view, int keyCode, KeyEvent event) {
        // Not a WebViewClient override, so the activity has to call it. It returns false for other
        // keys, and for Back with no history, so the caller can handle those itself.
        if (keyCode != KeyEvent.KEYCODE_BACK) return false;
        // In a real-money game Back never navigates; the sticky event lets the screen ask first.
        if (GeoCheckScheduler.getInstance().isInRealGame()) {
            EventBus.getDefault().postSticky(new BackToLobbyDialogEvent());
            return true;
        }
        if (view.canGoBack()) {
            view.goBack();
            return true;
        }
        return false;
    }
}
