/*
 * Shared helpers. They parse cookies to feed login credentials to the schedulers, keep the
 * AppsFlyer btag in preferences, and parse site dates. They also check Play services and
 * permissions. setCredentials links the WebView's cookie store to GeoCheckScheduler and
 * SessionDurationScheduler, and acts only once both singletons can be obtained. All preferences
 * live in one private file.
 */
package com.jalvatro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.jalvatro.events.apps_flyer.AFParamsEvent;
import com.jalvatro.utils.user.AFUtils;
import com.jalvatro.utils.user.log.VLog;

import org.greenrobot.eventbus.EventBus;

import java.net.HttpCookie;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    private static final String PREFERENCES = "com.jalvatro.preferences";
    /** The site's date and time format, e.g. 2026-12-16 10:30:00. */
    private static final String SITE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The getInstance calls serve as a probe: a NullPointerException from either one means the
     * schedulers cannot be reached yet, and the answer is false.
     */
    public static boolean isSchedulersAlready() {
        try {
            GeoCheckScheduler.getInstance();
            SessionDurationScheduler.getInstance();
            return true;
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Hands the site's login cookies for this URL (user id, session key and the whole cookie) to
     * the schedulers; without them the schedulers keep what they have.
     */
    public static void setCredentials(String url) {
        // URLUtil.isNetworkUrl accepts only http and https, so about: or file: pages are skipped
        // before the cookie store is read.
        if (!URLUtil.isNetworkUrl(url) || !isSchedulersAlready()) return;
        String cookie = CookieManager.getInstance().getCookie(url);
        List<HttpCookie> cookies = parseCookies(cookie);
        String userId = getCookieValue(GameWebViewClient.SiteCookie.LG_CU_AID, cookies);
        String sessionKey = getCookieValue(GameWebViewClient.SiteCookie.LG_SESSION_KEY, cookies);
        // Both values must be present. A page that carries only one of them leaves the schedulers'
        // stored credentials untouched.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(sessionKey)) return;
        GeoCheckScheduler.getInstance().setCredential(userId, sessionKey);
        GeoCheckScheduler.getInstance().setCookie(cookie);
        SessionDurationScheduler.getInstance().setSessionKey(sessionKey);
    }

    /** @return the site URL's btag parameter, or null before AppsFlyer gave one */
    public static String getLGCUINFAsString(Context context) {
        // For example, a stored btag abc gives "btag=abc", while an empty or missing one gives
        // null.
        String btag = AFUtils.getBtag(context);
        return TextUtils.isEmpty(btag) ? null : "btag=" + btag;
    }

    /** Keeps AppsFlyer's af_sub4 as the btag, once, and has the site URL rebuilt with it. */
    public static void saveAppsFlyerBtag(Context context, Object sub4) {
        // Once the loaded flag is set, every later af_sub4 is ignored, so the first non-empty
        // value wins. The btag is saved before the flag and the event, so subscribers can read it
        // from preferences.
        if (sub4 == null || TextUtils.isEmpty(sub4.toString()) || AFUtils.isBtagLoaded(context)) return;
        AFUtils.saveBtag(context, sub4.toString());
        AFUtils.saveBtagLoaded(context);
        // Sticky, so a subscriber that registers after the conversion callback still gets the
        // value.
        EventBus.getDefault().postSticky(new AFParamsEvent(sub4.toString()));
    }

    public static void removeAllStickyEvents() {
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** @return the milliseconds until the given time; negative once it has passed */
    public static long getDelay(long targetEpochMillis) {
        // For example, a target 1500 ms ahead gives 1500 and one 200 ms ago gives -200; callers
        // must handle the negative case.
        return targetEpochMillis - System.currentTimeMillis();
    }

    public static long getMillisInDate(String dateText, String timeZoneId) throws ParseException {
        // A new SimpleDateFormat on each call, since the class is not thread-safe. Text not in the
        // site format throws ParseException, and TimeZone.getTimeZone falls back to GMT for an
        // unknown zone id.
        SimpleDateFormat format = new SimpleDateFormat(SITE_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.parse(dateText).getTime();
    }

    /** @return the named cookie's value in a Cookie header, or null */
    public static String getCookieToken(String cookieHeader, String name) {
        return getCookieValue(name, parseCookies(cookieHeader));
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Names are compared after trimming, with case kept. The first match wins, so a duplicated
     * name returns its first value; a null list or no match gives null.
     */
    public static String getCookieValue(String cookieName, List<HttpCookie> cookies) {
        if (cookies == null) return null;
        for (HttpCookie cookie : cookies) {
            if (cookie.getName().trim().equals(cookieName)) return cookie.getValue().trim();
        }
        return null;
    }

    /**
     * Splits a Cookie header on ';' and each pair at its first '=', so values may themselves
     * contain '='. For example, "a=1; b=x=y" gives a=1 and b=x=y. Pairs with no '=' or with
     * nothing before it (eq <= 0) are dropped, and a null or empty header gives an empty list.
     */
    private static List<HttpCookie> parseCookies(String cookieHeader) {
        List<HttpCookie> cookies = new ArrayList<>();
        if (TextUtils.isEmpty(cookieHeader)) return cookies;
        for (String pair : cookieHeader.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) cookies.add(new HttpCookie(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim()));
        }
        return cookies;
    }

    public static boolean checkPlayServices(Activity activity) {
        // Any status other than SUCCESS, including one that only asks for an update, counts as
        // unavailable and is logged.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) VLog.i(Utils.class, "Play services status " + status);
        return status == ConnectionResult.SUCCESS;
    }

    /** The permissions the geolocation check needs. */
    public static class CasinoPermissions {
        private static final String[] PERMISSIONS = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE
        };

        public static boolean isAllPermissionGranted(Context context) {
            return getPermissionNotGranted(context).length == 0;
        }

        /**
         * Keeps the order of PERMISSIONS, so the result can go straight to a permission request;
         * it is empty when everything is granted, which is what isAllPermissionGranted tests.
         */
        public static String[] getPermissionNotGranted(Context context) {
            List<String> missing = new ArrayList<>();
            for (String permission : PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                    missing.add(permission);
            }
            return missing.toArray(new String[0]);
        }
    }
}
