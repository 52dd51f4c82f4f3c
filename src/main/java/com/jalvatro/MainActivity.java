/*
 * Hosts the site in one full-screen WebView and wraps it with native permission handling, dialogs
 * and attribution. onCreate clears cookies, configures the WebView and calls tryExecuteUrl; once
 * all permissions are granted, buildMainPageUrl runs on a worker thread and the result is loaded
 * on the main thread, which also installs GameWebViewClient and resets the schedulers. Sticky
 * event-bus events, received only between onStart and onStop, drive page loads, dialogs and the
 * tax and reality-check fragments, and each handler removes its event so it is not delivered
 * again. The html_url field holds a pending target from a push or deep link and is cleared once a
 * load uses it.
 */
package com.jalvatro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvatro.analytics.IAnalyticsTracker;
import com.jalvatro.events.BackToLobbyDialogEvent;
import com.jalvatro.events.SplashOffEvent;
import com.jalvatro.events.apps_flyer.AFParamsEvent;
import com.jalvatro.events.tax_events.TaxEvent;
import com.jalvatro.events.tax_events.TaxIPSwitching;
import com.jalvatro.net.models.DismissGeoDialogEvent;
import com.jalvatro.net.models.DismissPopUpEvent;
import com.jalvatro.net.models.GeoCheckSuccessEvent;
import com.jalvatro.net.models.LoadMainPage;
import com.jalvatro.net.models.LoadUrlEvent;
import com.jalvatro.net.models.realitycheck.RealityCheckResponse;
import com.jalvatro.services.TaxEventsSchedulerService;
import com.jalvatro.utils.user.AFUtils;
import com.jalvatro.utils.user.log.VLog;
import com.jalvatro.widgets.BackToLobbyDialog;
import com.jalvatro.widgets.ErrorDialog;
import com.jalvatro.widgets.GeoCheckPopUpDialog;
import com.jalvatro.widgets.LoadingDialog;
import com.jalvatro.widgets.NoConnectionDialog;
import com.jalvatro.widgets.PopUpDialog;
import com.jalvatro.widgets.ReconnectDialog;
import com.jalvatro.widgets.TaxFragment;
import com.jalvatro.widgets.TaxIpActionFragment;
import com.otherlevels.android.sdk.OtherLevels;
import com.zalnovex.CasinoFireBaseMessagingService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.http.HTTP;

/**
 * Main container for web view
 */
public class MainActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, INativeAppError, IShowPopUp, Sportsbooklistener {

    /**
     * Set only when a deep link's host matches the site; buildMainPageUrl uses it in place of the
     * site root while isOneLink is true. It is static, so it outlives a restart of the activity.
     */
    public static String oneLinkUrl;

    private static final String TAG = "MainActivity";
    /**
     * Preference key for the cached query suffix that buildMainPageUrl appends. The suffix is
     * removed in onCreate and in onReceivedAParams so that the next build recomputes the device
     * and attribution parameters.
     */
    public static final String MAIN_PAGE_PREFS = "main_page";
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final Integer pHashLength = 5;

    /**
     * Wall-clock milliseconds taken at the end of onCreate.
     */
    public static long launchGameTime = 0L;
    /**
     * Volatile, so values written on one thread are seen on others; mClientTime is handed to each
     * new PopUpDialog.
     */
    public static volatile long mLocalTime = 0;
    public static volatile long mClientTime = 0;
    /**
     * Reset to false in both onPause and onRestart.
     */
    public static volatile boolean isAlreadyLoadData = false;

    /**
     * Bound to the main looper, so posted work may touch the WebView. tryExecuteUrl clears every
     * pending callback on it, which includes a waitAF retry and any page load queued by the
     * attribution listener.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    private WebView mWebView;
    private GameWebViewClient mGameWebViewClient;
    private CookieSyncManager mCookieSyncManager;
    private ScheduledThreadPoolExecutor executor;
    /**
     * Pending target URL from a push extra or a deep link. buildMainPageUrl falls back to the site
     * root or the OneLink URL when this is empty, and each consumer nulls it so the target is used
     * only once.
     */
    private String html_url = null;

    private static FirebaseCrashlytics mFirebaseCrashlytics;

    /**
     * Created on the first onResume, registered from onResume and unregistered in onStop.
     */
    private UpdateReceiver updateReceiver;
    public ScreenReceiver screenReceiver;
    private AlertDialog mPermissionAlertDialog;

    /**
     * Shown while permissions are missing and hidden once they are granted or the splash ends; the
     * loading form is hidden instead when permissions are missing.
     */
    public RelativeLayout rl_permissions_form;
    public RelativeLayout rl_loading_form;

    public ImageView logo;

    /**
     * goInBackgroundTime is only reset, in clearData.
     */
    private long goInBackgroundTime = 0L;
    /**
     * Set in onRestart and checked by the onStart that follows, so the reconnect path runs only
     * when the activity returns from being stopped, not on a first start.
     */
    private boolean wasCalledOnRestar = false;
    String msg = "";

