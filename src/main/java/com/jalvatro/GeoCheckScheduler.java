/*
 * Runs repeated location checks for real play and sportsbook sessions. Each cycle fetches a
 * VelveTec license from the server, asks the VelveTec client for a geolocation packet, and posts
 * that packet back as a geocheck request. It then sets an exact AlarmManager alarm, and
 * GeoCheckTriggerReceiver catches its broadcast to start the next cycle. Both requests run on
 * single-thread executors, and their results are handled on the main thread. The singleton holds
 * the shared state: credentials, cookie, mode flags, mNextCheckTime and the last parsed response.
 * init must run before getInstance, and credentials must be set before a check.
 */
package com.jalvatro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.velvetec.client.VelveTecClientDeviceConfigListener;
import com.velvetec.client.VelveTecClientException;
import com.velvetec.client.VelveTecClientListener;
import com.velvetec.client.IVelveTecClient;
import com.google.gson.Gson;
import com.jalvatro.helpers.ErrorHandlerHelper;
import com.jalvatro.helpers.PeriodicRequestsHelper;
import com.jalvatro.model.GeoResponseMsg;
import com.jalvatro.net.HttpRequestHelper;
import com.jalvatro.net.models.DismissGeoDialogEvent;
import com.jalvatro.net.models.DismissPopUpEvent;
import com.jalvatro.net.models.GeoCheckSuccessEvent;
import com.jalvatro.net.models.LoadMainPage;
import com.jalvatro.services.TaxEventsSchedulerService;
import com.jalvatro.utils.user.GeoCheckUtils;
import com.jalvatro.utils.user.log.VLog;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the VelveTec client listener and the web view login listener, so geolocation results and
 * login changes both arrive on this singleton.
 */
