/*
 * Holds the site's fixed addresses: the base domain strings, the path suffixes appended to them,
 * query templates filled with String.format, and pages bundled in the app's assets. Callers join
 * these constants by plain string concatenation. Both domains already end in "/", so a suffix's
 * leading slash decides what the joined URL looks like.
 */
package com.jalvatro.net;

@SuppressWarnings("ALL")
public class LinksDatabase {

    public static final String HOME_SITE_DOMAIN = "https://www.casino.example/";
    public static final String WEB_SITE_DOMEN = "https://www.casino.example/";

    /**
     * Some suffixes start with "/" and some do not. HOME_SITE_DOMAIN + LOG_OUT gives
     * ".../logout/", while HOME_SITE_DOMAIN + LOGIN gives ".../" followed by "/login/", with two
     * slashes.
     */
    public static class WebsiteSuffixes {
        public static final String LOGIN = "/login/";
        public static final String DEPOSIT_OR_WITHDRAWAL = "/cashier/";
        public static final String WELCOME_BACK = "login/welcome-back/";
        public static final String REAL_GAME = "/play/real/";
        public static final String FREE_GAME = "play/free/";
        public static final String MANUAL_GEO_CHECK = "/account/geocheck-manual/";
        public static final String REGISTER = "/signup/";
        public static final String SUFIX_LOBBYURL = "lobbyurl";
        public static final String SUFIX_NATIVE_APP = "nativeApp";
        public static final String LOG_OUT = "logout/";
        public static final String LOG_IN = "login/";

        public static final String CASHIER_DEPOSIT_SUCCESS = "/cashier/deposit/success/";

        public static final String LOGIN_READY = "/login/ready/";
        public static final String SIGNUP_READY = "/signup/ready/";

        public static final String SIMULATION_TESTING = "";
    }

    public static class RequestingSuffixes {

        /**
         * Each %s is filled in order by String.format: first the session id, then, for GEO_CHECK
         * only, the packet.
         */
        public static final String GEO_CHECK = "request=geocheck&sid=%s&packet=%s";
        public static final String GEO_LICENSE = "request=geoLicense&sid=%s";
        public static final String SESSION_DURATION = "request=getSessionTime&sid=%s";
        public static final String SERVER_REQUEST = "native/?nativeApp=true";
    }

    public static class TemplatePages {
        public static final String GEO_CHECK_PAGE = "file:///android_asset/geocheck.html";
        public static final String GEO_CHECK_TIME_OUT = "file:///android_asset/geocheck_timeout.html";
        public static final String CONNECTION_ERROR_PAGE = "file:///android_asset/connection-error.html";
    }
}
