/*
 * Host stand-in (stubs/): does the Android host's part for the app in Robolectric, for the tests
 * and the launcher: starts the two stand-in servers on loopback, grants permissions as a user
 * would, launches MainActivity, plays the WebView's part for the pages the app loads (its
 * WebViewClient's page callbacks), the device's part for the geolocation (GPS and network fixes
 * once the SDK listens), the system's for alarms as time passes and for started services,
 * AppsFlyer's for its conversion callbacks, and reads what is on screen. See the README.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalvatro.CasinoComponentLoader;
import com.jalvatro.MainActivity;
import com.jalvatro.R;
import com.jalvatro.services.TaxEventsSchedulerService;

import io.branch.referral.Branch;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.casino.CasinoSite;
import stubs.vendor.VendorServices;

public class Host {
    public static final String SITE = CasinoSite.SITE;
    /** Where the device is: inside the casino site's allowed area. */
    public static volatile double latitude = 41.49, longitude = -72.09;
    /** Whether the device gets fixes at all. */
    public static volatile boolean locating = true;

    /** The stand-in servers when this host started them itself; else null. */
    public VendorServices vendor;
    public CasinoSite casino;
    public final String casinoUrl;
    public ActivityController<MainActivity> controller;
    /** The session key of the last login. */
    public String session;
    /** How much time has passed (passTime), in milliseconds: how far the host's clock is ahead. */
    private long clock;
    /** When each alarm that the host has seen is due on its clock. */
    private final Map<ShadowAlarmManager.ScheduledAlarm, Long> due = new IdentityHashMap<>();

    /** Starts both stand-in servers on free loopback ports. */
    public static Host withServers() throws IOException {
        VendorServices vendor = new VendorServices(0);
        CasinoSite casino = new CasinoSite(0, vendor.url());
        Host host = new Host(casino.url());
        host.vendor = vendor;
        host.casino = casino;
        return host;
    }

    /** Points the app (casino.server) at a running casino site stand-in. */
    public Host(String casinoUrl) {
        this.casinoUrl = casinoUrl;
        System.setProperty(CasinoComponentLoader.CASINO_SERVER_PROPERTY, casinoUrl);
        // what the app does at its start when the setting is there; here the setting comes later
        Branch.getInstance().disableTracking(true);
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Ends the activity and the servers, and drops the app's singletons for the next run. */
    public void stop() {
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        System.clearProperty(CasinoComponentLoader.CASINO_SERVER_PROPERTY);
        if (casino != null) casino.stop();
        if (vendor != null) vendor.stop();
        EventBus.getDefault().removeAllStickyEvents();
        MainActivity.isOneLink = false;
        MainActivity.oneLinkUrl = null;
        for (String name : new String[]{"com.jalvatro.GeoCheckScheduler", "com.jalvatro.SessionDurationScheduler",
                "com.jalvatro.analytics.OtherLevelsTracker", "com.jalvatro.analytics.AnalyticsTrackerResorts",
                "com.otherlevels.android.sdk.OtherLevels"}) {
            try {
                Field instance = Class.forName(name).getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // a new AppsFlyer instance, as in a new process (found by its type, the SDK's fields being obfuscated)
        Class<?> sdk = AppsFlyerLib.getInstance().getClass();
        for (Field field : sdk.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == sdk) {
                field.setAccessible(true);
                try {
                    field.set(null, sdk.getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    public MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> webView().getUrl() != null || shadowOf(webView()).getLastLoadedUrl() != null, 100);
        return controller.get();
    }

    /** The message of the alert dialog on screen, or null. */
    public String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * The user's part in the permission dialog: its button asks the system, and the user grants
     * or denies. Granting restarts the activity, as the app asks.
     */
    public void answerPermissions(boolean grant) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String[] asked = shadowOf(activity()).getLastRequestedPermission().requestedPermissions;
        // A new int array is all zeros, and zero is PERMISSION_GRANTED, so the granting path needs
        // no fill.
        int[] results = new int[asked.length];
        if (grant) grantPermissions();
        else java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        activity().onRequestPermissionsResult(shadowOf(activity()).getLastRequestedPermission().requestCode, asked, results);
        idle();
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (grant && restart != null) {
            controller.pause().stop().destroy();
            controller = Robolectric.buildActivity(MainActivity.class, restart).setup();
            idleUntil(() -> loadedUrl() != null, 100);
        }
    }

    /** Launched with the permissions granted and its first page finished. */
    public void launchGranted() {
        grantPermissions();
        launch();
        finishPage();
    }

    /** ... and logged in on the site. */
    public void launchLoggedIn(String user) throws IOException {
        launchGranted();
        login(user);
        click(SITE + "login/ready/");
    }

    public MainActivity activity() {
        return controller.get();
    }

    public WebView webView() {
        return activity().findViewById(R.id.webview);
    }

    public String loadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** The WebView's part: the page it was told to load starts and finishes. */
    public void finishPage() {
        WebView web = webView();
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        idle();
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        idle();
    }

    /** A link on the page: the app's client decides; a link it does not take over loads. */
    public void click(String url) {
        WebView web = webView();
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
            web.loadUrl(url);
            finishPage();
        }
        idle();
    }

    /** The site's login: the session cookies it sets in the WebView. */
    public String login(String user) throws IOException {
        JsonObject cookies = new Gson().fromJson(post(casinoUrl + "/login", "user=" + user), JsonObject.class);
        CookieManager manager = CookieManager.getInstance();
        for (String name : cookies.keySet()) manager.setCookie(SITE, name + "=" + cookies.get(name).getAsString());
        session = cookies.get("LG_SESSION_KEY").getAsString();
        return session;
    }

    /** Sets what the site reports for the session, e.g. "taxLocked=true". */
    public void siteStatus(String form) throws IOException {
        post(casinoUrl + "/stub/status", "sid=" + session + "&" + form);
    }

    public static String post(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (var in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * AppsFlyer's part: the attribution service answers the conversion listener that the app
     * registered (found by its type, the SDK's fields being obfuscated).
     */
    public AppsFlyerConversionListener appsFlyerListener() throws IllegalAccessException {
        Object sdk = AppsFlyerLib.getInstance();
        for (Field field : sdk.getClass().getDeclaredFields()) {
            if (field.getType() == AppsFlyerConversionListener.class) {
                field.setAccessible(true);
                return (AppsFlyerConversionListener) field.get(sdk);
            }
        }
        throw new IllegalStateException("no conversion listener registered");
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    /** The system's part for started services: the tax service runs its intent. */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Any other started service is taken off the queue and never run, unlike on a device,
            // where the system would start it.
            if (TaxEventsSchedulerService.class.getName().equals(intent.getComponent().getClassName()))
                Robolectric.buildService(TaxEventsSchedulerService.class, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Time passes as on a device: the app's alarms (all on the wall clock) that fall due within it
     * fire in time order, a repeating one at each of its intervals, and the work each starts runs;
     * the main looper and the site's clock move with them. The app asked for each alarm at some
     * time of this machine's clock, which does not move here: an alarm is due as long after the
     * host first sees it as the app asked.
     */
    public void passTime(Duration duration) {
        long end = clock + duration.toMillis();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        while (true) {
            long now = System.currentTimeMillis();
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
                due.computeIfAbsent(a, k -> clock + Math.max(0, a.triggerAtTime - now));
            ShadowAlarmManager.ScheduledAlarm next = alarms.getScheduledAlarms().stream()
                    .filter(a -> due.get(a) <= end).min(Comparator.comparingLong(due::get)).orElse(null);
            if (next == null) break;
            if (due.get(next) > clock) {
                moveClockTo(due.get(next)); // the main looper's work until then may change the alarms
                continue;
            }
            alarms.fireAlarm(next);
            if (next.interval > 0) {
                for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
                    if (a.operation == next.operation) due.putIfAbsent(a, due.get(next) + next.interval);
            }
            settle();
        }
        moveClockTo(end);
        settle();
    }

    private void moveClockTo(long time) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(time - clock));
        try {
            if (time != clock) post(casinoUrl + "/stub/clock", "ahead=" + time);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        clock = time;
    }

    /** Gives background work (HTTP calls, the tax service) time to come back to the main thread. */
    public void settle() {
        idleUntil(() -> false, 25);
    }

    /**
     * Idles the main looper while background work runs, giving GPS and network fixes whenever the
     * geolocation SDK listens for them, until the condition holds or the tries run out.
     */
    public boolean idleUntil(BooleanSupplier condition, int tries) {
        for (int i = 0; i < tries; i++) {
            idle();
            if (condition.getAsBoolean()) return true;
            locateDevice();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        idle();
        return condition.getAsBoolean();
    }

    /** The device's part: GPS and network fixes, once something listens for them. */
    public static void locateDevice() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        if (locating && !shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()) {
            shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 12));
            shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 60));
        }
    }

    private static Location fix(String provider, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    public <T extends Fragment> T fragment(String tag) {
        @SuppressWarnings("unchecked")
        T fragment = (T) activity().getSupportFragmentManager().findFragmentByTag(tag);
        return fragment;
    }

    /** The tags of the dialogs on screen. */
    public List<String> dialogs() {
        List<String> tags = new ArrayList<>();
        for (Fragment f : activity().getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.isAdded()) tags.add(f.getTag());
        }
        return tags;
    }

    public boolean visible(int id) {
        View view = activity().findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
