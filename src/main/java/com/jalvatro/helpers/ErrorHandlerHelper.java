/*
 * Lazy singleton that decides whether a response code has to be shown through the site.
 */
package com.jalvatro.helpers;

import android.content.Context;

import com.jalvatro.utils.user.log.VLog;

public class ErrorHandlerHelper {
    private static ErrorHandlerHelper instance;

    public static synchronized ErrorHandlerHelper getInstance() {
        if (instance == null) instance = new ErrorHandlerHelper();
        return instance;
    }

    /**
     * @return true for a server error code, which the site has to show; false for 0 and for the
     * app's own negative markers (-1 no reply, -2 no code)
     */
    public boolean errorReader(Context context, int responseCode) {
        VLog.d(getClass(), "Response code " + responseCode);
        // Only the sign matters: for example, 403 or 500 gives true, while 0, -1 and -2 give
        // false.
        return responseCode > 0;
    }
}
