/*
 * Stand-in (stubs/): AppsFlyer's Play licensing module, which the served AppsFlyer SDK calls when
 * it starts and which is not served. There is no licensing service here: every check is refused.
 * See the README.
 */
package com.appsflyer.lvl;

import android.content.Context;

public class AppsFlyerLVL {

    /** Told the outcome of a licence check. */
    public interface resultListener {
        void onLvlResult(String signedData, String signature);

        void onLvlFailure(Exception e);
    }

    public static void checkLicense(long nonce, Context context, resultListener listener) {
        // Ignores nonce and context; the real module uses them to query Play licensing.
        listener.onLvlFailure(new IllegalStateException("The licensing service is not available"));
    }
}
