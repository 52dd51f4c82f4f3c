/*
 * Lazy singleton that stops every periodic job in one call. It pauses the geocheck scheduler,
 * cancels the session timers and cancels the tax service, in that order.
 */
package com.jalvatro.helpers;

import android.content.Context;

import com.jalvatro.GeoCheckScheduler;
import com.jalvatro.SessionDurationScheduler;
import com.jalvatro.services.TaxEventsSchedulerService;
import com.jalvatro.utils.user.log.VLog;

public class PeriodicRequestsHelper {
    private static PeriodicRequestsHelper instance;

    public static synchronized PeriodicRequestsHelper getInstance() {
        if (instance == null) instance = new PeriodicRequestsHelper();
        return instance;
    }

    /** Stops the geocheck alarm, the session timers and the tax service. */
    public void stopAllSchedullers(Context context) {
        VLog.d(getClass(), "stopAllSchedullers()");
        GeoCheckScheduler.getInstance().onPause();
        SessionDurationScheduler.getInstance().cancelTask(context);
        TaxEventsSchedulerService.cancelTaxService(context);
    }
}
