/*
 * Parses one URL at construction. Query values are read on demand from the parsed Uri, while
 * LG_SUP, LG_CU_AID and a VIP summary are read once from the WebView cookies for that URL and
 * cached in fields. A failure while reading cookies is logged, and the fields not yet set stay
 * null, so callers get null rather than an exception. The trackers create a new instance for each
 * URL and call only the getters they need.
 */
package com.jalvatro.analytics;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.jalvatro.Utils;
import com.jalvatro.utils.user.log.VLog;

import java.net.HttpCookie;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Reads values from a web link's query and the site cookies
 */
public class ParserURL {
    private String mLG_SUP = null;
    private String mLG_CU_AID = null;
    private String mVipSummaryVar;
    /**
     * Stays null for a null or empty URL, which makes every query getter return null, and 0.0 for
     * revenue.
     */
    private Uri uri;

    ParserURL(String url) {
        if (!TextUtils.isEmpty(url)) {
            uri = Uri.parse(url);
        }
        initValues(url);
    }

    private void initValues(String url) {

        try {
            // Cookie acceptance is switched on for the whole WebView cookie store before this
            // URL's cookies are read.
            CookieManager.getInstance().setAcceptCookie(true);
            String strCookies = CookieManager.getInstance().getCookie(url);
            List<HttpCookie> listCookies = null;

            if (strCookies != null) {

                // The cookie string is split on ; and each pair on =. A pair with no text after =
                // is skipped, and a value containing = keeps only the text before its next =.
                StringTokenizer st = new StringTokenizer(strCookies, ";");
                listCookies = new LinkedList<>();

                while (st.hasMoreTokens()) {
                    String cookie = st.nextToken();

                    String[] cookieSplit = cookie.split("=");
                    if (cookieSplit.length > 1) {
                        listCookies.add(new HttpCookie(cookieSplit[0], cookieSplit[1]));
                    }
                }
            }

            // Both fields stay null when no cookie string came back or no pair was parsed.
            if (listCookies != null && listCookies.size() != 0) {

                mLG_SUP = Utils.getCookieValue(SiteCookie.LG_SUP, listCookies);
                mLG_CU_AID = Utils.getCookieValue(SiteCookie.LG_CU_AID, listCookies);
            }

            if (listCookies != null && listCookies.size() != 0
                    && Utils.getCookieValue(SiteCookie.LG_CU_INF, listCookies) != null) {

                String summaryCookieValue = Utils.getCookieValue(SiteCookie.LG_CU_INF, listCookies);
                // The -1 limit keeps empty fields, and fields 1, 8 and 9 are joined with colons,
                // so a|b|c|d|e|f|g|h|i|j gives b:i:j. A value with fewer than ten fields throws,
                // and the catch below logs it, leaving mVipSummaryVar null.
                String[] lgCuInfSplit = summaryCookieValue.split("\\|", -1);
                String vipSummaryStringValue = lgCuInfSplit[1] + ":" + lgCuInfSplit[8] + ":" + lgCuInfSplit[9];

                mVipSummaryVar = vipSummaryStringValue.replace("\"", "");

            } else {
                VLog.i(getClass(), "Cookie error");
            }

        } catch (Exception e) {
            VLog.e(getClass(), "Cant parse url : " + url, e);
        }
    }


    String getLG_SUP() {
        return mLG_SUP;
    }


    String getLG_CU_AID() {
        return mLG_CU_AID;
    }


    String getVipSummaryVar() {
        return mVipSummaryVar;
    }


    /**
     * Returns 0.0 when amount_local is missing or not a number; Double.valueOf throws on null, and
     * that is caught here.
     */
    double getRevenueVar() {
        String amountLocalVar = getValueByName("amount_local");
        double amountLocal = 0;

        try {
            amountLocal = Double.valueOf(getValueByName("amount_local"));
        } catch (Exception e) {
            VLog.e(getClass(), "Cant convert revenue: " + amountLocalVar, e);
            VLog.e(getClass(), "Set default(error) revenue: " + amountLocal);
        }

        return amountLocal;
    }


    String getCurrencyCodeVar() {
        return getValueByName("amount_currency");
    }


    String getDepositRefIdVar() {
        return getValueByName("payment_ref");
    }


    String getDepTypeVar() {
        return getValueByName("dep_type");
    }


    String getPaymentSortVar() {
        return getValueByName("payment_sort");
    }


    /**
     * Returns null when the URI is unset (the NullPointerException is caught here) or the key is
     * absent. getQueryParameter already decodes the value.
     */
    private String getValueByName(String key) {
        String result;

        try {
            result = uri.getQueryParameter(key);
        } catch (NullPointerException e) {
            VLog.e(getClass(), "Error while getting " + key, e);
            result = null;
        }

        return result;
    }


    /**
     * <p>This class define key name of the site cookie.</p>
     */
    private static class SiteCookie {
        private static final String LG_SUP = "LG_SUP";
        private static final String LG_CU_AID = "LG_CU_AID";
        private static final String LG_CU_INF = "LG_CU_INF";
    }

}