public class GeoCheckScheduler implements VelveTecClientListener,
        GameWebViewClient.UserLoginListener, VelveTecClientDeviceConfigListener {

    /**
     * Action of the alarm broadcast that starts a normal check; the receiver filter and
     * getGeoChekPendingIntent both use it, so they must stay equal.
     */
    private static final String GEO_CHECK_TRIGGER_ACTION = "com.example.app.GEO_CHECK_TRIGGER_ACTION";
    /**
     * Public so other code can broadcast a forced re-check; the receiver handles it with the
     * RealPlayReGeo reason.
     */
    public  static final String RE_GEO_CHECK_TRIGGER_ACTION = "com.example.app.RE_GEO_CHECK_TRIGGER_ACTION";
    /**
     * Set only in init; getInstance throws until then.
     */
    private static GeoCheckScheduler instance;

    /**
     * Wraps the VelveTec client; its running flag keeps a second geolocation from starting while
     * one is pending.
     */
    private VelveTecTask mVelveTecTask;

    /**
     * Error sink for dialogs and website error pages; every use checks it for null first.
     */
    private INativeAppError mNativeAppError;
    /**
     * Receives geocheck results as JSON text; it is used without a null check, so init must supply
     * it.
     */
    private Sportsbooklistener mListener;

    /**
     * Non-null only while registered; unregisterGeoCheckReceiver relies on this.
     */
    private GeoCheckTriggerReceiver mGeoCheckTriggerReceiver;

    /**
     * A new executor is made for each license fetch; the future also serves
     * isGetLicenceTaskRunning and stopTask.
     */
    ExecutorService              mGetLicenceTaskExecutor;
    FutureTask<Boolean>          mGetLicenceTaskFuture;

    /**
     * Same pattern for the geocheck request, read by isGeoCheckTaskRunning and stopTask.
     */
    ExecutorService              mGeoCheckTaskExecutor;
    FutureTask<String>           mGeoCheckTaskFuture;

    /**
     * Reason strings passed to triggerGeolocation; the receiver and the stop methods switch
     * velveTecReasonMsg between them.
     */
    public static class VelveTecReason {
        public static final String REAL_PLAY_RE_GEO      = "RealPlayReGeo";
        public static final String REAL_PLAY_LAUNCH      = "RealPlayLaunch";
        public static final String REAL_PLAY_IN_GAME     = "RealPlay";
        public static final String SPORTSBOOK_LAUNCH     = "SportsBookLaunch";
    }

    public void setmNativeAppError(INativeAppError mNativeAppError) {
        this.mNativeAppError = mNativeAppError;
    }

    /**
     * Replaces the task and registers this object for both geolocation and device-config
     * callbacks; the new task keeps the given context.
     */
    public void recreateVelveTecTask(Context context) {
        mVelveTecTask        = VelveTecTask.newInstance(context).setListener(this);
        mVelveTecTask.setDeviceConfigEventListener(this);
    }

    /**
     * Private so that only init creates the instance.
     */
    private GeoCheckScheduler(Context context) {
        recreateVelveTecTask(context);
    }

    /**
     * The instance is created once, but the context, error sink and listener are replaced on every
     * call. The VelveTec task keeps the context it was built with.
     */
    public static synchronized void init(Context context, INativeAppError errorInfo, Sportsbooklistener mListener) {
        if (instance == null) {
            instance = new GeoCheckScheduler(context);
        }
        instance.context = context;
        instance.mNativeAppError = errorInfo;
        instance.mListener = mListener;
        CasinoApplication.clearAllLoggers();
    }
    /**
     * Retrieve singleton instance
     * @return {@link GeoCheckScheduler} instance
     */
    public static synchronized GeoCheckScheduler getInstance() {
        // A missing init is reported here as NullPointerException, not as IllegalStateException.
        if (instance == null) {
            throw new NullPointerException("You should init instance before using");
        }
        return instance;
    }

    @Override
    public boolean onLocationServicesDisabled(Set<IVelveTecClient.LocationServiceType> locationServiceTypes) {
        // If the set names the Wi-Fi/mobile network type, the Wi-Fi message is chosen; any other
        // set, including null or empty, gets the GPS message.
        String message;
        if (locationServiceTypes != null && locationServiceTypes.contains(IVelveTecClient.LocationServiceType.WIFI_AND_MOBILE_NETWORK_LOCATION)) {
            message = context.getString(R.string.geo_comply_wifi_location);
        } else {
            message = context.getString(R.string.geo_comply_gps_location);
        }
        if (mNativeAppError != null) {
            mNativeAppError.showErrorOnUIThread(context.getString(R.string.geo_comply_alert_location_title), message);
        }
        return true;
    }

    @Override
    public void onGeolocationAvailable(final String packet) {
        VLog.d(getClass(), "GeoLocation is available");
        // Clears the running flag so that runGeoCheck and startGeoCheck may start the VelveTec
        // client again.
        mVelveTecTask.setRunning(false);
        // Outside a real game or sportsbook check, the VelveTec packet is only logged and not
        // sent.
        if (isInRealGame || isGeoCheckRequiredForSportsBook) {
            // Only one geocheck request is in flight at a time; a packet that arrives while one is
            // running is dropped.
            if (!isGeoCheckTaskRunning()) {
                VLog.d(getClass(), "OnGeolocationAvailable. In Real game. mGeoCheckTask.execute()");
                // submit on an executor from Executors returns a FutureTask, which makes the cast
                // below hold; the request reads mSessionKey when it runs on the background thread.
                mGeoCheckTaskExecutor = Executors.newSingleThreadExecutor();
                if (isInRealGame) {
                    // Every branch sends the same geocheck request, built from the session key and
                    // the VelveTec packet.
                    mGeoCheckTaskFuture = (FutureTask<String>) mGeoCheckTaskExecutor.submit(
                            () -> this.buildGeoRequestOnBackground(String.format("request=geocheck&sid=%s&packet=%s", mSessionKey, packet)));
                }
                else {
                    if (isGeoFirstLicense)
                        mGeoCheckTaskFuture = (FutureTask<String>) mGeoCheckTaskExecutor.submit(() ->
                                this.buildGeoRequestOnBackground(String.format("request=geocheck&sid=%s&packet=%s", mSessionKey, packet)));
                    else
                        mGeoCheckTaskFuture = (FutureTask<String>) mGeoCheckTaskExecutor.submit(() ->
                                this.buildGeoRequestOnBackground(String.format("request=geocheck&sid=%s&packet=%s", mSessionKey, packet)));
                }
                // The result is handled on the main thread once the request ends, without holding
                // up the caller (the main thread). On Execution, Interrupted or Cancellation
                // Exception only the trace is printed. PostGeoCheckRespose is then skipped, so this
                // path schedules no next check.
                FutureTask<String> geoCheckTask = mGeoCheckTaskFuture;
                // The executor has a single thread and runs tasks in order, so this waiter starts
                // only after the request task ends and get returns at once. If stopTask cancelled
                // the request, get throws CancellationException.
                mGeoCheckTaskExecutor.execute(() -> {
                    try {
                        String result = geoCheckTask.get();
                        new Handler(Looper.getMainLooper()).post(() -> PostGeoCheckRespose(result));
                    } catch (ExecutionException | InterruptedException | CancellationException e) {
                        e.printStackTrace();
                    }
                });
                // shutdown rejects new tasks but still lets the queued request and waiter run to
                // completion.
                mGeoCheckTaskExecutor.shutdown();
            }
        } else {
            VLog.d(getClass(),"OnGeolocationAvailable. Not in Real game.");
        }
    }

    /**
     * Setting mNextCheckTime to -1 closes the check window, so isAllowRedirect and
     * isAllowSportsbookPopUp return false until a later check succeeds.
     */
    private void stopLogic(){
        mNextCheckTime = -1;
        TaxEventsSchedulerService.cancelTaxService(context);
        SessionDurationScheduler.getInstance().onPause();
        SessionDurationScheduler.getInstance().setmIsInGame(false);
        SessionDurationScheduler.getInstance().cancelTask(context);
    }

    /**
     * Main-thread half of a geocheck. result is null on success, in which case the response fields
     * written by buildGeoRequestOnBackground are read here. Otherwise result holds the failure
     * text.
     */
    private void PostGeoCheckRespose(String result){
        // A failed request shows an error, stops the tax and session timers, and sends the
        // sportsbook listener an invalid result with responseCode -1. No next alarm is set, so
        // checks stop.
        if (result != null) {
            if (mNativeAppError != null) {
                mNativeAppError.showErrorOnUIThread(context.getString(R.string.error_occurred),
                        context.getString(R.string.geo_check_alert_location_failed_title));
            }

            stopLogic();

            if(isGeoCheckRequiredForSportsBook){
                mListener.recieveGeoCheckResponse("{detail: {type:'GEO_CHECK_RESPONSE',payload:{responseCode :-1,nextCheckTime : 0,isValid: false}}}");
                setGeoCheckRequiredForSportsBook(false);
            }
            mGeoResponseMsg = null;
            return;
        }

        // The parsed response goes to the listener for either active mode before the response code
        // is examined.
        if(isGeoCheckRequiredForSportsBook || isInRealGame)
            mListener.recieveGeoCheckResponse(new Gson().toJson(mGeoResponseMsg));

        // Any code other than 0 is a server rejection. errorReader decides whether a website error
        // page is shown, the timers stop, and the method returns before a next check is scheduled.
        if (responseCodeGeoCheck != 0) {
            if (ErrorHandlerHelper.getInstance().errorReader(context, responseCodeGeoCheck)) {
                VLog.d(getClass(), "onGeolocationAvailable(final String s) showErrorOnWebSite, responseCode: " + responseCodeGeoCheck + ", redirectUrl: " + redirectUrlGeoCheck);
                if(mNativeAppError!=null)
                    mNativeAppError.showErrorOnWebSite(responseCodeGeoCheck, redirectUrlGeoCheck);
            }

            stopLogic();

            if(isGeoCheckRequiredForSportsBook) {
                mListener.recieveGeoCheckResponse(new Gson().toJson(mGeoResponseMsg));
                setGeoCheckRequiredForSportsBook(false);
            }
            mGeoResponseMsg = null;
            mUrl = null;
            return;
        }

        VLog.d(getClass(), "onPostExecute "+ mUrl);
        // mUrl is set only when isAllowRedirect held back a real-game URL. On success that URL is
        // released now, unless setNeedCancelLoadGame(true) asked to drop it.
        if (mUrl != null){
            VLog.d(getClass(), "GeoCheck is successful. Load Real Game");

            Log.e("GeoCheckScheduler", "in onPostExecute mUrl: " + mUrl);
            // Inside the mUrl != null branch this test can only hit the empty string.
            if (mUrl == null || mUrl.isEmpty()) {
                VLog.d(getClass(), "onPostExecute ERROR"+ mUrl);
            }
            //if need cancel load game
            if (!needCancelLoadGame) {
                // Sticky, so a subscriber that registers later still receives the URL to load.
                EventBus.getDefault().postSticky(new GeoCheckSuccessEvent(mUrl));
                SessionDurationScheduler.getInstance().setmIsInGame(true);
                // 2 start in session duration
                SessionDurationScheduler.getInstance().startInGameTimers();
                TaxEventsSchedulerService.resetGeoSwitchDelay(context);
                // 4  start taxService
                TaxEventsSchedulerService.startTaxService(context, mSessionKey, mCookie);
                VLog.d(getClass(), "onPostExecute Start TaxEventsScheduler and SessionDurationScheduler. User in game : " + needCancelLoadGame);
            } else {
                stopLogic();
                VLog.d(getClass(), "onPostExecute Stop TaxEventsScheduler and SessionDurationScheduler. User not in game : " + needCancelLoadGame);
            }
            // The cancel request applies to one load only; it is cleared on both paths.
            needCancelLoadGame = false;
            mUrl = null;
            EventBus.getDefault().postSticky(new DismissGeoDialogEvent());
        }
        //start sportsbook task if player switched from real play / start sportsbook directly.
        if(isGeoCheckRequiredForSportsBook && isSportsBookTrigger){
            // Sportsbook launch: if the load was not cancelled, the tax service is started without
            // the session-duration timers that real play uses.
            if(!needCancelLoadGame){

                TaxEventsSchedulerService.resetGeoSwitchDelay(context);
                // 4  start taxService
                TaxEventsSchedulerService.startTaxService(context, mSessionKey, mCookie);
                VLog.d(getClass(), "onPostExecute Start TaxEventsScheduler and SessionDurationScheduler. User in game : " + needCancelLoadGame);
            }else {
                stopLogic();
                VLog.d(getClass(), "onPostExecute Stop TaxEventsScheduler and SessionDurationScheduler. User not in game : " + needCancelLoadGame);
            }
            needCancelLoadGame = false;
            // The trigger is consumed here, so a later periodic check does not redo this
            // sportsbook start.
            isSportsBookTrigger = false;
            EventBus.getDefault().postSticky(new DismissGeoDialogEvent());
        }

        // Reached only when the response code is 0. The next alarm is set from the mNextCheckTime
        // computed in the background, and the cycle continues.
        sheduleNextGeoCheck();
    }

    /**
     * Sends the geo check request and parses the server response.
     * @return null on success, otherwise the description of the failure
     */
    private String buildGeoRequestOnBackground(String request) {
        VLog.i(getClass(), "\n>>>>>>>>>>>>>> GeoCheckTask >>>>>>>>>>>>>>\n");
        VLog.d(getClass(), "GeoRequest request started");

        try {
            // Runs on the geocheck executor thread. The response fields set here are read on the
            // main thread once the future completes.
            String response = new HttpRequestHelper().executePost("https://games.example/native/?nativeApp=true", request);
            // A null response is turned into an exception so that it reaches the common failure
            // return below.
            if (response == null) {
                mGeoResponseMsg = null;
                throw new Exception("Empty response");
            }
            // A body that is not a JSON object throws JSONException here, which also becomes a
            // failure string.
            JSONObject jsonObject = new JSONObject(response);
            mGeoResponseMsg = new GeoResponseMsg();
            GeoResponseMsg.Detail mDetail = new GeoResponseMsg.Detail();
            mGeoResponseMsg.setDetail(mDetail);
            mDetail.setType("GEO_CHECK_RESPONSE");
            // -2 is the fallback when responseCode is missing or not a number; it is non-zero, so
            // PostGeoCheckRespose treats it as a rejection.
            responseCodeGeoCheck = jsonObject.optInt("responseCode", -2);
            isValidGeoCheck = jsonObject.optBoolean("isValid",false);
            if (responseCodeGeoCheck == -2){
                VLog.d(getClass(), "JSON does not contain field responseCode or field not valid. The field set = " + responseCodeGeoCheck);
            }
            long nextCheckTimeToLive = jsonObject.optLong("nextCheckTimeToLive", -2);
            if (nextCheckTimeToLive == -2) {
                VLog.d(getClass(), "JSON does not contain field nextCheckTimeToLive or field not valid. The field set = " + mNextCheckTime);
            }
            int buffer = jsonObject.optInt("buffer", -2);
            // The buffer is saved even when it is the -2 fallback; the delay below uses the value
            // read back from GeoCheckUtils.
            GeoCheckUtils.saveBuffer(context, buffer);
            if (buffer == -2){
                VLog.d(getClass(), "JSON does not contain field buffer or field not valid. The field set = " + GeoCheckUtils.getBuffer(context));
            }
            // The TTL is in seconds, and the buffer is subtracted in the same units as the
            // millisecond result. For example, a TTL of 300 and a buffer of 30000 give 300000 −
            // 30000 = 270000 ms, so the next check is 4.5 minutes out. A missing TTL (-2) gives
            // −2000 minus the buffer, a time already passed.
            long nextCheckDelayMillis = (nextCheckTimeToLive * 1000) - GeoCheckUtils.getBuffer(context);

            // Absolute wall-clock time in milliseconds, later used as the RTC alarm time and by
            // the window checks.
            mNextCheckTime = System.currentTimeMillis() + nextCheckDelayMillis;

            Log.d("GeoCheckRes","GeoCheckRes: " + response);
            Log.d("GeoCheckRes","nextCheckDelayMillis: " + new Date(System.currentTimeMillis() + nextCheckDelayMillis));
            Log.d("GeoCheckRes","mNextCheckTime: " + new Date(mNextCheckTime));

            GeoResponseMsg.Detail.Payload mPayload = new GeoResponseMsg.Detail.Payload();
            mPayload.setResponseCode(responseCodeGeoCheck);
            mPayload.setNextCheckTime(""+new Date(mNextCheckTime));
            mPayload.setValid(jsonObject.optBoolean("isValid"));

            mDetail.setmPayload(mPayload);

            // optString gives an empty string when the key is absent, and the text "null" for a
            // JSON null. The check below logs both cases.
            redirectUrlGeoCheck = jsonObject.optString("redirectUrl");
            if (TextUtils.isEmpty(redirectUrlGeoCheck) || redirectUrlGeoCheck.equals("null")){
                VLog.d(getClass(), "JSON does not contain field redirectUrl or not valid.");
            }

            VLog.i(getClass(), "Request url: https://games.example/native/?nativeApp=true \n Response: "+response);
            // null means the request succeeded; the server's verdict is in responseCodeGeoCheck.
            return null;
        } catch (Exception e) {
            VLog.e(getClass(), "Exception in GeoCheckTask", e);
            // Any exception is reduced to its text, and its type is not kept.
            return String.valueOf(e);
        }
    }

    /**
     * Epoch milliseconds of the next check. It is -1 after stopLogic and 0 after
     * resetGeoCheckTimers, and both lie in the past.
     */
    private long mNextCheckTime;
    /**
     * Last geocheck response code; 0 means accepted.
     */
    private int responseCodeGeoCheck;
    private boolean isValidGeoCheck;
    private String redirectUrlGeoCheck;

    private String mUserId;
    private String mCookie;
    private String mSessionKey;
    /**
     * Real-game URL held until a geocheck passes; PostGeoCheckRespose clears it on both success
     * and rejection.
     */
    private String mUrl;
    private String mUrlCopy;
    private Context context;
    /**
     * Volatile because the receiver and the VelveTec callbacks read it; false makes them skip or
     * stop checks.
     */
    private volatile boolean allowExecute = true;
    private boolean isInRealGame;
    private boolean isGeoCheckRequiredForSportsBook = false;
    /**
     * Reason sent with the next geolocation. It starts as the real-play launch reason.
     */
    private String velveTecReasonMsg = VelveTecReason.REAL_PLAY_LAUNCH;
    /**
     * Set from outside through setNeedCancelLoadGame; a successful check then stops the timers
     * instead of loading the game.
     */
    private boolean needCancelLoadGame = false;
    /**
     * Static nested class, so the manifest or the system can create it without an outer instance;
     * it reaches the state through getInstance.
     */
    public static class GeoCheckTriggerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final GeoCheckScheduler instance = GeoCheckScheduler.getInstance();
            // A null intent is treated like the normal trigger. The null test comes first, so
            // intent.getAction is never called on null.
            if (intent == null || GEO_CHECK_TRIGGER_ACTION.equalsIgnoreCase(intent.getAction())) {
                VLog.d(getClass(), "Receive intent with: " + GEO_CHECK_TRIGGER_ACTION);
                // After stop, allowExecute is false, and a late alarm then shuts down all
                // schedulers instead of checking.
                if (instance.allowExecute) {
                    VLog.d(getClass(), "Run real play game start geo check in TimerTask. isInRealGame = "+instance.isInRealGame);
                    // Chooses the reason. Sportsbook mode always uses the sportsbook reason.
                    // Outside a game the reason is the launch reason. In a game, the launch reason
                    // becomes the in-game reason on the first periodic check, and any other
                    // reason, such as RealPlayReGeo, is kept unchanged.
                    if(instance.isGeoCheckRequiredForSportsBook)
                        instance.velveTecReasonMsg = VelveTecReason.SPORTSBOOK_LAUNCH;
                    else {
                        if(!instance.isInRealGame)
                            instance.velveTecReasonMsg = VelveTecReason.REAL_PLAY_LAUNCH;
                        else {
                            if(instance.velveTecReasonMsg.equals(VelveTecReason.REAL_PLAY_LAUNCH))
                                instance.velveTecReasonMsg = VelveTecReason.REAL_PLAY_IN_GAME;
                        }
                    }
                    // Passes the template; runGeoCheck fills in the session key.
                    instance.runGeoCheck("request=geoLicense&sid=%s");

                } else {
                    PeriodicRequestsHelper.getInstance().stopAllSchedullers(context);
                    VLog.d(getClass(), "GeoCheck was canceled. Cancel TimerTask");
                }
            } else if(RE_GEO_CHECK_TRIGGER_ACTION.equalsIgnoreCase(intent.getAction())){
                VLog.d(getClass(), "Receive intent with: " + RE_GEO_CHECK_TRIGGER_ACTION);
                instance.mGeoResponseMsg = null;
                instance.velveTecReasonMsg = VelveTecReason.REAL_PLAY_RE_GEO;
                instance.runGeoCheck("request=geoLicense&sid=%s");
            }
        }
    }

    @Override
    public void onGeolocationFailed(com.velvetec.client.Error error, String message) {
        // Clears the running flag on failure too; otherwise runGeoCheck would return early
        // forever.
        mVelveTecTask.setRunning(false);

        // After stop, errors that arrive late are only logged.
        if(allowExecute) {
            VLog.d(getClass(), "VelveTec error. Code: " + error.getCode() + ". " + message);
            // License errors fetch a fresh license and retry geolocation. Any other error is
            // reported to the listener with the VelveTec error code. The error dialog below is
            // shown in both cases, and it stops the schedulers whenever mNativeAppError is set.
            switch (error) {
                case LICENSE_EXPIRED:
                case INVALID_LICENSE_FORMAT:
                case CLIENT_LICENSE_UNAUTHORIZED:
                    // A new license is fetched and geolocation runs again once
                    // GetLicenceOnPostExecute sees responseCode 0.
                    runGeoCheck(String.format("request=geoLicense&sid=%s", mSessionKey));
                    break;
                default:
                    // The listener gets a result marked invalid that carries the VelveTec error
                    // code in place of a server code.
                    if (error.getMessage() != null){
                        String event = "{detail:{type:'GEO_CHECK_RESPONSE',payload:{responseCode :"+error.getCode()+",nextCheckTime : 0,isValid: false}}}";
                        mListener.recieveGeoCheckResponse(event);
                    }
                    break;
            }
            if (mNativeAppError != null) {
                mNativeAppError.showErrorOnUIThread(context.getString(R.string.error_occurred), String.format(context.getString(R.string.sorry_something_went_wrong), String.valueOf(error.getCode())));
                PeriodicRequestsHelper.getInstance().stopAllSchedullers(context);
            }
        } else {
            VLog.d(getClass(), "OnGeolocationFailed. GeoCheck was cancelled. Error won't be handled");
        }
    }

    /**
     * url must hold one %s for the session key. This returns without action if credentials are
     * missing (which posts the main-page events), if VelveTec is already running, or if a licence
     * fetch is in flight. Otherwise it starts the fetch, whose result is handled later on the main
     * thread.
     */
    private void runGeoCheck(String url) {
        if (!isValidUserCredentials())
            return;

        //if velvetec task is running then don't run velvetec once again
        if(mVelveTecTask.isRunning()){
            return;
        }
        //if get licence task is running then don't run it again.
        if(!isGetLicenceTaskRunning()){
            // A new executor is needed each time because the previous one was shut down.
            mGetLicenceTaskExecutor = Executors.newSingleThreadExecutor();
            mGetLicenceTaskFuture = (FutureTask<Boolean>) mGetLicenceTaskExecutor.submit (() ->
                    this.getLicenceOnBackground(String.format(url, mSessionKey)));
            // The result is handled on the main thread once the request ends; the caller, often
            // the main thread, is not held up by the network. A cancelled fetch is not handled.
            FutureTask<Boolean> licenceTask = mGetLicenceTaskFuture;
            // The waiter runs after the fetch on the same single thread, so get does not block for
            // long; the main thread then branches on the outcome.
            mGetLicenceTaskExecutor.execute(() -> {
                try {
                    Boolean result = licenceTask.get();
                    new Handler(Looper.getMainLooper()).post(() -> GetLicenceOnPostExecute(result));
                } catch (ExecutionException | InterruptedException | CancellationException e) {
                    e.printStackTrace();
                }
            });
            // Queued fetch and waiter still run; the executor just refuses new work.
            mGetLicenceTaskExecutor.shutdown();
        }
    }

    /**
     * Filled in by getLicenceOnBackground; -2 there means the field was missing. The starting -1
     * is only seen before the first fetch.
     */
    int     mResponseCodeGetLicenceTask   = -1;
    String  mRedirectUrlGetLicenceTask    = null;
    /**
     * Main-thread half of a license fetch. Only the true result with code 0 triggers geolocation;
     * the VelveTec callbacks of this class then continue the cycle.
     */
    private void GetLicenceOnPostExecute(Boolean licenceReceived){
        if (licenceReceived != null && licenceReceived) {
            // A non-zero server code is reported through errorReader and showErrorOnWebSite;
            // nothing is retried.
            if (mResponseCodeGetLicenceTask == 0) {
                VLog.i(getClass(), "receiveLicense() - onPostExecute()");
                try {
                    VLog.i(getClass(), "Triggering Geolocation. \n UserID : " + mUserId + " \n geolocationReason : " + velveTecReasonMsg);
                    // Uses the license, user and session key stored earlier, with the reason
                    // chosen by the caller of runGeoCheck.
                    mVelveTecTask.triggerGeolocation(mLicense, mUserId, null,
                            velveTecReasonMsg, mSessionKey);
                    VLog.d(getClass(), "runGeoCheck in time : " + new Date(System.currentTimeMillis()));
                } catch (VelveTecClientException e) {
                    VLog.d(getClass(), "VelveTec error", e);
                    e.printStackTrace();
                }
            } else { //if server reports error, then error should be reported instead of retrying again.
                VLog.d(getClass(), "receiveLicense() JSONException, mResponseCode: " + mResponseCodeGetLicenceTask + ", mRedirectUrl: " + mRedirectUrlGetLicenceTask);
                if (ErrorHandlerHelper.getInstance().errorReader(context, mResponseCodeGetLicenceTask)) {
                    if(mNativeAppError != null) {
                        mNativeAppError.showErrorOnWebSite(mResponseCodeGetLicenceTask, mRedirectUrlGetLicenceTask);
                    }
                }
            }
        } else {
            // A null result (no response or bad JSON) is reported only in sportsbook mode; in real
            // play it is silent and no alarm is set.
            if(isGeoCheckRequiredForSportsBook){
                mListener.recieveGeoCheckResponse("{detail:{type:'GEO_CHECK_RESPONSE',payload:{responseCode :-1,nextCheckTime : 0,isValid: false}}}");
                if (mNativeAppError != null) {
                    mNativeAppError.showErrorOnUIThread(context.getString(R.string.error_occurred), String.format(context.getString(R.string.sorry_something_went_wrong), "License is null"));
                    PeriodicRequestsHelper.getInstance().stopAllSchedullers(context);
                }
            }
        }
    }

    /**
     * Written by the license fetch or by setmLicense, and read when geolocation is triggered.
     */
    private String mLicense;
    /**
     * Runs on the license executor thread. It returns null when there is no response or the JSON
     * fails to parse, and true otherwise, even when responseCode is non-zero. The caller decides
     * from the stored code.
     */
    public Boolean getLicenceOnBackground(String request)   {
        VLog.i(getClass(), "\n---------------- GetLicenceTask ----------------\n");
        VLog.d(getClass(), "VelveTec's license is absent. Try to load from server");
        String response = new HttpRequestHelper().executePost("https://games.example/native/?nativeApp=true",request);
        if (response == null) {
            VLog.d(getClass(), "VelveTec's license haven't been received");
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // optString returns an empty string, not null, when licenseKey is absent.
            mLicense = jsonObject.optString("licenseKey");
            if (mLicense == null && TextUtils.isEmpty(mRedirectUrlGetLicenceTask) && mRedirectUrlGetLicenceTask.equals("null")){
                VLog.d(getClass(), "JSON does not contain field licenseKey or not valid.");
            }
            // -2 marks a missing or non-numeric code, which the caller treats as a server error.
            mResponseCodeGetLicenceTask = jsonObject.optInt("responseCode", -2);
            if (mResponseCodeGetLicenceTask != 0){
                VLog.d(getClass(), "JSON does not contain field nextCheckTimeToLive or field not valid. The field set = " + mResponseCodeGetLicenceTask);
            }
            mRedirectUrlGetLicenceTask = jsonObject.optString("redirectUrl");
            if (mLicense == null || (TextUtils.isEmpty(mRedirectUrlGetLicenceTask) || mRedirectUrlGetLicenceTask.equals("null"))) {
                VLog.d(getClass(), "JSON does not contain field redirectUrl or not valid.");
            }
        } catch (JSONException e) {
            VLog.e(getClass(), "JSON exception in GetLicenceTask", e);
            return null;
        }
        // true only means a JSON object was parsed.
        return true;
    }

    /**
     * Start GeoCheck functionality. Should be triggered from context of activity
     */
    public void startGeoCheck(String reason) {
        // The reason is stored before the early returns, so it applies to the next check even if
        // this call starts nothing.
        velveTecReasonMsg = reason;
        // The receiver is registered even when credentials are missing, so later alarms can still
        // be received.
        registerGeoCheckReceiver();
        setAllowExecute(true);
        if (!isValidUserCredentials()) {
            Log.d("isValidUserCredentials", "isValidUserCredentials: " +isValidUserCredentials());
            return;
        }

        //if velvetec task is running then don't run velvetec once again
        if(mVelveTecTask.isRunning()){
            VLog.d(getClass(), "skip to runGeoCheck again, mVelveTecTask is running: " + (mVelveTecTask.isRunning()));
            return;
        }
        // Marks this as the first license, which isAllowRedirect tests before letting a game load
        // inside a valid window.
        isGeoFirstLicense = true;
        runGeoCheck("request=geoLicense&sid=%s");
    }

    /**
     * Has side effects: missing credentials post sticky events that return the UI to the main page
     * and close the geo dialogs.
     */
    public synchronized boolean isValidUserCredentials() {
        if (mUserId == null || mSessionKey == null) {
            VLog.e(getClass(), "mUserID and SessionKey cannot be null");
            EventBus.getDefault().postSticky(new LoadMainPage());
            EventBus.getDefault().postSticky(new DismissGeoDialogEvent());
            EventBus.getDefault().postSticky(new DismissPopUpEvent());
            return false;
        }
        return true;
    }

    /**
     * Both values must be non-null before any check runs; a null here blocks startGeoCheck and
     * runGeoCheck.
     */
    public void setCredential(String userId, String sessionKey) {
        mUserId = userId;
        mSessionKey = sessionKey;
    }

    public void setCookie(String cookie){
        mCookie = cookie;
    }

    /**
     * onPause scheduler
     */
    public void onPause() {
        VLog.d(getClass(), "Attempt to pause GeoCheckScheduler");
        cancelNextGeoCheck();
    }

    /**
     * Cancel next geoCheck task
     */
    private void cancelNextGeoCheck() {
        VLog.i(getClass(), "GeoCheckScheduler - cancelNextGeoCheck()");
        // Throws IllegalStateException when there is no context, so calling onPause before init
        // fails loudly.
        checkContextAndThrow();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getGeoChekPendingIntent());
    }

    /**
     * Cancel geocheck.
     */
    public void stop() {
        VLog.d(getClass(), "GeoCheckScheduler - stop()");
        // The in-game flag is cleared first, even when sportsbook checks go on.
        setIsInGame(false);
        // Full teardown happens only when sportsbook checks are not needed. Otherwise the alarm,
        // the receiver and the tax service stay, because the sportsbook still uses them.
        if (!isGeoCheckRequiredForSportsBook) {
            onPause();
            setAllowExecute(false);
            velveTecReasonMsg = VelveTecReason.REAL_PLAY_LAUNCH;
            unregisterGeoCheckReceiver();
            TaxEventsSchedulerService.cancelTaxService(context);
        }
    }

    /**
     * Cancel sportsbook geocheck.
     */
    public void stopSportsBookGeoCheck() {
        VLog.d(getClass(), "GeoCheckScheduler - stop()");
        // Mirror of stop: the sportsbook flag is cleared, and teardown happens only if real play
        // is not active.
        setGeoCheckRequiredForSportsBook(false);
        if(!isInRealGame) {
            onPause();
            setAllowExecute(false);
            velveTecReasonMsg = VelveTecReason.SPORTSBOOK_LAUNCH;
            unregisterGeoCheckReceiver();
            TaxEventsSchedulerService.cancelTaxService(context);
        }
    }

    /**
     * Register next geoCheck receiver once again
     * Should be triggered from context of activity
     */
    private void registerGeoCheckReceiver() {
        // Unregistering first means repeated calls from startGeoCheck, onResume and
        // isAllowSportsbookPopUp never register a second receiver.
        unregisterGeoCheckReceiver();
        mGeoCheckTriggerReceiver = new GeoCheckTriggerReceiver();
        final IntentFilter intentFilter = new IntentFilter(GeoCheckScheduler.GEO_CHECK_TRIGGER_ACTION);
        intentFilter.addAction(RE_GEO_CHECK_TRIGGER_ACTION);
        // From API 33 registerReceiver takes an exported flag; RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app, and the alarm intent is package-scoped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mGeoCheckTriggerReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mGeoCheckTriggerReceiver, intentFilter);
        }
        VLog.i(getClass(), "GeoCheckReceiver - registerGeoCheckReceiver()");
    }

    private void unregisterGeoCheckReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException; here
        // that is logged and ignored.
        try {
            if (mGeoCheckTriggerReceiver != null) {
                context.unregisterReceiver(mGeoCheckTriggerReceiver);
                VLog.d(getClass(), "unregisterGeoCheckReceiver()");
            }
        } catch (Exception e) {
            VLog.d(getClass(), "Geo check receiver unregister failed", e);
        } finally {
            // Always nulled, so a failed unregister is not tried again.
            mGeoCheckTriggerReceiver = null;
        }
    }

    /**
     * Simulates onResume() to re-adopt schedule and restart Geo-check functionality
     * Can be triggered from context of activity which is resumed or from context of another service
     */
    public void onResume() {
        VLog.i(getClass(), "GeoCheck - onResume()");
        // The receiver is registered in both branches.
        registerGeoCheckReceiver();
        // With neither mode active, nothing is rescheduled and the other schedulers are stopped.
        if (!isInRealGame && !isGeoCheckRequiredForSportsBook) {
            VLog.i(getClass(), "User left real game. Attempt to resume GeoCheck is failed.");
            PeriodicRequestsHelper.getInstance().stopAllSchedullers(context);
        } else {
            setAllowExecute(true);
            VLog.d(getClass(), "Attempt to resume GeoCheck is successful");
            // Sets the alarm from the stored mNextCheckTime; if that time has passed, the alarm
            // goes off at once.
            sheduleNextGeoCheck();
            TaxEventsSchedulerService.startTaxService(context, mSessionKey, mCookie);
        }
    }

    /**
     * Schedule next geoCheck
     * Can be triggered from context of activity or service
     */
    public void sheduleNextGeoCheck() {
        // Needs a context; without init this throws IllegalStateException.
        checkContextAndThrow();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels any license fetch or geocheck request in flight, as well as the old alarm,
        // before the new one is set.
        stopTask(context);
        PendingIntent operation = getGeoChekPendingIntent();
        // Scheduling also re-enables checks, undoing an earlier stop.
        setAllowExecute(true);
        // In sportsbook mode the listener gets the last response again each time a check is
        // scheduled.
        if(mGeoResponseMsg!=null && isGeoCheckRequiredForSportsBook)
            mListener.recieveGeoCheckResponse(new Gson().toJson(mGeoResponseMsg));
        Log.d("GeoCheckRes", "Pending Intent Will execute at : "+new Date(mNextCheckTime));
        // From API 19 plain set may be delayed, so setExact is used to keep to the server's
        // interval. RTC does not wake a sleeping device; the alarm is delivered when the device
        // wakes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            am.set(AlarmManager.RTC, mNextCheckTime, operation);
        } else {
            am.setExact(AlarmManager.RTC, mNextCheckTime, operation);
        }
        VLog.i(getClass(), "GEO: Scheduled next check at: " + new Date(mNextCheckTime));
    }

    /**
     * Interrupts the background threads of unfinished futures. The waiters then get
     * CancellationException and skip the main-thread handling.
     */
    public void stopTask(Context context){
        if(mGetLicenceTaskFuture != null && !mGetLicenceTaskFuture.isDone()
                && !mGetLicenceTaskFuture.isCancelled()){
            mGetLicenceTaskFuture.cancel(true);
        }

        if(mGeoCheckTaskFuture != null && !mGeoCheckTaskFuture.isDone()
                && !mGeoCheckTaskFuture.isCancelled()){
            mGeoCheckTaskFuture.cancel(true);
        }

        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getGeoChekPendingIntent());
    }

    /**
     * Can be triggered from context of activity
     * @return mandatory non null PendingIntent with specific flags
     */
    public PendingIntent getGeoChekPendingIntent() {
        // Built the same way each time: same action, package, request code 0. The PendingIntent
        // passed to cancel therefore matches the one the alarm was set with.
        Intent intent = new Intent(GeoCheckScheduler.GEO_CHECK_TRIGGER_ACTION);
        // Scoping the intent to this package makes it explicit, so the not-exported receiver can
        // receive it.
        intent.setPackage(context.getPackageName());
        // FLAG_IMMUTABLE: from Android 12 an app targeting API 31+ must state the mutability
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Guards the methods that need system services; context is set only by init.
     */
    private void checkContextAndThrow() {
        if (context == null) {
            VLog.d(getClass(), "GeoCheckScheduler null context");
            throw new IllegalStateException("GeoCheckScheduler null context");
        }
    }
    /**
     * Last parsed geocheck response, sent as JSON to the listener. It is cleared on failure,
     * rejection, re-check and reset.
     */
    private GeoResponseMsg mGeoResponseMsg = null;
    /**
     * AsyncTask version of the geocheck request and its handling. It keeps its own response code
     * and redirect URL, but it writes the shared mGeoResponseMsg and mNextCheckTime like
     * buildGeoRequestOnBackground.
     */
    public class GeoCheckTask extends AsyncTask<String, Void, Exception> {

        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs on the main thread
         * after it.
         */
        private int responseCode;
        private boolean isValid;
        private String redirectUrl;

        /**
         * Same parsing and delay formula as buildGeoRequestOnBackground, but it returns the
         * exception itself instead of its text.
         */
        @Override
        protected Exception doInBackground(String... params) {
            VLog.i(getClass(), "\n>>>>>>>>>>>>>> GeoCheckTask >>>>>>>>>>>>>>\n");
            VLog.d(getClass(), "GeoRequest request started");

            try {
                String response = new HttpRequestHelper().executePost("https://games.example/native/?nativeApp=true", params[0]);
                if (response == null) {
                    mGeoResponseMsg = null;
                    throw new Exception("Empty response");
                }
                JSONObject jsonObject = new JSONObject(response);
                mGeoResponseMsg = new GeoResponseMsg();
                GeoResponseMsg.Detail mDetail = new GeoResponseMsg.Detail();
                mGeoResponseMsg.setDetail(mDetail);
                mDetail.setType("GEO_CHECK_RESPONSE");
                responseCode = jsonObject.optInt("responseCode", -2);
                isValid = jsonObject.optBoolean("isValid",false);
                if (responseCode == -2){
                    VLog.d(getClass(), "JSON does not contain field responseCode or field not valid. The field set = " + responseCode);
                }
                long nextCheckTimeToLive = jsonObject.optLong("nextCheckTimeToLive", -2);
                if (nextCheckTimeToLive == -2) {
                    VLog.d(getClass(), "JSON does not contain field nextCheckTimeToLive or field not valid. The field set = " + mNextCheckTime);
                }
                int buffer = jsonObject.optInt("buffer", -2);
                GeoCheckUtils.saveBuffer(context, buffer);
                if (buffer == -2){
                    VLog.d(getClass(), "JSON does not contain field buffer or field not valid. The field set = " + GeoCheckUtils.getBuffer(context));
                }
                long nextCheckDelayMillis = (nextCheckTimeToLive * 1000) - GeoCheckUtils.getBuffer(context);

                mNextCheckTime = System.currentTimeMillis() + nextCheckDelayMillis;

                Log.d("GeoCheckRes","GeoCheckRes: " + response);
                Log.d("GeoCheckRes","nextCheckDelayMillis: " + new Date(System.currentTimeMillis() + nextCheckDelayMillis));
                Log.d("GeoCheckRes","mNextCheckTime: " + new Date(mNextCheckTime));

                GeoResponseMsg.Detail.Payload mPayload = new GeoResponseMsg.Detail.Payload();
                mPayload.setResponseCode(responseCode);
                mPayload.setNextCheckTime(""+new Date(mNextCheckTime));
                mPayload.setValid(jsonObject.optBoolean("isValid"));

                mDetail.setmPayload(mPayload);

                redirectUrl = jsonObject.optString("redirectUrl");
                if (TextUtils.isEmpty(redirectUrl) || redirectUrl.equals("null")){
                    VLog.d(getClass(), "JSON does not contain field redirectUrl or not valid.");
                }

                VLog.i(getClass(), "Request url: https://games.example/native/?nativeApp=true \n Response: "+response);
                return null;
            } catch (Exception e) {
                VLog.e(getClass(), "Exception in GeoCheckTask", e);
                return e;
            }
        }

        /**
         * Same branches as PostGeoCheckRespose: failure, server rejection, held real-game URL,
         * sportsbook trigger, then the next alarm.
         */
        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);

            // A non-null exception means the request or parsing failed; the timers stop and no
            // alarm is set.
            if (e != null){
                VLog.e(getClass(), "Something went wrong while checking server response", e);
                if (mNativeAppError != null) {
                    mNativeAppError.showErrorOnUIThread(context.getString(R.string.error_occurred), context.getString(R.string.geo_check_alert_location_failed_title));
                }

                stopLogic();

                if(isGeoCheckRequiredForSportsBook) {
                    mListener.recieveGeoCheckResponse("{detail: {type:'GEO_CHECK_RESPONSE',payload:{responseCode :-1,nextCheckTime : 0,isValid: false}}}");
                    setGeoCheckRequiredForSportsBook(false);
                }
                mGeoResponseMsg = null;
                return;
            }

            if(isGeoCheckRequiredForSportsBook || isInRealGame)
                mListener.recieveGeoCheckResponse(new Gson().toJson(mGeoResponseMsg));

            // Uses the task's own responseCode field, not responseCodeGeoCheck.
            if (responseCode != 0) {
                if (ErrorHandlerHelper.getInstance().errorReader(context, responseCode)) {
                    VLog.d(getClass(), "onGeolocationAvailable(final String s) showErrorOnWebSite, responseCode: " + responseCode + ", redirectUrl: " + redirectUrl);
                    if(mNativeAppError!=null)
                        mNativeAppError.showErrorOnWebSite(responseCode, redirectUrl);
                }

                stopLogic();

                if(isGeoCheckRequiredForSportsBook) {
                    mListener.recieveGeoCheckResponse(new Gson().toJson(mGeoResponseMsg));
                    setGeoCheckRequiredForSportsBook(false);
                }
                mGeoResponseMsg = null;
                mUrl = null;
                return;
            }

            VLog.d(getClass(), "onPostExecute "+ mUrl);
            // mUrl, needCancelLoadGame and the sportsbook flags belong to the outer instance, so
            // this handling shares them with PostGeoCheckRespose.
            if (mUrl != null){
                VLog.d(getClass(), "GeoCheck is successful. Load Real Game");

                Log.e("GeoCheckScheduler", "in onPostExecute mUrl: " + mUrl);
                if (mUrl == null || mUrl.isEmpty()) {
                    VLog.d(getClass(), "onPostExecute ERROR"+ mUrl);
                }
                //if need cancel load game
                if(!needCancelLoadGame) {
                    EventBus.getDefault().postSticky(new GeoCheckSuccessEvent(mUrl));
                    SessionDurationScheduler.getInstance().setmIsInGame(true);
                    // 2 start in session duration
                    SessionDurationScheduler.getInstance().startInGameTimers();
                    TaxEventsSchedulerService.resetGeoSwitchDelay(context);
                    // 4  start taxService
                    TaxEventsSchedulerService.startTaxService(context, mSessionKey, mCookie);
                    VLog.d(getClass(), "onPostExecute Start TaxEventsScheduler and SessionDurationScheduler. User in game : " + needCancelLoadGame);
                } else {
                    stopLogic();
                    VLog.d(getClass(), "onPostExecute Stop TaxEventsScheduler and SessionDurationScheduler. User not in game : " + needCancelLoadGame);
                }
                needCancelLoadGame = false;
                mUrl = null;
                EventBus.getDefault().postSticky(new DismissGeoDialogEvent());
            }
            //start sportsbook task if player switched from real play / start sportsbook directly.
            if(isGeoCheckRequiredForSportsBook && isSportsBookTrigger){
                if(!needCancelLoadGame){

                    TaxEventsSchedulerService.resetGeoSwitchDelay(context);
                    // 4  start taxService
                    TaxEventsSchedulerService.startTaxService(context, mSessionKey, mCookie);
                    VLog.d(getClass(), "onPostExecute Start TaxEventsScheduler and SessionDurationScheduler. User in game : " + needCancelLoadGame);
                }else {
                    stopLogic();
                    VLog.d(getClass(), "onPostExecute Stop TaxEventsScheduler and SessionDurationScheduler. User not in game : " + needCancelLoadGame);
                }
                needCancelLoadGame = false;
                isSportsBookTrigger = false;
                EventBus.getDefault().postSticky(new DismissGeoDialogEvent());
            }
            // Reached only when the code is 0; it sets the next alarm.
            sheduleNextGeoCheck();
        }

        /**
         * Same steps as the outer stopLogic; mNextCheckTime = -1 closes the check window.
         */
        private void stopLogic(){
            mNextCheckTime = -1;
            TaxEventsSchedulerService.cancelTaxService(context);
            SessionDurationScheduler.getInstance().onPause();
            SessionDurationScheduler.getInstance().setmIsInGame(false);
            SessionDurationScheduler.getInstance().cancelTask(context);
        }
    }

    /**
     * AsyncTask version of the license fetch. The license goes into the shared mLicense, while the
     * code and redirect URL stay in this task.
     */
    public class GetLicenceTask extends AsyncTask<String, Boolean, Boolean> {
        private String mRedirectUrl;
        /**
         * -1 until doInBackground reads the response; -2 means responseCode was missing.
         */
        private int mResponseCode = -1;

        /**
         * Returns null for no response or unparseable JSON, and true otherwise.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            VLog.i(getClass(), "\n---------------- GetLicenceTask ----------------\n");
            VLog.d(getClass(), "VelveTec's license is absent. Try to load from server");
            String response = new HttpRequestHelper().executePost("https://games.example/native/?nativeApp=true",params[0]);
            if (response == null) {
                VLog.d(getClass(), "VelveTec's license haven't been received");
                return null;
            }
            try {
                JSONObject jsonObject = new JSONObject(response);
                mLicense = jsonObject.optString("licenseKey");
                if (mLicense == null && (TextUtils.isEmpty(mRedirectUrl) && mRedirectUrl.equals("null"))){
                    VLog.d(getClass(), "JSON does not contain field licenseKey or not valid.");
                }
                // Read in onPostExecute, where only 0 leads to geolocation.
                mResponseCode = jsonObject.optInt("responseCode", -2);
                if (mResponseCode != 0){
                    VLog.d(getClass(), "JSON does not contain field nextCheckTimeToLive or field not valid. The field set = " + mResponseCode);
                }
                mRedirectUrl = jsonObject.optString("redirectUrl");
                if (mLicense == null || (TextUtils.isEmpty(mRedirectUrl) || mRedirectUrl.equals("null"))) {
                    VLog.d(getClass(), "JSON does not contain field redirectUrl or not valid.");
                }
            } catch (JSONException e) {
                VLog.e(getClass(), "JSON exception in GetLicenceTask", e);
                return null;
            }
            return true;
        }

        /**
         * Same branching as GetLicenceOnPostExecute, reading this task's fields.
         */
        @Override
        protected void onPostExecute(Boolean licenceReceived) {
            super.onPostExecute(licenceReceived);
            if (licenceReceived != null && licenceReceived) {
                // A code of 0 triggers geolocation with the shared license; any other code goes to
                // the error reader and is not retried.
                if (mResponseCode == 0) {
                    VLog.i(getClass(), "receiveLicense() - onPostExecute()");
                    try {
                        VLog.i(getClass(), "Triggering Geolocation. \n UserID : " + mUserId + " \n geolocationReason : " + velveTecReasonMsg);
                        mVelveTecTask.triggerGeolocation(mLicense, mUserId, null,
                                velveTecReasonMsg, mSessionKey);
                        VLog.d(getClass(), "runGeoCheck in time : " + new Date(System.currentTimeMillis()));
                    } catch (VelveTecClientException e) {
                        VLog.d(getClass(), "VelveTec error", e);
                        e.printStackTrace();
                    }
                } else { //if server reports error, then error should be reported instead of retrying again.
                    VLog.d(getClass(), "receiveLicense() JSONException, mResponseCode: " + mResponseCode + ", mRedirectUrl: " + mRedirectUrl);
                    if (ErrorHandlerHelper.getInstance().errorReader(context, mResponseCode)) {
                        if(mNativeAppError != null) {
                            mNativeAppError.showErrorOnWebSite(mResponseCode, mRedirectUrl);
                        }
                    }
                }
            } else {
                // A missing license is reported only in sportsbook mode, with code -1, an error
                // dialog and a stop of all schedulers.
                if(isGeoCheckRequiredForSportsBook){
                    mListener.recieveGeoCheckResponse("{detail:{type:'GEO_CHECK_RESPONSE',payload:{responseCode :-1,nextCheckTime : 0,isValid: false}}}");
                    if (mNativeAppError != null) {
                        mNativeAppError.showErrorOnUIThread(context.getString(R.string.error_occurred), String.format(context.getString(R.string.sorry_something_went_wrong), "License is null"));
                        PeriodicRequestsHelper.getInstance().stopAllSchedullers(context);
                    }
                }
            }
        }
    }

    /**
     * Written from the main thread and read by the receiver and callbacks; the field is volatile.
     */
    public void setAllowExecute(boolean allowExecute) {
        VLog.d(getClass(), allowExecute ? "Allow GeoCheck execute" : "Forbid to perform next GeoCheck");
        this.allowExecute = allowExecute;
    }

    /**
     * Set to true by startGeoCheck and read by isAllowRedirect.
     */
    private boolean isGeoFirstLicense = true;
    private boolean isGeoSecondLicense = true;
    /**
     * Returning false holds the real game URL back in mUrl until a geocheck passes;
     * PostGeoCheckRespose then posts it as GeoCheckSuccessEvent. Any www.casino.example URL outside
     * /play/real/ while in a real game stops checks and is allowed.
     */
    public boolean isAllowRedirect(String url) {
        // While in a real game, a URL on the site's own host outside /play/real/ ends the
        // real-play checks, and the URL is allowed.
        if (isInRealGame) {
            if (url.startsWith("https://www.casino.example/")) {
                if (!url.contains("/play/real/")) {
                    stop();
                    VLog.i(getClass(), "User left real game");
                    return true;
                }
            }
        }
        // Entering a real game turns on in-game mode, sets the next alarm from the stored time and
        // starts the tax service, even when the load is held back below.
        if(url.contains("/play/real/"))  {
            setIsInGame(true);
            // This also cancels any license fetch or geocheck in flight, through stopTask.
            sheduleNextGeoCheck();
            VLog.i(getClass(), "Url is : "+ url+ " we must start tax events");
            TaxEventsSchedulerService.startTaxService(context, mSessionKey, mCookie);

            // The game loads at once only inside a valid window. For example, after stopLogic (-1)
            // or a reset (0) the window is closed, and the URL is held.
            if (isGeoFirstLicense) {
                if (mNextCheckTime != -1 && Utils.getDelay(mNextCheckTime) > 0) {
                    VLog.d(getClass(), "Allow user play: we are between GeoChecks");
                    SessionDurationScheduler.getInstance().setmIsInGame(true);
                    // 2 start in session duration
                    SessionDurationScheduler.getInstance().startInGameTimers();
                    return true;
                }
            }
            // The URL is held in mUrl and released by PostGeoCheckRespose after the next
            // successful check.
            mUrlCopy = url;
            mUrl = mUrlCopy;
            VLog.i(getClass(), "Attempt to load Real Game, but GeoCheck expired. Show GeoCheck Dialog.");
            // false tells the caller to block the navigation and show the geo check dialog.
            return false;
        }
        // Any URL outside real play passes without side effects.
        return true;
    }

    private boolean isSportsBookTrigger = false;
    /**
     * Stores whether this call should start the sportsbook tax service after the next successful
     * check, then answers whether the popup may open now.
     */
    public boolean isAllowSportsbookPopUp(boolean trigger){
        isSportsBookTrigger = trigger;

        registerGeoCheckReceiver();
        // Skipped while a license fetch is running, because sheduleNextGeoCheck would cancel it
        // through stopTask.
        if(!isGetLicenceTaskRunning())
            sheduleNextGeoCheck();

        TaxEventsSchedulerService.startTaxService(context, mSessionKey, mCookie);

        // Same window test as in isAllowRedirect: true only if a check time is set and still
        // ahead.
        if (mNextCheckTime != -1 && Utils.getDelay(mNextCheckTime) > 0) {
            VLog.d(getClass(), "Allow user play: we are between GeoChecks");
            return true;
        }
        VLog.i(getClass(), "Attempt to load Real Game, but GeoCheck expired. Show GeoCheck Dialog.");
        return false;
    }

    public boolean isInRealGame() {
        return isInRealGame;
    }

    /**
     * Changes only the flag; the schedulers are started and stopped by the callers.
     */
    public void setIsInGame(boolean isInGame) {
        isInRealGame = isInGame;
    }

    public boolean isGeoCheckRequiredForSportsBook() { return isGeoCheckRequiredForSportsBook; }

    /**
     * Turning this on keeps the alarm and receiver alive through stop(), and results go to the
     * listener.
     */
    public void setGeoCheckRequiredForSportsBook(boolean isRequired) { isGeoCheckRequiredForSportsBook = isRequired; }

    public void setmLicense(String mLicense) {
        this.mLicense = mLicense;
    }

    @Override
    public void onUserLoggedIn() {
        // Clears the timing and sportsbook state left from the previous user.
        resetGeoCheckTimers();
        VLog.i(getClass(), "User logged in. UserId:" + mUserId);
    }

    @Override
    public void onUserLoggedOut() {
        VLog.i(getClass(),"User logged out");
        // Reset runs first so that the sportsbook flag is already false and stop() takes its full
        // teardown path.
        resetGeoCheckTimers();

        stop();

        // In-game was cleared by stop(), so this teardown also runs; repeating the alarm cancel
        // and the unregister does no harm.
        stopSportsBookGeoCheck();

    }

    public void resetGeoCheckTimers() {
        VLog.i(getClass(),"resetGeoCheckTimers()");
        // 0 lies in the past, so no check window is open until a new check succeeds.
        mNextCheckTime = 0;
        isGeoCheckRequiredForSportsBook = false;
        mGeoResponseMsg = null;
    }

    /**
     * Applies to the next successful check only; the handling resets it to false.
     */
    public void setNeedCancelLoadGame(boolean bool){
        needCancelLoadGame = bool;
    }

    /**
     * isDone is true after completion, cancellation or failure, so only a request still pending
     * counts as running.
     */
    private boolean isGeoCheckTaskRunning(){
        if(mGeoCheckTaskFuture == null)
            return false;
        return !mGeoCheckTaskFuture.isDone();
    }

    /**
     * Same rule for the license fetch; runGeoCheck and isAllowSportsbookPopUp use it to avoid
     * starting a second fetch or cancelling one in flight.
     */
    private boolean isGetLicenceTaskRunning(){
        if(mGetLicenceTaskFuture == null)
            return false;
        return !mGetLicenceTaskFuture.isDone();
    }

    /**
     * Returns this singleton, which also implements the login listener.
     */
    public GameWebViewClient.UserLoginListener getLoginListener() {
        return this;
    }
}