    public class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction().equals(Intent.ACTION_SCREEN_OFF);
        }
    }

    public static String user_id = null;
    public static String session = null;
    public IAnalyticsTracker analyticsTracker;

    /**
     * Set to true by clearData.
     */
    public static boolean wasScreenLock = false;
    /**
     * Set together with oneLinkUrl when a deep link passes the host check.
     */
    public static boolean isOneLink = false;

    /**
     * Order matters here: onNewIntent reads push extras and initializes the schedulers before the
     * layout exists; the WebView is set up afterwards in initUI, which starts the first load. The
     * permission request comes last, so the permission form is already in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analyticsTracker = ((CasinoApplication)getApplicationContext()).getAnalyticsTracker();
        analyticsTracker.onCreate(this);

        // Page loads attempted inside this call find no WebView yet, because setContentView and
        // initUI run later.
        onNewIntent(getIntent());

        ((CasinoApplication) getApplicationContext()).configureLogging();

        setContentView(R.layout.activity_main);
        ProjectInfo projectInfo = new ProjectInfo(this);
        VLog.i(getClass(), projectInfo.startApplicationLog());

        rl_permissions_form = findViewById(R.id.rl_permissions_form);
        rl_loading_form = findViewById(R.id.rl_loading_form);

        logo = findViewById(R.id.logo);

        // Drops the cached suffix so the first URL built after a launch carries a fresh
        // advertising id and btag parameters.
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove(MAIN_PAGE_PREFS).apply();
        VLog.d(getClass(), "Prepare..: " + System.currentTimeMillis());
        // onNewIntent nulls html_url after its own load attempt. Reading the extras again restores
        // the push target, so the first load started by initUI opens it.
        containsPushUrl(getIntent());

        // Runs before any page loads, so each launch starts without cookies from an earlier
        // session.
        clearCookiesAndCache(this);

        initUI();
        // The listener may later replace the first page with a deep-link target.
        handleLinkFromAppsFlyer();

        // Taken after the first load has been started, so it marks the end of setup rather than
        // the start of onCreate.
        launchGameTime = System.currentTimeMillis();
        VLog.d(getClass(), "Launch time: " + launchGameTime);

        // With nothing left to request, only a log line is written.
        requestPermissions();
    }

    /**
     * Pending crash reports are sent only when the task succeeded; a failure is just logged.
     */
    private void sendCrashReportsResult(Task<Void> task) {
        if (task.isSuccessful()){
            mFirebaseCrashlytics.sendUnsentReports();
            VLog.i(getClass(),"Crash reports sent to Firebase/GoogleAnalytics");
        } else {
            VLog.e(getClass(),"Failed to send crash reports");
        }
    }

    /**
     * Writes the WebView's navigation state into the bundle next to the activity's own state.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        WebView webView = findViewById(R.id.webview);
        webView.saveState(outState);
    }

    /**
     * Only cookies are removed; the WebView cache is left as it is. On Lollipop and later the
     * removal runs asynchronously with no callback, while older APIs use the synchronous call.
     */
    public void clearCookiesAndCache(Context context) {
            // Older APIs need the sync manager to exist before CookieManager is used.
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeAllCookies(null);
            } else {
                cookieManager.removeAllCookie();
            }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Configures the WebView once per activity instance and then attempts the first load. All
     * settings are applied before tryExecuteUrl, so the first page already gets JavaScript, DOM
     * storage and the native bridge.
     */
    protected void initUI() {
        mWebView = findViewById(R.id.webview);

        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The page needs JavaScript to call the AndroidFunction bridge and to receive the events
        // dispatched by recieveGeoCheckResponse.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        // Together with multiple-window support below, this lets page scripts open new windows,
        // which the ExternalPagesClient chrome client receives.
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets media start without a tap.
            mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // HTTP sub-resources load inside HTTPS pages instead of being blocked.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // DOM storage lets the page keep local and session storage.
        mWebView.getSettings().setSupportMultipleWindows(true);

        //Enable third party cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }
        // Window and chrome callbacks are handled here; the WebViewClient is installed only after
        // the first URL has been loaded.
        mWebView.setWebChromeClient(new ExternalPagesClient(this, mWebView));

        nativeJavascriptInterface = new NativeJavascriptInterface(getApplicationContext(), this, this);
        // Page scripts reach the native object under the global name AndroidFunction; the activity
        // is passed in as its error and pop-up listener.
        mWebView.addJavascriptInterface(nativeJavascriptInterface, "AndroidFunction");

        // Remote debugging of the WebView (and its JavaScript bridge) only in a debuggable build
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // On Marshmallow and later this does nothing until permissions are granted;
        // onSuccessFullPermission then restarts the activity, which brings the flow back here.
        tryExecuteUrl();
    }

    /**
     * Decides whether the first page can load. On Marshmallow and later it loads only when every
     * permission is granted, and otherwise hides the loading form so the permission form shows.
     * Older APIs grant permissions at install, so they always load.
     */
    private void tryExecuteUrl() {
        VLog.d(getClass(), "tryExecuteUrl");
        // Clears queued retries and posted loads, so calls that come close together don't stack up
        // page loads.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isAllGranted = Utils.CasinoPermissions.isAllPermissionGranted(getApplicationContext());
            if (isAllGranted) {
                executeUrl();
                if (rl_permissions_form != null) rl_permissions_form.setVisibility(View.GONE);
            } else {
                if (rl_loading_form != null) rl_loading_form.setVisibility(View.GONE);
            }
        } else {
            executeUrl();
        }
    }

    /**
     * Uses a one-shot single-thread executor because buildMainPageUrl may query the advertising
     * id, which blocks and throws IllegalStateException on the main thread. shutdown lets the
     * thread end once its one task finishes.
     */
    private void executeUrl() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Runnable backgroundRunnable = setBackgroundRunnable();
        executorService.execute(backgroundRunnable);
        executorService.shutdown();
    }

    //Full url for web view
    private Runnable setBackgroundRunnable() {
        // Runs on the worker thread and reads html_url at the moment it runs, so a target set
        // before this point is included.
        return () -> {
            String url = buildMainPageUrl(getApplicationContext(), html_url);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // The result goes back to the main thread because WebView calls must be made there.
            mainHandler.post(setUIRunnable(url));
        };
    }

    /**
     * Main-thread half of the first load. It loads the built URL, installs GameWebViewClient,
     * starts cookie syncing, clears cookies and resets the schedulers. The client is installed
     * only when a URL was loaded, and the lifecycle methods check that client, so scheduler calls
     * in onPause and on older APIs wait for the first load.
     */
    private Runnable setUIRunnable(String url) {
        return () -> {
            html_url = null;
            if (mWebView != null && !TextUtils.isEmpty(url)) {
                // Credentials are registered for the exact URL before it is requested.
                Utils.setCredentials(url);
                mWebView.loadUrl(url);
                html_url = null;
                // A new client is created for each first load and kept in the field that onKeyDown
                // and onPause check.
                mGameWebViewClient = new GameWebViewClient(MainActivity.this, MainActivity.this);
                mWebView.setWebViewClient(mGameWebViewClient);
            }

            // clearOldCookie uses mCookieSyncManager, so it has to be assigned before that call.
            CookieSyncManager.createInstance(MainActivity.this);
            mCookieSyncManager = CookieSyncManager.getInstance();
            mCookieSyncManager.startSync();

            // Removes all cookies right after the load has started.
            clearOldCookie();
            // Resets the geo and session schedulers so checks begin again from the fresh page.
            stopExecutorWhenStart();
        };
    }

    /**
     * Tries the first load again after 3000 ms.
     */
    private void waitAF() {
        handler.postDelayed(() -> tryExecuteUrl(), 3000);
    }

    /**
     * Hides every overlay above the WebView. Because the subscription is sticky, an event posted
     * before onStart registers the activity is still delivered on registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onSplashOffEvent(SplashOffEvent splashOffEvent) {
        PercentRelativeLayout splash = findViewById(R.id.view_slash);

        if (rl_loading_form != null) rl_loading_form.setVisibility(View.GONE);
        if (rl_permissions_form != null) rl_permissions_form.setVisibility(View.GONE);
        if (logo != null) logo.setVisibility(View.GONE);

        if (splash != null) splash.setVisibility(View.GONE);

        // Removed so the overlays are not hidden again on every later onStart.
        EventBus.getDefault().removeStickyEvent(splashOffEvent);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns true only when there is an active network that reports connected; with no active
     * network it returns false.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * Also called from onCreate with the launch intent. A valid push URL is loaded directly and
     * the main-page reload is skipped; any other intent reloads the main page. Notification-open
     * tracking runs for every intent that carries extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        VLog.d(getClass(), "Start onNewIntent");
        if (intent.getExtras() != null) {
            VLog.d(getClass(), "onNewIntent extras of OL not null ");
            OtherLevels.getInstance().trackNotificationOpen(intent);
        }

        boolean isTrackEvent = true;
        // After a direct load html_url is cleared, so the push target cannot leak into a later
        // main-page build.
        if (containsPushUrl(intent)) {
            loadUrl(html_url);
            html_url = null;
            isTrackEvent = false;
        }

        VLog.d(getClass(), "Start webview with html_url = " + html_url);
        // The schedulers are set up once per process, depending on Utils' flag; onResume sets them
        // up again anyway.
        if (!Utils.isSchedulersAlready()) {
            initSchedulers();
        }

        // Stored so that getIntent, which onSuccessFullPermission reuses for its restart, returns
        // the latest intent.
        setIntent(intent);
        if (isTrackEvent) loadMainPage();
        super.onNewIntent(intent);

    }

    /**
     * Accepts a push only when the URL extra is non-empty, the boolean flag extra is true, and the
     * host matches the site. For example, a site URL with the flag set stores html_url and returns
     * true, while the same URL without the flag, or a URL on another host, returns false and
     * leaves html_url unchanged.
     */
    private boolean containsPushUrl(Intent intent) {
        if (intent.getExtras() != null) {
            String url = intent.getExtras().getString("com.mohegansuncasino.proPUSH_URL");
            boolean assertIntent = intent.getExtras().getBoolean("com.mohegansuncasino.proPUSH_INTENT");
            if (!TextUtils.isEmpty(url) && assertIntent && isSiteUrl(url)) {
                html_url = url;
                VLog.d(getClass(), "containsPushUrl : " + html_url);
                return true;
            }
        }
        return false;
    }

    /**
     * Only the host is compared, ignoring case, so path and query don't matter, but any other
     * subdomain fails. Null or malformed URLs return false before parsing.
     */
    private static boolean isSiteUrl(String url) {
        if (url == null || !URLUtil.isValidUrl(url)) return false;
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse("https://www.casino.example/").getHost());
    }

    private void prepareIntent(Intent callingIntent, String url) {

        if (url != null) {
            if (url.contains(getString(R.string.CUSTOM_URL) + "://")) {
                String getParam;
                try {
                    getParam = url.substring(url.indexOf("?"), url.length());
                } catch (Exception ex) {
                    getParam = "";
                    VLog.d(getClass(), "prepareIntent Exception = " + url);
                }
                html_url = "https://www.casino.example/" + getParam;
            } else {
                html_url = "https://www.casino.example/";
            }

            // Only the intent's data is changed; nothing is loaded here.
            callingIntent.setData(Uri.parse(html_url));
        }
    }

    /**
     * Resumes the WebView and its JavaScript timers, sets credentials again for the current page,
     * sets the schedulers up again and re-registers the push reload receiver. Orientation follows
     * the sensor on every resume.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onResume() {
        super.onResume();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        if (analyticsTracker != null) analyticsTracker.onResume(this);

        mWebView.onResume();

        // The current page's credentials are registered again, since another page may have set
        // different ones while the activity was away.
        if (mWebView.getUrl() != null) Utils.setCredentials(mWebView.getUrl());

        // Timers are process-wide in WebView, so this restarts JavaScript timers for every WebView
        // in the app.
        mWebView.resumeTimers();

        // Runs on every resume. On Marshmallow and later it also shows the permission form again
        // while anything is still denied.
        initSchedulers();

        CasinoApplication.clearAllLoggers();
        if (updateReceiver == null) updateReceiver = new UpdateReceiver();
        // a resume without a stop before it must not register the receiver a second time
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
                new IntentFilter(CasinoFireBaseMessagingService.IMMEDIATELY_RELOAD_URL));
    }

    /**
     * Both schedulers are set up with the activity as their error and pop-up listener. On
     * Marshmallow and later that needs all permissions, and otherwise the permission form is
     * shown. On older APIs setup always happens, but the schedulers resume only after the first
     * load has installed GameWebViewClient.
     */
    private void initSchedulers() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Utils.CasinoPermissions.isAllPermissionGranted(getApplicationContext())) {
                GeoCheckScheduler.init(getApplicationContext(), this, this);
                SessionDurationScheduler.init(this, this, this);
                GeoCheckScheduler.getInstance().onResume();
                SessionDurationScheduler.getInstance().onResume();
            } else {
                if (rl_permissions_form != null) rl_permissions_form.setVisibility(View.VISIBLE);
            }
        } else {
            GeoCheckScheduler.init(getApplicationContext(), this, this);
            SessionDurationScheduler.init(this, this, this);
            if (mGameWebViewClient != null) {
                GeoCheckScheduler.getInstance().onResume();
                SessionDurationScheduler.getInstance().onResume();
            }
        }

    }

    private NativeJavascriptInterface nativeJavascriptInterface;

    public static String buildMainPageUrl(Context context, String htmlUrl_) {
        VLog.d(MainActivity.class, "buildMainPageUrl html_url : " + htmlUrl_);
        StringBuilder params = new StringBuilder();

        String site_url = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(MAIN_PAGE_PREFS, null);

        if (site_url == null) {
            params.append("nativeApp=true&deviceType=AndroidPhone&deviceApp=")
                    .append(context.getPackageName())
                    .append("&")
                    .append("appVersion")
                    .append("=")
                    .append("5.0");

            // The id lookup blocks and throws IllegalStateException on the main thread. Every
            // listed failure is caught, so the URL is still built, just without deviceId.
            try {
                AdvertisingIdClient.Info adInfo =
                        AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());

                if (adInfo != null) {
                    params.append("&")
                            .append("deviceId")
                            .append("=")
                            .append(adInfo.getId());
                }
            } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | IllegalStateException e) {
                VLog.d(MainActivity.class, "AdvertisementIdError", e);
                e.printStackTrace();
            }

            // The btag and its loaded state are read here only to be logged; btagExists is never
            // changed.
            String btag = AFUtils.getBtag(context);
            boolean btagExists = false;
            VLog.d(MainActivity.class,"before check " + btagExists +" af_sub4 : " + btag);
            VLog.d(MainActivity.class, "AFUtils.getBtag(context) : " + btag);
            VLog.d(MainActivity.class, "AFUtils.isBtagLoaded(context) : " + AFUtils.isBtagLoaded(context));

            // When this returns null nothing is appended; otherwise its text is added after '&' as
            // it is.
            String btagParams = Utils.getLGCUINFAsString(context.getApplicationContext());
            if (btagParams != null) {
                params.append("&").append(btagParams);
            }

            site_url = params.toString();
            VLog.d(MainActivity.class, "Site suffix: " + site_url);

            // apply writes in the background, so the next call can already find the suffix in
            // memory.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(MAIN_PAGE_PREFS, site_url).apply();

        }

        // Chooses the base when no target was given: the OneLink URL if a deep link was accepted,
        // and the site root otherwise.
        if (TextUtils.isEmpty(htmlUrl_)) {
            if (isOneLink && oneLinkUrl != null && !oneLinkUrl.isEmpty()) {
                htmlUrl_ = oneLinkUrl;
                Log.d("AppsFlyer_6.2.0","Should load OneLink: " + isOneLink);
                Log.d("AppsFlyer_6.2.0","OneLink URL set is: " + oneLinkUrl);
            } else {
                htmlUrl_ = "https://www.casino.example/";
            }
        }
        // Credentials are registered for the same string that is returned, so the two always
        // agree.
        Utils.setCredentials(htmlUrl_ + (htmlUrl_.contains("?") ? "&" : "?") + site_url);
        return htmlUrl_ + (!htmlUrl_.contains("?") ? "?" : "&") + site_url;
    }

    /**
     * Requires mCookieSyncManager, which setUIRunnable assigns; sync pushes the removal to
     * storage.
     */
    private void clearOldCookie() {
        CookieManager.getInstance().removeAllCookie();
        mCookieSyncManager.sync();
    }


    /**
     * Pauses the session scheduler, stops geo checks, then shows or updates a single ErrorDialog.
     * An existing dialog is found by tag and only has its text replaced, so repeated errors never
     * stack up. Only a newly created dialog gets the listener, which reloads the main page and
     * dismisses every other dialog.
     */
    @Override
    public void showErrorOnUIThread(String title, String message) {
        VLog.w(getClass(), "Error title " + title + ". Message: " + message);
        SessionDurationScheduler.getInstance().onPause();
        GeoCheckScheduler.getInstance().stop();
        ErrorDialog errorDialog = (ErrorDialog) getSupportFragmentManager().findFragmentByTag(ErrorDialog.getTagValue());

        if (errorDialog == null) {
            errorDialog = new ErrorDialog();
            errorDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadMainPage();
                    dismissGeoDialog();
                    dismissPopUp();
                    dismissNoConnectionDialog();
                    dismissLoadingDialog();
                }
            });
        }

        errorDialog.setData(title, message);

        // The dialog is shown again only when it is not visible; a visible one just shows the new
        // text.
        if (!errorDialog.isVisible())
            errorDialog.show(getSupportFragmentManager(), ErrorDialog.getTagValue());
    }

    /**
     * The error code is only logged. The schedulers are halted, the geo and session dialogs are
     * dismissed, and data is loaded as a URL.
     */
    @Override
    public void showErrorOnWebSite(int errorCode, String data) {
        GeoCheckScheduler.getInstance().stop();
        SessionDurationScheduler.getInstance().onPause();
        dismissGeoDialog();
        dismissPopUp();
        VLog.w(getClass(), "Error code on website " + errorCode);
        loadUrl(data);
    }

    /**
     * Loads the URL from the event only when it is non-empty. The event is removed even when
     * nothing was loaded, so an empty event is not delivered again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onGeoCheckSuccessEvent(GeoCheckSuccessEvent geoCheckSuccessEvent) {
        if (geoCheckSuccessEvent != null && !TextUtils.isEmpty(geoCheckSuccessEvent.getUrl())) {
            loadUrl(geoCheckSuccessEvent.getUrl());
        } else {
            VLog.w(getClass(), "onGeoCheckSuccessEvent received url null or empty");
        }

        if (geoCheckSuccessEvent != null)
            EventBus.getDefault().removeStickyEvent(geoCheckSuccessEvent);

    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onDismissGeoDialogEvent(DismissGeoDialogEvent dismissGeoDialogEvent) {
        dismissGeoDialog();
        EventBus.getDefault().removeStickyEvent(dismissGeoDialogEvent);
    }


    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onDismissPopUpEvent(DismissPopUpEvent dismissPopUpEvent) {
        dismissPopUp();
        EventBus.getDefault().removeStickyEvent(dismissPopUpEvent);
    }

    /**
     * Does nothing when the WebView is null, which is the case before initUI and after onDestroy.
     * The viewport settings are applied again before each load, and a pending loading dialog is
     * dismissed once the load starts.
     */
    public void loadUrl(String url) {
        if (mWebView != null) {
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            Utils.setCredentials(url);
            mWebView.loadUrl(url);
            dismissLoadingDialog();
        }
    }

    /**
     * Reloads the site root, or the pending html_url, with the full query suffix; geo checks are
     * stopped before leaving the current page. On Marshmallow and later nothing happens while
     * permissions are missing, and any exception is logged instead of being thrown.
     */
    private void loadMainPage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isAllGranted = Utils.CasinoPermissions.isAllPermissionGranted(this);
            if (isAllGranted) {
                try {
                    GeoCheckScheduler.getInstance().stop();
                    mWebView.loadUrl(buildMainPageUrl(this, html_url));
                    // Cleared only after the load call, so buildMainPageUrl has already used the
                    // pending target.
                    html_url = null;
                } catch (Exception e) {
                    VLog.d(getClass(), "Error in loadMainPage() we were caught" + e);
                }
            }
        } else {
            GeoCheckScheduler.getInstance().stop();
            if (mWebView != null) {
                mWebView.loadUrl(buildMainPageUrl(this, html_url));
                html_url = null;
            }
        }
    }

    /**
     * GameWebViewClient handles the key first, for example Back for in-page navigation; when it
     * returns false, the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mGameWebViewClient != null && mWebView != null) {
            return mGameWebViewClient.onKeyDown(mWebView, keyCode, event) || super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    //Shows session duration dialog
    @Override
    public void showPopUp(View.OnClickListener onClickListener, long startSessionTime, String sessionKey) {
        // Shows the session-duration dialog only while the session scheduler reports being in a
        // game, and never while the geo-check dialog is visible. A new dialog gets the session
        // start, key, client time and listener, and is registered as an observer of both scheduler
        // observables so it receives their updates. An existing dialog is reused as it is.
        PopUpDialog popUpDialog = (PopUpDialog) getSupportFragmentManager().findFragmentByTag(PopUpDialog.getTagValue());
        GeoCheckPopUpDialog geoCheckDialog = (GeoCheckPopUpDialog) getSupportFragmentManager().findFragmentByTag(GeoCheckPopUpDialog.getTagValue());

        if (geoCheckDialog != null && geoCheckDialog.isVisible()) {
            VLog.d(getClass(), "GeoCheckPopUpDialog is showing, disabled display sessionDuration dialogue");
            return;
        }

        if (popUpDialog == null) {
            popUpDialog = new PopUpDialog();
            popUpDialog.setStartSessionTime(startSessionTime);
            popUpDialog.setSessionKey(sessionKey);
            popUpDialog.setmClientTime(mClientTime);
            popUpDialog.setOnClickListener(onClickListener);
            SessionDurationScheduler.getInstance().getHelperSessionTime().addObserver(popUpDialog);
            SessionDurationScheduler.getInstance().getHelperSessionKeyObservable().addObserver(popUpDialog);
            VLog.d(getClass(), "Session duration dialog created");
        }

        if (SessionDurationScheduler.getInstance().isIsInGame()) {
            // Checking isAdded prevents a second show while an earlier show transaction is still
            // pending and the dialog is not yet visible.
            if (!popUpDialog.isVisible() && !popUpDialog.isAdded()) {

                // show throws once the activity's state is saved or the activity is destroyed; the
                // exception is logged and the dialog is not shown.
                try {
                    popUpDialog.show(getSupportFragmentManager(), PopUpDialog.getTagValue());
                    VLog.d(getClass(), "Session duration dialog shown");
                } catch (Exception e) {
                    e.printStackTrace();
                    VLog.d(getClass(), "Exception - getFragmentManager(): Activity has been destroyed");
                }

            }
        }
    }

    @Override
    public void showGeoCheck() {
        GeoCheckPopUpDialog geoCheckDialog = (GeoCheckPopUpDialog) getSupportFragmentManager().findFragmentByTag(GeoCheckPopUpDialog.getTagValue());

        // Reuses a dialog the fragment manager already holds, for example after a configuration
        // change, so only one geo dialog exists.
        if (geoCheckDialog == null) {
            geoCheckDialog = new GeoCheckPopUpDialog();
        } else {
            VLog.d(getClass(), "GeoCheck was got from fragmentManager and was shown");
        }

        if (!geoCheckDialog.isVisible() && !geoCheckDialog.isAdded()) {
            try {
                geoCheckDialog.show(getSupportFragmentManager(), GeoCheckPopUpDialog.getTagValue());
                VLog.d(getClass(), "GeoCheckPopUpDialog dialog shown");
            } catch (Exception e) {
                e.printStackTrace();
                VLog.d(getClass(), "Exception - getFragmentManager(): Activity has been destroyed");
            }
        }
    }

    /**
     * The loading dialog appears only when the device is online over a mobile network; on Wi-Fi or
     * with no connection nothing is shown.
     */
    @Override
    public void showLoadingDialog() {
        if (isOnline(getApplicationContext())) {
            ConnectivityManager cm =
                    (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // activeNetwork is not null here, because isOnline just returned true for the same
            // active network.
            boolean isMobile = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;

            if (isMobile) {
                LoadingDialog loadingDialog = (LoadingDialog) getSupportFragmentManager().findFragmentByTag(LoadingDialog.getTagValue());
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog();
                }

                if (!loadingDialog.isAdded() && !loadingDialog.isVisible()) {
                    try {
                        loadingDialog.show(getSupportFragmentManager(), LoadingDialog.getTagValue());
                        VLog.d(getClass(), "LoadingDialog is show");
                    } catch (Exception e) {
                        e.printStackTrace();
                        VLog.d(getClass(), "Exception - getFragmentManager(): Activity has been destroyed");
                    }
                }
            }


        }
    }


    /**
     * Does nothing while online, so a late call after the connection returns shows no dialog.
     */
    @Override
    public void showNoConnectionDialog() {
        if (!isOnline(getApplicationContext())) {
            NoConnectionDialog noConnectionDialog =
                    (NoConnectionDialog) getSupportFragmentManager().findFragmentByTag(NoConnectionDialog.getTagValue());
            if (noConnectionDialog == null) {
                noConnectionDialog = new NoConnectionDialog();
            }

            if (!noConnectionDialog.isAdded() && !noConnectionDialog.isVisible()) {
                try {
                    noConnectionDialog.show(getSupportFragmentManager(), NoConnectionDialog.getTagValue());
                    VLog.d(getClass(), "NoConnectionDialog is show");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Dismisses only a dialog that is attached; calling this when none is shown is harmless. The
     * other dismiss methods follow the same pattern.
     */
    @Override
    public void dismissGeoDialog() {
        GeoCheckPopUpDialog geoCheckPopUpDialog = (GeoCheckPopUpDialog) getSupportFragmentManager().
                findFragmentByTag(GeoCheckPopUpDialog.getTagValue());
        if (geoCheckPopUpDialog != null && geoCheckPopUpDialog.isAdded()) {
            VLog.d(getClass(), "GeoCheck dialog is hidden");
            geoCheckPopUpDialog.dismiss();
        }
    }

    @Override
    public void dismissPopUp() {
        PopUpDialog popUpDialog = (PopUpDialog) getSupportFragmentManager().
                findFragmentByTag(PopUpDialog.getTagValue());
        if (popUpDialog != null && popUpDialog.isAdded()) {
            VLog.d(getClass(), "Session duration dialog is hidden");
            popUpDialog.dismiss();
        }
    }

    @Override
    public void dismissNoConnectionDialog() {
        NoConnectionDialog noConnectionDialog =
                (NoConnectionDialog) getSupportFragmentManager().findFragmentByTag(NoConnectionDialog.getTagValue());
        if (noConnectionDialog != null && noConnectionDialog.isAdded()) {
            VLog.d(getClass(), "NoConnection dialog is hidden");
            noConnectionDialog.dismiss();
            // The loading dialog is closed together with the no-connection dialog, so neither
            // stays over the page once the connection is back.
            dismissLoadingDialog();
        }
    }

    @Override
    public void dismissLoadingDialog() {
        LoadingDialog loadingDialog = (LoadingDialog) getSupportFragmentManager().
                findFragmentByTag(LoadingDialog.getTagValue());
        if (loadingDialog != null && loadingDialog.isAdded()) {
            VLog.d(getClass(), "Loading dialog is hidden");
            loadingDialog.dismiss();
        }
    }

    /**
     * Same reuse-by-tag pattern as the other dialogs: an attached dialog is left alone, and a show
     * after the state is saved is caught and logged.
     */
    @Override
    public void showReconnectDialog() {

        ReconnectDialog reconnectDialog = (ReconnectDialog) getSupportFragmentManager().findFragmentByTag(ReconnectDialog.getTagValue());
        if (reconnectDialog == null) {
            reconnectDialog = new ReconnectDialog();
        }

        if (!reconnectDialog.isAdded() && !reconnectDialog.isVisible()) {
            VLog.d(getClass(), "ReconnectDialog is show");
            try {
                reconnectDialog.show(getSupportFragmentManager(), ReconnectDialog.getTagValue());
                VLog.d(getClass(), "ReconnectDialog is show");
            } catch (Exception e) {
                e.printStackTrace();
                VLog.d(getClass(), "Exception - getFragmentManager(): Activity has been destroyed");
            }
        }
    }

    @Override
    public void dismissReconnectDialog() {
        ReconnectDialog reconnectDialog = (ReconnectDialog) getSupportFragmentManager().
                findFragmentByTag(ReconnectDialog.getTagValue());
        if (reconnectDialog != null && reconnectDialog.isAdded()) {
            VLog.d(getClass(), "ReconnectDialog is hidden");
            reconnectDialog.dismiss();
        }
    }

    /**
     * Resets the schedulers after the first load: session execution is disabled, the geo license
     * is cleared, the geo task is recreated, and both geo checks are stopped. On Marshmallow and
     * later this is skipped without permissions, the same condition under which initSchedulers
     * skips setup.
     */
    private void stopExecutorWhenStart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isAllGranted = Utils.CasinoPermissions.isAllPermissionGranted(getApplicationContext());
            if (isAllGranted) {
                SessionDurationScheduler.getInstance().setAllowExecute(false);
                GeoCheckScheduler.getInstance().setmLicense(null);
                GeoCheckScheduler.getInstance().recreateVelveTecTask(this);
                GeoCheckScheduler.getInstance().stop();
                GeoCheckScheduler.getInstance().stopSportsBookGeoCheck();
            }
        } else {
            SessionDurationScheduler.getInstance().setAllowExecute(false);
            GeoCheckScheduler.getInstance().setmLicense(null);
            GeoCheckScheduler.getInstance().recreateVelveTecTask(this);
            GeoCheckScheduler.getInstance().stop();
            GeoCheckScheduler.getInstance().stopSportsBookGeoCheck();
        }

    }

    /**
     * The WebView is detached from the layout, blanked, stripped of its clients and destroyed, so
     * no callback reaches the finished activity. The field is nulled afterwards, so loadUrl and
     * the delayed geo response no longer touch it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        RelativeLayout relativeLayout = findViewById(R.id.main);
        relativeLayout.removeView(mWebView);

        mWebView.removeAllViews();
        // Replacing the page before stopping ends any scripts and media of the old page.
        mWebView.loadUrl("about:blank");
        mWebView.stopLoading();
        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);
        mWebView.destroy();
        mWebView = null;
        VLog.d(getClass(), "onDestroy() were called");
    }

    /**
     * Registers for bus events, which delivers any sticky events posted while the activity was
     * stopped. When the activity comes back from being stopped during a game, the session
     * reconnects (on Marshmallow and later only with permissions), and the reconnect dialog is
     * shown in both cases.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        if (wasCalledOnRestar && SessionDurationScheduler.getInstance().isIsInGame()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Utils.CasinoPermissions.isAllPermissionGranted(getApplicationContext())) {
                    SessionDurationScheduler.getInstance().reconnect();
                }
            } else {
                SessionDurationScheduler.getInstance().reconnect();
            }
            showReconnectDialog();
            // Cleared, so a later plain onStart does not reconnect again.
            wasCalledOnRestar = false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStart runs right after this and checks the flag.
        wasCalledOnRestar = true;
        isAlreadyLoadData = false;
    }

    /**
     * The session scheduler is told about the pause only after the first load has created
     * GameWebViewClient, and on Marshmallow and later only with permissions. The geo scheduler
     * loses its error listener, and any exception from that call is ignored, so pausing can't fail
     * here.
     */
    @Override
    protected void onPause() {
        super.onPause();

        VLog.d(HTTP.class, "");

        isAlreadyLoadData = false;

        VLog.d(getClass(), "onPause()");
        if (mGameWebViewClient != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Utils.CasinoPermissions.isAllPermissionGranted(getApplicationContext())) {
                    SessionDurationScheduler.getInstance().onActivityPaused();
                }
            } else {
                SessionDurationScheduler.getInstance().onActivityPaused();
            }
        } else {
            VLog.d(getClass(), "mGameWebViewClient == null or \n" +
                    "We look forward to when the user gives permission(API=23).");
        }

        if (analyticsTracker != null) analyticsTracker.onPause(this);

        try {
            GeoCheckScheduler.getInstance().setmNativeAppError(null);
        } catch (Exception e) {

        }
    }

    /**
     * Stops all bus delivery and push reloads until the next start, and cancels the scheduled tax
     * service; sticky events posted in the meantime wait for onStart.
     */
    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onStop();
        if (analyticsTracker != null) analyticsTracker.onStop(this);
        TaxEventsSchedulerService.cancelTaxService(this);
    }

    /**
     * Returns the app to a logged-out state: cookies are removed, every dialog is dismissed,
     * restart and background markers are reset, and sticky events are dropped. Both schedulers are
     * then paused and logged out, which on Marshmallow and later happens only when permissions are
     * granted.
     */
    private void clearData() {
        clearOldCookie();
        wasScreenLock = true;
        dismissGeoDialog();
        dismissLoadingDialog();
        dismissNoConnectionDialog();
        dismissPopUp();
        dismissReconnectDialog();
        goInBackgroundTime = 0;
        wasCalledOnRestar = false;
        Utils.removeAllStickyEvents();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Utils.CasinoPermissions.isAllPermissionGranted(getApplicationContext())) {
                GeoCheckScheduler.getInstance().onPause();
                SessionDurationScheduler.getInstance().onPause();
                GeoCheckScheduler.getInstance().onUserLoggedOut();
                SessionDurationScheduler.getInstance().logOut();
            }
        } else {
            GeoCheckScheduler.getInstance().onPause();
            SessionDurationScheduler.getInstance().onPause();
            GeoCheckScheduler.getInstance().onUserLoggedOut();
            SessionDurationScheduler.getInstance().logOut();
        }
    }


    /**
     * Request code that onRequestPermissionsResult matches before handling a result.
     */
    private static final int PERMISSION_REQUEST = 0;

    /**
     * Asks only for permissions not yet granted. The "PERMISSION" flag, true by default, decides
     * whether the explanation dialog appears; after a denial with no rationale it is false, so no
     * dialog is shown and only the permission form stays visible.
     */
    private void requestPermissions() {
        String[] permissions = Utils.CasinoPermissions.getPermissionNotGranted(getApplicationContext());

        if (permissions != null && permissions.length > 0) {
            boolean permissionDialogWasCancel = PreferenceManager.getDefaultSharedPreferences(this).
                    getBoolean("PERMISSION", true);
            if (permissionDialogWasCancel) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                // The explanation cannot be dismissed, so its only way out is the grant button,
                // which opens the system permission request.
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.permission_title));
                builder.setMessage(String.format(getString(R.string.permission_msg), getString(R.string.app_name)));

                builder.setPositiveButton(getString(R.string.grant), (dialog, which) -> {
                    dialog.dismiss();
                    ActivityCompat.requestPermissions(MainActivity.this, permissions,
                            PERMISSION_REQUEST);
                });
                builder.create();
                builder.show();
            }
        } else {
            VLog.d(getClass(), "No Permission to request");
        }
    }

    /**
     * Once every permission is granted, the activity restarts from its current intent without
     * transition animations, so onCreate runs again and reaches the permission-gated load and
     * scheduler setup. Sticky events are cleared first so the new instance starts without old
     * events, and the first start is recorded after the restart has been scheduled.
     */
    private void onSuccessFullPermission() {
        Utils.removeAllStickyEvents();
        ((CasinoApplication) getApplicationContext()).configureLogging();
        if (rl_permissions_form != null) rl_permissions_form.setVisibility(View.GONE);

        //restart activity once all permissions are granted
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);

        AFUtils.saveFirstStart(this);

    }

    /**
     * Permission state is read again instead of trusting grantResults. On a denial, the result of
     * checkShowRationale is stored as the "PERMISSION" flag that decides whether
     * requestPermissions shows its dialog next time, and the permission form is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST) {
            boolean granted = Utils.CasinoPermissions.isAllPermissionGranted(getApplicationContext());
            if (granted) {
                onSuccessFullPermission();
            } else {
                boolean criticalPermissionDenied = checkShowRationale(permissions, this);
                if (criticalPermissionDenied) {
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putBoolean("PERMISSION", true).apply();
                } else {
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putBoolean("PERMISSION", false).apply();
                }
                if (rl_permissions_form != null) rl_permissions_form.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Returns false as soon as any permission is denied and the system would show no rationale for
     * it, which is the case after the user chose not to be asked again; otherwise it returns true.
     * Example: A granted and B denied with a rationale gives true; B denied without a rationale
     * gives false.
     */
    public static boolean checkShowRationale(@NonNull final String[] permissions, Activity activity) {
        boolean permissionsGranted = true;
        for (String permission : permissions) {
            // a granted permission has no rationale to show, so only the denied ones count
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                permissionsGranted = false;
                break;
            }
        }
        return permissionsGranted;
    }

    /**
     * Loads the URL carried by the event, then removes the sticky event so it is not loaded again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onLoadUrl(LoadUrlEvent loadUrl) {
        loadUrl(loadUrl.getUrl());
        EventBus.getDefault().removeStickyEvent(loadUrl);
    }

    /**
     * Receiving attribution parameters triggers a rebuild of the URL suffix and a new first-load
     * attempt. A null event is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onReceivedAParams(AFParamsEvent aFParamsEvent) {
        if (aFParamsEvent != null) {
            VLog.d(getClass(), "Received af_sub4 : " + aFParamsEvent.getSub4Param() +
                    ", from app : " + AFUtils.getBtag(this));
            //drop the cached url suffix so it is rebuilt, then load the site
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putString(MAIN_PAGE_PREFS, null)
                    .commit();

            // commit above is synchronous, so the worker thread started here already reads the
            // cleared suffix and includes the new btag parameters.
            tryExecuteUrl();

            EventBus.getDefault().removeStickyEvent(aFParamsEvent);

            VLog.d(getClass(),"onAFreceivedParams  done");
        } else {
            VLog.d(getClass(), "Something went wrong. af_sub4 wrong or params failed received" +
                    " or we already have btag");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onLoadMainPage(LoadMainPage loadMainPage) {
        loadMainPage();
        EventBus.getDefault().removeStickyEvent(loadMainPage);
    }

    /**
     * Shows the non-cancelable tax fragment with the event's text, URL, source and session key.
     * Events from "TaxRequestData" missing a message, button text or URL are dropped without a
     * dialog. While a tax fragment is visible the method returns without removing the sticky
     * event, so it is delivered again at the next onStart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onTaxEvent(TaxEvent taxEvent) {
        String message = taxEvent.getMessage();
        String button_text = taxEvent.getButtonText();
        String url = taxEvent.getUrl();
        String from = taxEvent.getFrom();
        if(from != null && !from.equalsIgnoreCase("") && from.equalsIgnoreCase("TaxRequestData")
                && (TextUtils.isEmpty(message) || TextUtils.isEmpty(button_text) || TextUtils.isEmpty(url))){
            VLog.d(getClass(),"Error while getting tax event data! \n" + taxEvent.toString());
            EventBus.getDefault().removeStickyEvent(taxEvent);
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment taxFragmentCheck = getSupportFragmentManager().findFragmentByTag(TaxFragment.FRAGMENT_TAG);
        if(taxFragmentCheck != null && taxFragmentCheck.isVisible()) {
            VLog.d(getClass(),"TaxEvents fragment is already showed! \n");
           return;
        }

        Bundle args = new Bundle();
        args.putString(TaxFragment.TAX_FRAGMENT_BUTTON_TEXT, taxEvent.getButtonText());
        args.putString(TaxFragment.TAX_FRAGMENT_MESSAGE, taxEvent.getMessage());
        args.putString(TaxFragment.TAX_FRAGMENT_URL, taxEvent.getUrl());
        args.putString("from", taxEvent.getFrom());
        args.putString("mSessionKey", taxEvent.getmSessionKey());

        // Arguments go in a bundle, so the fragment can rebuild itself after a configuration
        // change.
        TaxFragment taxFragment = TaxFragment.newInstance();
        taxFragment.setArguments(args);
        taxFragment.setCancelable(false);
        taxFragment.show(ft, TaxFragment.FRAGMENT_TAG);

        EventBus.getDefault().removeStickyEvent(taxEvent);
    }

    /**
     * Only action 1 shows the dialog and loads the event's URL; any other action is just logged
     * and removed. While the fragment is visible the method returns before removal, so the event
     * is kept.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onTaxIpSwitching(TaxIPSwitching taxIPSwitching) {
        VLog.d(getClass(),"Received SessionIPAction is: " + taxIPSwitching.getAction());
        if(taxIPSwitching.getAction() == 1) {
            VLog.d(getClass(),"Received SessionIPAction is Terminate. Start terminate session( using url: "
                    + taxIPSwitching.getUrl() + " ) and show dialog");
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment taxFragmentCheck = getSupportFragmentManager().findFragmentByTag(TaxIpActionFragment.FRAGMENT_TAG);
            if(taxFragmentCheck != null && taxFragmentCheck.isVisible()) {
                VLog.d(getClass(),"TaxIpActionFragment fragment is already showed! \n");
                return;
            }

            Bundle args = new Bundle();
            args.putString(TaxIpActionFragment.TAX_IP_ACTION_FRAGMENT_MESSAGE, taxIPSwitching.getMessage());

            TaxIpActionFragment taxIpActionFragment = TaxIpActionFragment.newInstance();
            taxIpActionFragment.setArguments(args);
            taxIpActionFragment.setCancelable(false);
            taxIpActionFragment.show(ft, TaxIpActionFragment.FRAGMENT_TAG);

            // The URL is loaded after the dialog, so the terminating request runs while the dialog
            // is in front.
            loadUrl(taxIPSwitching.getUrl());
        }

        EventBus.getDefault().removeStickyEvent(taxIPSwitching);
    }

    /**
     * Builds the text from the session duration and the losses value, for example "Session
     * duration: 30\nWager amount: 5", and shows it in a non-cancelable TaxIpActionFragment. It
     * checks the same tag as onTaxIpSwitching, so a visible IP-action dialog also holds this event
     * back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onRealityCheck(RealityCheckResponse realityCheckResponse) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment taxFragmentCheck = getSupportFragmentManager().findFragmentByTag(TaxIpActionFragment.FRAGMENT_TAG);
        if(taxFragmentCheck != null && taxFragmentCheck.isVisible()){
            VLog.d(getClass(),"Reality fragment is already showed! \n");
            return;
        }
        String message = "Session duration: " + realityCheckResponse.getSession_duration() +
                "\nWager amount: " + realityCheckResponse.getLosses();

        Bundle args = new Bundle();
        args.putString(TaxIpActionFragment.TAX_IP_ACTION_FRAGMENT_MESSAGE, message);

        TaxIpActionFragment taxIpActionFragment = TaxIpActionFragment.newInstance();
        taxIpActionFragment.setArguments(args);
        taxIpActionFragment.setCancelable(false);
        taxIpActionFragment.show(ft, TaxIpActionFragment.FRAGMENT_TAG);

        EventBus.getDefault().removeStickyEvent(realityCheckResponse);
    }

    /**
     * Shows a non-cancelable back-to-lobby dialog unless one is already visible, and resets the
     * geo-check timers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onBackToLobbyDialog(BackToLobbyDialogEvent backToLobbyDialogEvent) {
        VLog.d(getClass(), "onBackToLobbyDialog");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fBackToLobbyDialog = getSupportFragmentManager().findFragmentByTag(BackToLobbyDialog.class.getSimpleName());

        if (fBackToLobbyDialog != null && fBackToLobbyDialog.isVisible()) {
            VLog.d(getClass(), BackToLobbyDialog.class.getSimpleName() + " fragment is already showed! \n");
            return;
        }

        BackToLobbyDialog backToLobby = BackToLobbyDialog.newInstance();
        backToLobby.setCancelable(false);
        backToLobby.show(ft, BackToLobbyDialog.class.getSimpleName());

        GeoCheckScheduler.getInstance().resetGeoCheckTimers();
        EventBus.getDefault().removeStickyEvent(backToLobbyDialogEvent);
    }

    @Override
    public void runSportsGeoCheck() {
        // When the scheduler's check with true returns true, no dialog is shown; otherwise the
        // geo-check dialog appears.
        if (GeoCheckScheduler.getInstance().isAllowSportsbookPopUp(true)) return;

        showGeoCheck();
    }

    /**
     * After a one-second delay, the response is passed into the page as a 'portal.nativeMessage'
     * CustomEvent. result is inserted as raw JavaScript, so it must be text that parses as the
     * event's init object, for example a JSON object with a detail field. new Handler() uses the
     * calling thread's looper, and runOnUiThread moves the WebView call onto the main thread.
     */
    @Override
    public void recieveGeoCheckResponse(String result) {
        VLog.d(MainActivity.class, "recieveGeoCheckResponse: " + result);

        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the delay ends, so a WebView destroyed in the meantime is
                        // skipped.
                        if (mWebView != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final String loadURL = "javascript:window.dispatchEvent(new CustomEvent('portal.nativeMessage'," + result + "))";
                                    mWebView.loadUrl(loadURL);
                                }
                            });
                        }
                    }
                }, 1000);


    }

    @Override
    public void stopGeoCheck() {
        // The sportsbook geo check stops only when neither a real game nor the sportsbook requires
        // it.
        if (!GeoCheckScheduler.getInstance().isInRealGame() && !GeoCheckScheduler.getInstance().isGeoCheckRequiredForSportsBook()) {
            GeoCheckScheduler.getInstance().stopSportsBookGeoCheck();
        }
    }

    /**
     * Sends the WebView to the site's login page and shows a long toast.
     */
    @Override
    public void showLoginErrorPopUp() {
        mWebView.loadUrl("https://www.casino.example/login/");
        Toast.makeText(this, "Please Login... ", Toast.LENGTH_LONG).show();
    }


    /////////////////////////////APPSFLYER/////////////////////////////
    private void handleLinkFromAppsFlyer(){
        // Registers the attribution listener. Conversion data always saves af_sub4 as the btag. A
        // non-organic first launch with a deep_link_value is forwarded to onAppOpenAttribution as
        // a deferred deep link. Direct opens call onAppOpenAttribution themselves, and it loads
        // either the deep link or the site root.
        AppsFlyerLib.getInstance().registerConversionListener(this, new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                Utils.saveAppsFlyerBtag(getApplicationContext(), conversionData.get("af_sub4"));
                for (String attrName : conversionData.keySet()) {
                    Log.d("AppsFlyer_6.2.0", "Conversion attribute: " + attrName + " = " + conversionData.get(attrName));
                }
                // af_status must be present: requireNonNull throws when the key is missing, before
                // any branch runs.
                String afStatus = Objects.requireNonNull(conversionData.get("af_status")).toString();
                if (afStatus.equals("Non-organic")) {
                    String isFirstLaunch = Objects.requireNonNull(conversionData.get("is_first_launch")).toString();
                    if (isFirstLaunch.equals("true")) {
                        VLog.d(getClass(), "Conversion: First Launch");
                        if (conversionData.containsKey("deep_link_value")) {
                            Log.d("AppsFlyer_6.2.0","Conversion: This is deferred deep linking.");
                            Map<String, String> oneLinkData = new HashMap<>();
                            for (Map.Entry<String, Object> key : conversionData.entrySet()) {
                                // Values are turned into strings because onAppOpenAttribution
                                // takes a string map; a null value becomes "null".
                                oneLinkData.put(key.getKey(), String.valueOf(key.getValue()));
                            }
                            onAppOpenAttribution(oneLinkData);
                        }
                    } else {
                        Log.d("AppsFlyer_6.2.0", "Conversion: Not First Launch");
                    }
                }else{
                    Log.d("AppsFlyer_6.2.0", "Conversion: This is an organic install.");
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("AppsFlyer_6.2.0", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> oneLinkData) {

                // Deferred links still carry is_first_launch from the conversion data, so its
                // absence marks a direct open.
                if (!oneLinkData.containsKey("is_first_launch")) {
                    Log.d("AppsFlyer_6.2.0","onAppOpenAttribution: This is NOT deferred deep linking");
                }
                for (String attrName : oneLinkData.keySet()) {
                    String attrValue =  attrName + " = " + oneLinkData.get(attrName);
                    Log.d("AppsFlyer_6.2.0","Deeplink attribute: " + attrValue);
                }
                Log.d("AppsFlyer_6.2.0","onAppOpenAttribution: Deep linking into " + oneLinkData.get("deep_link_value"));
                // The deep link value replaces any pending target and is accepted only when its
                // host matches the site. Example: a site URL sets isOneLink and oneLinkUrl and is
                // loaded with the suffix; any other value is discarded and the site root is loaded
                // instead.
                html_url = oneLinkData.get("deep_link_value");
                if (html_url != null && URLUtil.isValidUrl(html_url) && Uri.parse(html_url).getHost().equalsIgnoreCase(Uri.parse("https://www.casino.example/").getHost()) ) {
                    isOneLink = true;
                    oneLinkUrl = html_url;
                    // Posted to the main-looper handler so the WebView is used on the main thread.
                    // A later tryExecuteUrl clears the handler and would drop this load if it is
                    // still pending.
                    handler.post(() -> loadUrl(buildMainPageUrl(getApplicationContext(), html_url)));
                } else {
                    // A rejected link leaves isOneLink and oneLinkUrl unchanged.
                    html_url = null;
                    handler.post(() -> loadUrl(buildMainPageUrl(getApplicationContext(), "https://www.casino.example/")));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("AppsFlyer_6.2.0","error onAttributionFailure : " + errorMessage);
            }
        });
    }

    /////////////////////RECEIVERS /////////////////////
    public class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the local reload broadcast registered in onResume. The notification open is
            // tracked, and a non-empty URL extra is loaded as it is, without the flag and host
            // checks that containsPushUrl applies.
            if (intent.getExtras() != null && intent.hasExtra("com.mohegansuncasino.proPUSH_URL")) {

                OtherLevels.getInstance().trackNotificationOpen(intent);

                String url = intent.getExtras().getString("com.mohegansuncasino.proPUSH_URL");
                if (!TextUtils.isEmpty(url)) {
                    loadUrl(url);
                }
            }
        }
    }

    /**
     * AsyncTask form of the worker and main-thread pair from setBackgroundRunnable and
     * setUIRunnable: the URL is built in the background and, after it completes, loaded with the
     * same client, cookie and scheduler steps.
     */
    class ExecuteUrl extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            // Reads html_url on the worker thread when the task runs.
            return buildMainPageUrl(getApplicationContext(), html_url);
        }

        @Override
        protected void onPostExecute(String url) {
            // Cleared before and after the load, the same as in setUIRunnable, so the pending
            // target is used only once.
            html_url = null;
            if (mWebView != null && !TextUtils.isEmpty(url)) {
                Utils.setCredentials(url);
                mWebView.loadUrl(url);
                html_url = null;
                mGameWebViewClient = new GameWebViewClient(MainActivity.this, MainActivity.this);
                mWebView.setWebViewClient(mGameWebViewClient);
            }

            CookieSyncManager.createInstance(MainActivity.this);
            mCookieSyncManager = CookieSyncManager.getInstance();
            mCookieSyncManager.startSync();

            clearOldCookie();
            stopExecutorWhenStart();
            super.onPostExecute(url);
        }
    }
}
