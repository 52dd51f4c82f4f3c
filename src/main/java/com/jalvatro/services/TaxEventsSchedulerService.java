/*
 * Polls the server about the logged-in session every two minutes and turns each answer into app
 * events. An exact AlarmManager alarm fires a PendingIntent that starts this IntentService with
 * the session key and cookie as extras. onHandleIntent schedules the next alarm before sending the
 * status request, so polling goes on whether or not the request succeeds. The response leads to a
 * reality-check acknowledgement, an IP-change action (logout or a re-geo broadcast) or a tax-event
 * notice posted on the EventBus after a delay set by the server. A logout or a locked tax event
 * cancels the alarm, and the time before another re-geo broadcast is allowed is kept in shared
 * preferences, which outlive each service instance.
 */
package com.jalvatro.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.jalvatro.CasinoComponentLoader;
import com.jalvatro.GameWebViewClient;
import com.jalvatro.GeoCheckScheduler;
import com.jalvatro.Utils;
import com.jalvatro.events.tax_events.TaxEvent;
import com.jalvatro.events.tax_events.TaxIPSwitching;
import com.jalvatro.helpers.ErrorHandlerHelper;
import com.jalvatro.net.LinksDatabase;
import com.jalvatro.net.models.DismissGeoDialogEvent;
import com.jalvatro.net.models.realitycheck.IpStatus;
import com.jalvatro.net.models.realitycheck.RealityCheck;
import com.jalvatro.net.models.realitycheck.RealityCheckResponse;
import com.jalvatro.net.models.realitycheck.SessionRequest;
import com.jalvatro.net.models.realitycheck.SessionRequestData;
import com.jalvatro.net.models.realitycheck.TaxEventStatus;
import com.jalvatro.net.models.tax.TaxEventCheckResponse;
import com.jalvatro.net.models.tax.TaxRequestData;
import com.jalvatro.net.models.tax.TaxResponse;
import com.jalvatro.util.DateUtils;
import com.jalvatro.utils.user.GeoCheckUtils;
import com.jalvatro.utils.user.log.VLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TaxEventsSchedulerService extends IntentService {
    /**
     * The first two keys name the Intent extras that carry the session between alarms. The third
     * is the preference key for the earliest time another re-geo broadcast may be sent.
     */
    private final static String KEY_TAX_EVENTS_SESSION_KEY = "com.mohegansuncasino.pro.KEY_TAX_EVENTS_SESSION_KEY";
    private final static String KEY_SESSION_COOKIE = "com.mohegansuncasino.pro.KEY_SESSION_COOKIE";
    private final static String KEY_TAX_EVENTS_GEO_SWITCH_DELAY = "com.mohegansuncasino.pro.KEY_TAX_EVENTS_GEO_SWITCH_DELAY";
    /**
     * Static, so it is shared by every instance in the process. It is written on each scheduling
     * and read only for the log line there.
     */
    private static long mLastScheduledTime;
    private String mSessionKey;
    private String mCookie;
    /**
     * Android constructs services on the main thread, so this Handler posts to the main looper.
     * Delayed posts therefore still run after onHandleIntent returns and the worker thread is
     * gone.
     */
    private Handler handler = new Handler();

    private Call<TaxResponse> mCall;
    private Call<RealityCheckResponse> mRealityCheckCall;
    private Call<TaxEventCheckResponse> mTaxEventCheckCall;
    /**
     * Rebuilt for each request. It is used only to format times in the geo-branch log lines.
     */
    private SimpleDateFormat sdf;

    public TaxEventsSchedulerService() {
        super(TaxEventsSchedulerService.class.getSimpleName());
    }

    public TaxEventsSchedulerService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Without extras nothing is rescheduled, so the polling chain ends here.
        if (intent != null && intent.getExtras() != null) {
            String sessionKey = intent.getExtras().getString(TaxEventsSchedulerService.KEY_TAX_EVENTS_SESSION_KEY);
            String cookie = intent.getExtras().getString(TaxEventsSchedulerService.KEY_SESSION_COOKIE);
            mSessionKey = sessionKey;
            mCookie = cookie;
            // Rescheduling before the request keeps the two-minute chain going even if the request
            // fails or the session key is empty. The same key and cookie are carried into the next
            // alarm.
            TaxEventsSchedulerService.scheduleNextTaxChecking(this, sessionKey, cookie);
            start();
        } else {
            VLog.d(this.getClass(), "Intent null. Do noting");
        }
    }

    /**
     * Request code 0 with an Intent that only names this class means every call resolves to the
     * same PendingIntent. FLAG_UPDATE_CURRENT replaces its extras. Scheduling therefore replaces
     * any earlier alarm, and cancelling with empty strings still matches, because extras are
     * ignored when intents are compared.
     */
    public static PendingIntent getTaxCheckingPendingIntent(Context context, String sessionKey, String cookie) {
        Intent intent = new Intent(context, TaxEventsSchedulerService.class);
        intent.putExtra(TaxEventsSchedulerService.KEY_TAX_EVENTS_SESSION_KEY, sessionKey);
        intent.putExtra(TaxEventsSchedulerService.KEY_SESSION_COOKIE, cookie);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void scheduleNextTaxChecking(Context context, String sessionKey, String cookie) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getTaxCheckingPendingIntent(context, sessionKey, cookie);
        // 120000 ms is two minutes after the current wall-clock time.
        mLastScheduledTime = System.currentTimeMillis() + 120000L;
        // set() is exact before KitKat but may be batched from KitKat on, so setExact keeps the
        // two-minute spacing. RTC does not wake the device; an alarm due during sleep fires at the
        // next wake-up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC, mLastScheduledTime, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC, mLastScheduledTime, pendingIntent);
        }
        VLog.d(TaxEventsSchedulerService.class, "Scheduled tax checking at: " + new Date(mLastScheduledTime));
    }

    public void start() {

        // An empty or null key means no user is logged in. No request is sent, but the next alarm
        // is already set.
        if (!TextUtils.isEmpty(mSessionKey)) {
            sendRequest();
        } else {
            VLog.d(this.getClass(), "Cant start TaxEventsScheduler. SessionKey is: " + mSessionKey + " .User not logged in. Do nothing.");
        }

    }

    private void sendRequest() {

        VLog.d(this.getClass(), "Send tax request");
        VLog.d(this.getClass(), "Session Cookie present: " + !TextUtils.isEmpty(mCookie));

        sdf = new SimpleDateFormat(DateUtils.getCurrentDatePattern(this), Locale.US);

        if (TextUtils.isEmpty(mSessionKey))
            VLog.d(this.getClass(), TaxEventsSchedulerService.class.getSimpleName() + " session id empty or null");

        TaxRequestData request = new TaxRequestData(mSessionKey);
        // The body requests three status sections, IP status, tax-event status and reality check,
        // each sent as a new default object.
        SessionRequestData requestData = new SessionRequestData();
        SessionRequest sessionRequest = new SessionRequest();
        sessionRequest.setIpStatus(new IpStatus());
        sessionRequest.setTaxEventStatus(new TaxEventStatus());
        sessionRequest.setRealityCheck(new RealityCheck());
        requestData.setSessionRequest(sessionRequest);

        VLog.d(this.getClass(), "Send tax RequestData: " + new Gson().toJson(request));

        VLog.d(this.getClass(), "Send session RequestData: " + new Gson().toJson(requestData));

        // POSTs to the domain plus "common/endpoint/" with the session cookie and the CSRF token
        // read from that cookie.
        mCall = CasinoComponentLoader.getInstance().getApiService(getApplicationContext())
                .getRealityCheckStatus(mCookie, Utils.getCookieToken(mCookie, GameWebViewClient.SiteCookie.LG_CSRF_TOKEN), LinksDatabase.HOME_SITE_DOMAIN + "common/endpoint/", requestData);
        // enqueue is asynchronous, so onHandleIntent returns right away and this callback arrives
        // later. The callback still uses the service as its context and handler.
        mCall.enqueue(new Callback<TaxResponse>() {
            @Override
            public void onResponse(Call<TaxResponse> call, Response<TaxResponse> response) {
                // Any exception here, such as a response without a data section, is caught below
                // and only logged. The alarm set earlier still fires.
                try {
                    boolean cancelPendingIntent = false;
                    if (response.isSuccessful()) {

                        TaxResponse taxResponse = response.body();
                        // A nonzero status goes to ErrorHandlerHelper. If that returns true, the
                        // rest of the handling is skipped and the next alarm stays in place.
                        if (taxResponse != null && taxResponse.getStatus() != 0) {
                            if (ErrorHandlerHelper.getInstance().errorReader(getApplicationContext(), response.body().getStatus())) {
                                return;
                            }
                        }

                        if (taxResponse != null) {

                            String nextCheck = taxResponse.getData().getRealityCheckStatus().getNextCheck();

                            if (nextCheck != null && !nextCheck.isEmpty()) {

                                Log.e("Next Reality Check Time", nextCheck);

                                // nextCheck is read as a UTC time. With nextCheck at 10:00 UTC and
                                // the clock at 10:01, the reality-check API is called. The IP and
                                // tax handling below runs in either case.
                                long nextTimeCheck = Utils.getMillisInDate(nextCheck, "UTC");
                                long currentTime = System.currentTimeMillis();

                                if (currentTime > nextTimeCheck) {
                                    callRealityCheckAPI();
                                }

                            }
                            int sessionIpAction = taxResponse.getData().getIpStatus().getAction();
                            boolean isIpChanged = taxResponse.getData().getIpStatus().isChanged();

                            // IP handling and tax events are exclusive: tax events are looked at
                            // only when the IP has not changed.
                            if (isIpChanged) {

                                String ipMessage = taxResponse.getData().getIpStatus().getMessage();
                                boolean isNeedConfirm = taxResponse.getData().getIpStatus().isChanged();

                                // action codes: -1 undefined, 0 none, 1 terminate, 3 geo
                                if (sessionIpAction == -1) {
                                    VLog.i(getClass(), "SessionIPAction is undefined. Do nothing");
                                } else if (sessionIpAction == 0) {
                                    VLog.i(getClass(), "SessionIPAction is None. Do nothing");
                                } else if (sessionIpAction == 1) {

                                    // The sticky geo dialog is dismissed and the login listener is
                                    // told the user logged out. A sticky TaxIPSwitching event
                                    // carrying the logout URL is then posted, and the alarm is
                                    // cancelled below.
                                    EventBus.getDefault().postSticky(new DismissGeoDialogEvent());
                                    GeoCheckScheduler.getInstance().getLoginListener().onUserLoggedOut();

                                    cancelPendingIntent = true;
                                    String url = LinksDatabase.HOME_SITE_DOMAIN + LinksDatabase.WebsiteSuffixes.LOG_OUT;

                                    VLog.i(getClass(), "SessionIPAction is Terminate. Start terminate session( using url: " + url + " ) and show dialog");
                                    EventBus.getDefault().postSticky(new TaxIPSwitching(sessionIpAction, ipMessage, isNeedConfirm, url));
                                } else if (sessionIpAction == 3) {
                                    // The stored value is the earliest time of the next broadcast,
                                    // and its default of 0 lets the first one pass. After a
                                    // broadcast it becomes now plus the buffer plus two minutes.
                                    // With a 60000 ms buffer, another broadcast is blocked for
                                    // three minutes.
                                    long geoSwitchDelay = getGeoSwitchDelay();
                                    VLog.i(getClass(), "Checking ipSwitchDelay. Is now( " + sdf.format(System.currentTimeMillis()) + " ) delay more or == than ipSwitchDelay( " + sdf.format(geoSwitchDelay) + " )");
                                    if (System.currentTimeMillis() >= getGeoSwitchDelay()) {
                                        VLog.i(getClass(), "SessionIPAction is GEO. Send braodcast with RealPlayReGeo action: " + GeoCheckScheduler.RE_GEO_CHECK_TRIGGER_ACTION);
                                        Intent geoIntent = new Intent(GeoCheckScheduler.RE_GEO_CHECK_TRIGGER_ACTION);
                                        // setPackage restricts the broadcast to receivers in this
                                        // app.
                                        geoIntent.setPackage(getPackageName());
                                        sendBroadcast(geoIntent);

                                        saveGeoSwitchDelay();
                                    } else {
                                        VLog.i(getClass(), "Do nothing with GEO. IpSwitchDelay more than now");
                                    }
                                }
                            } else {
                                boolean isTaxEventsLocked = taxResponse.getData().getTaxEventStatus().getLocked();
                                if (!isTaxEventsLocked) {

                                    // While tax events are unlocked, a second endpoint is asked
                                    // whether a notice is due for this session.
                                    mTaxEventCheckCall = CasinoComponentLoader.getInstance().getApiService(getApplicationContext())
                                            .getTaxEventCheck(mSessionKey);
                                    mTaxEventCheckCall.enqueue(new Callback<TaxEventCheckResponse>() {
                                        @Override
                                        public void onResponse(Call<TaxEventCheckResponse> call, Response<TaxEventCheckResponse> response) {
                                            if (response.isSuccessful()) {
                                                TaxEventCheckResponse checkResponse = response.body();
                                                // an empty body or one without data has nothing to show
                                                if (checkResponse == null || checkResponse.getData() == null) return;

                                                final String message = checkResponse.getData().getMessage();
                                                final String button = checkResponse.getData().getButton();
                                                // The server's delay is in seconds: 30 becomes 30000
                                                // ms.
                                                final long delay = checkResponse.getData().getDelay() * 1000L;
                                                if (checkResponse != null && checkResponse.getData() != null && checkResponse.getData().getNotify()) {
                                                    // The event is sticky, so a subscriber that
                                                    // registers after the delay still receives it.
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            EventBus.getDefault().postSticky(new TaxEvent(message, button, null, "TaxEventCheckCall", mSessionKey));
                                                        }
                                                    }, delay);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<TaxEventCheckResponse> call, Throwable t) {

                                        }
                                    });
                                } else {
                                    // When locked, the notice comes from this response itself. Its
                                    // relative URL is joined to the domain, and polling stops
                                    // below. The delayed event is still posted.
                                    String message = taxResponse.getData().getTaxEventStatus().getMessage();
                                    String button = taxResponse.getData().getTaxEventStatus().getButton();
                                    // site domain without its trailing slash
                                    String url = LinksDatabase.HOME_SITE_DOMAIN.substring(0, LinksDatabase.HOME_SITE_DOMAIN.length()-1) + taxResponse.getData().getTaxEventStatus().getUrl();
                                    // Converts seconds to milliseconds, as in the unlocked branch.
                                    long delay = taxResponse.getData().getTaxEventStatus().getDelay() * 1000;
                                    handler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            EventBus.getDefault().postSticky(new TaxEvent(message, button, url, "TaxRequestData", mSessionKey));
                                        }
                                    }, delay);
                                    cancelPendingIntent = true;

                                }
                            }
                            // Cancels the alarm that onHandleIntent already scheduled. Polling
                            // then stays stopped until startTaxService schedules it again.
                            if (cancelPendingIntent) {
                                cancelChecking();
                            }

                        }
                    } else {
                        // The next alarm still fires, so a failed poll is retried two minutes
                        // later.
                        VLog.i(getClass(), "Response not success. Request failed");
                        mCall = null;
                    }
                } catch (Exception ex) {
                    VLog.i(getClass(), "Something went wrong. Error while getting tax. In some extends in may be internet connection " + ex);
                    mCall = null;
                }
            }

            @Override
            public void onFailure(Call<TaxResponse> call, Throwable t) {
                VLog.w(this.getClass(), t);
                mCall = null;
            }
        });
    }

    /**
     * POSTs to the reality-check acknowledgement endpoint with the cookie and its CSRF token. A
     * successful body is posted as a sticky RealityCheckResponse event for subscribers. Failures
     * are only logged.
     */
    private void callRealityCheckAPI() {
        mRealityCheckCall = CasinoComponentLoader.getInstance().getApiService(getApplicationContext())
                .getRealityCheckResponse(mCookie, Utils.getCookieToken(mCookie, GameWebViewClient.SiteCookie.LG_CSRF_TOKEN),
                        LinksDatabase.HOME_SITE_DOMAIN + "api/v2/account/reality-check/ack/");

        mRealityCheckCall.enqueue(new Callback<RealityCheckResponse>() {
            @Override
            public void onResponse(Call<RealityCheckResponse> call, Response<RealityCheckResponse> response) {
                if (response.isSuccessful() && (response != null))
                    EventBus.getDefault().postSticky(response.body());
            }

            @Override
            public void onFailure(Call<RealityCheckResponse> call, Throwable t) {
                VLog.i(getClass(), "Something went wrong. Error while getting Reality Check API. " + t.getMessage());
            }
        });
    }

    /**
     * The empty extras do not matter: PendingIntent matching ignores extras, so this cancels
     * whichever tax alarm is pending.
     */
    public void cancelChecking() {
        VLog.d(this.getClass(), "cancelChecking()");
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(TaxEventsSchedulerService.getTaxCheckingPendingIntent(this, "", ""));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This only drops the reference. An enqueued call is not cancelled, and its callback still
        // runs.
        mCall = null;
    }

    /**
     * Starts polling after login by setting the first alarm two minutes ahead instead of polling
     * now. An empty session id schedules nothing.
     */
    public static void startTaxService(Context context, String sessionId, String cookie) {
        if (TextUtils.isEmpty(sessionId)) {
            VLog.d(TaxEventsSchedulerService.class, "startTaxService. Session is null, do nothing. Session is : " + sessionId);
        } else {
            scheduleNextTaxChecking(context, sessionId, cookie);
        }
    }

    /**
     * stopService ends a running instance and the alarm is cancelled. Tax events already posted to
     * the handler still fire after their delay.
     */
    public static void cancelTaxService(Context context) {
        context.stopService(new Intent(context, TaxEventsSchedulerService.class));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getTaxCheckingPendingIntent(context, "", "");
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    private void saveGeoSwitchDelay() {
        SharedPreferences sp = Utils.getSharedPreferences(this);
        // commit writes to disk synchronously before returning.
        sp.edit().putLong(KEY_TAX_EVENTS_GEO_SWITCH_DELAY, System.currentTimeMillis() + GeoCheckUtils.getBuffer(this) + 120000L).commit();
    }

    /**
     * Setting the value to 0 lets the next geo action broadcast at once.
     */
    public static void resetGeoSwitchDelay(Context context) {
        SharedPreferences sp = Utils.getSharedPreferences(context);
        sp.edit().putLong(KEY_TAX_EVENTS_GEO_SWITCH_DELAY, 0).commit();
    }

    private long getGeoSwitchDelay() {
        SharedPreferences sp = Utils.getSharedPreferences(this);
        return sp.getLong(KEY_TAX_EVENTS_GEO_SWITCH_DELAY, 0);
    }
}
