/*
 * Tracks how long the user has been in a casino game, using two alarms that broadcast to an
 * in-process receiver. A repeating alarm, first firing at once and then every five minutes,
 * triggers a background server fetch of session time and response code, and the main thread then
 * notifies observers or shows an error. A one-shot exact alarm thirty minutes ahead shows a
 * session-duration popup, and dismissing the popup schedules the next one. All state lives in one
 * singleton that `init` must create before `getInstance` or the receiver is used.
 * `updateOnDemand`, `onPause`, `pause` and `logOut` stop the timers; `resume` and
 * `startInGameTimers` restart them.
 */
package com.jalvatro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.jalvatro.helpers.ErrorHandlerHelper;
import com.jalvatro.helpers.HelperSessionKeyObservable;
import com.jalvatro.helpers.HelperSessionObservable;
import com.jalvatro.net.HttpRequestHelper;
import com.jalvatro.net.models.LoadMainPage;
import com.jalvatro.utils.user.log.VLog;
import com.jalvatro.widgets.ReconnectDialog;

import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionDurationScheduler implements GameWebViewClient.UserLoginListener {

    private static final String ACTION_SHOW_DIALOG = "com.jalvatro.SessionDurationScheduler.ACTION_SHOW_DIALOG";
    private static final String ACTION_UPDATE_SESSION_DURATION = "com.jalvatro.SessionDurationScheduler.ACTION_UPDATE_SESSION_DURATION";

    /**
     * Session start in epoch millis: set from the app launch time on resume, then overwritten by
     * the server's `sessionTime` (parsed as UTC) or set to 0 when that field is absent. It is
     * handed to the popup.
     */
    private long mStartSessionTime;

    private boolean mIsInGame;

    private HelperSessionObservable helperSessionTime = new HelperSessionObservable();
    private HelperSessionKeyObservable helperSessionKeyObservable = new HelperSessionKeyObservable();
    private String mSessionKey;
    /**
     * Zero means no popup time is pending. A nonzero value survives `onPause`, so resuming keeps
     * the same target instead of restarting the thirty-minute count.
     */
    private long mDialogLastScheduledTime; // last scheduled dialog timestamp
    private int lastResponseCode = 2147483646;
    String mRedirectUrl = null;
    int mResponseCode = 0;

    private TimersResultReceiver mTimersResultReceiver;
    /**
     * Guards `buildSessionDuration` so it fetches at most once until `reconnect` or `logOut`
     * clears it.
     */
    private boolean isSessionReceived = false;
    private INativeAppError nativeAppError;
    private FragmentActivity mActivity;
    private IShowPopUp mShowPopUpImpl;
    private View.OnClickListener listener;

    /**
     * Gate checked by both dialog paths. While false, `scheduleNextDialogShow` cancels the popup
     * alarm instead of arming it.
     */
    private boolean allowExecute;

    private static SessionDurationScheduler instance;

    void setSessionKey(String key) {
        mSessionKey = key;
    }

    /**
     * Throws rather than creating the instance, because the constructor needs an activity that
     * only `init` supplies.
     */
    public static synchronized SessionDurationScheduler getInstance() {
        if (instance == null) {
            throw new NullPointerException("Instance should be init before calling");
        }
        return instance;
    }

    /**
     * Keeps an existing instance but always swaps in the new activity and callbacks, so a
     * recreated activity replaces the old references.
     */
    static void init(FragmentActivity activity, INativeAppError iNativeAppError, IShowPopUp showPopUpImpl) {
        if (instance == null) {
            instance = new SessionDurationScheduler(activity, iNativeAppError, showPopUpImpl);
        }
        instance.mActivity = activity;
        instance.nativeAppError = iNativeAppError;
        instance.mShowPopUpImpl = showPopUpImpl;
        CasinoApplication.clearAllLoggers();
    }

    private SessionDurationScheduler(FragmentActivity activity, INativeAppError iNativeAppError, IShowPopUp showPopUpImpl) {
        this.mActivity = activity;
        this.mShowPopUpImpl = showPopUpImpl;
        this.nativeAppError = iNativeAppError;
    }

    /**
     * Clearing `isSessionReceived` first is what lets each five-minute tick fetch again; without
     * it `buildSessionDuration` would return early after the first success.
     */
    void reconnect() {
        isSessionReceived = false;
        if (mIsInGame) {
            retrieveCheckSessionDuration(mSessionKey);
            setAllowExecute(true);
        }
    }

    private void startCheckSessionDuration() {
        PendingIntent intent = getSessionDurationPendingIntent();

        AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
        // A trigger time of 0 is already in the past, so the first broadcast fires immediately,
        // and it then repeats every 300000 ms (five minutes).
        alarmManager.setRepeating(AlarmManager.RTC, 0, 300000, intent);
    }

    private PendingIntent getSessionDurationPendingIntent() {
        Intent updateSessionIntent = new Intent(ACTION_UPDATE_SESSION_DURATION);
        // Both pending intents use request code 0 but differ by action, so they stay distinct.
        // `cancelTask` can rebuild identical ones to cancel the armed alarms.
        return PendingIntent.getBroadcast(mActivity, 0, updateSessionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getShowDialogPendingIntent() {
        Intent showDialogIntent = new Intent(ACTION_SHOW_DIALOG);
        return PendingIntent.getBroadcast(mActivity, 0, showDialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void onResume() {
        VLog.i(getClass(), "SessionDuration - onResume()");
        if (!mIsInGame) {
            return;
        }
        resume();
    }

    private void checkContextAndThrow() {
        if (mActivity == null) {
            VLog.d(getClass(), "GeoCheckScheduler null context");
            throw new IllegalStateException("GeoCheckScheduler null context");
        }
    }

    /**
     * Registers on the application context, so `unregisterTimersResultReceiver` must use the same
     * context. Any earlier receiver is dropped first, so repeated calls never leave two
     * registered.
     */
    private void registerTimersResultReceiver() {
        checkContextAndThrow();
        unregisterTimersResultReceiver();
        if (mActivity != null) {
            mTimersResultReceiver = new TimersResultReceiver();
            IntentFilter filter = new IntentFilter(ACTION_SHOW_DIALOG);
            filter.addAction(ACTION_UPDATE_SESSION_DURATION);
            mActivity.getApplicationContext().registerReceiver(mTimersResultReceiver, filter);
            VLog.i(getClass(), "Registered timers result receiver");
        } else {
            VLog.w(getClass(), "Can't register timers result receiver, activity null");
        }
    }

    private void unregisterTimersResultReceiver() {
        // Unregistering a receiver that is not registered throws. That is swallowed here, and the
        // `finally` block nulls the field so later calls skip the unregister.
        try {
            if (mTimersResultReceiver != null && mActivity != null) {
                mActivity.getApplicationContext().unregisterReceiver(mTimersResultReceiver);
            }
        } catch (Exception e) {
            VLog.d(getClass(), "Geo check receiver unregister failed", e);
        } finally {
            mTimersResultReceiver = null;
        }
    }

    /**
     * Refreshes the start time even when not in game, but arms the timers only while `mIsInGame`
     * is true.
     */
    void resume() {
        // Reload start session time
        mStartSessionTime = MainActivity.launchGameTime;
        VLog.d(getClass(), "Session started, when app was launched: " + new Date(mStartSessionTime));

        // Start check session duration runs every 5 mins
        if (!mIsInGame) {
            return;
        }
        startInGameTimers();
    }

    private void retrieveCheckSessionDuration(String sessionKey) {
        //start in Background
        mRedirectUrl = null;
        mResponseCode = 0;
        // A fresh single-thread executor is used per fetch. `shutdown` lets the queued task finish
        // and then releases the thread.
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        executorService.execute(setBackgroundRunnable(sessionKey));
        executorService.shutdown();
    }

    private Runnable setBackgroundRunnable(String sessionKey) {
        return () -> {
            // The network call blocks this worker thread. Only after it returns is the UI step
            // posted to the main looper, where fragment lookup and dialogs are allowed.
            Handler handler = new Handler(Looper.getMainLooper());
            buildSessionDuration(sessionKey);
            handler.post(setUIRunnable());
        };
    }

    /**
     * Always returns null: the results are passed through fields (`mResponseCode`,
     * `mStartSessionTime`, `mRedirectUrl` and `MainActivity`'s clock fields) that `setUIRunnable`
     * reads afterwards.
     */
    private String buildSessionDuration(String sessionKey) {
        String response = null;
        if (isSessionReceived) {
            VLog.d(getClass(), "We received session before ");
            return null;
        }
        if (mSessionKey == null) {
            VLog.d(getClass(), "User didn't make log in. No sense to receive session duration");
            // A code of -2 is neither success nor 0/-1, so the UI step skips the observers and
            // asks `ErrorHandlerHelper` instead.
            mResponseCode = -2;
            return null;
        }
        String params = String.format("request=getSessionTime&sid=%s", sessionKey);
        response = new HttpRequestHelper().executePost("https://www.gamesite.example/native/?nativeApp=true", params);
        VLog.d(getClass(), "Received session duration from server : " + response);
        // No response still counts as received. `mResponseCode` keeps the 0 set in
        // `retrieveCheckSessionDuration`, so observers get the app launch time with zeroed clock
        // values.
        if (response == null) {
            mStartSessionTime = MainActivity.launchGameTime;
            MainActivity.mClientTime = 0;
            MainActivity.mLocalTime = 0;
            isSessionReceived = true;
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            String clientTimeString = jsonObject.optString("clientTime");
            if (!TextUtils.isEmpty(clientTimeString) && !clientTimeString.equals("null")) {
                MainActivity.mClientTime = Utils.getMillisInDate(clientTimeString, "EST");
            } else {
                MainActivity.mClientTime = 0;
                Log.e("JSON", "json not mClientTime");
                VLog.d(getClass(), "json does not contain field clientTime. The field set = " + MainActivity.mClientTime);
            }
            // set start session time
            // millisec

            String startSessionTimeString = jsonObject.optString("sessionTime");
            if (!startSessionTimeString.equals("null") && !TextUtils.isEmpty(startSessionTimeString)) {
                mStartSessionTime = Utils.getMillisInDate(startSessionTimeString, "UTC");
            } else {
                mStartSessionTime = 0;
                VLog.d(getClass(), "JSON does not contain field sessionTime. The field set = " + mStartSessionTime);
            }

            // set response code
            mResponseCode = jsonObject.optInt("responseCode", -2);
            if (mResponseCode == -2) {
                mResponseCode = -1;
                VLog.d(getClass(), "JSON does not contain field responseCode. The field set = " + mResponseCode);
            }

            //redirectUrl
            mRedirectUrl = jsonObject.optString("redirectUrl");
            if (!TextUtils.isEmpty(mRedirectUrl) && mRedirectUrl.equals("null")) {
                VLog.d(getClass(), "JSON does not contain field redirectUrl.");
            }
            // Local time is captured together with the server `clientTime` so the two can be
            // paired later.
            MainActivity.mLocalTime = System.currentTimeMillis();
            MainActivity.isAlreadyLoadData = true;
            isSessionReceived = true;
        } catch (JSONException | ParseException e) {
            VLog.e(getClass(), "Exception in retrieveCheckSessionDuration: ", e);
            // not a success: the UI step neither notifies the observers nor shows a site error
            mResponseCode = -2;
            return null;
        }
        return null;
    }

    private Runnable setUIRunnable() {
        return () -> {
            // If a reconnect dialog is showing, it receives the fresh code and a sticky
            // `LoadMainPage` event is posted first.
            ReconnectDialog dialog = (ReconnectDialog) mActivity.getSupportFragmentManager()
                    .findFragmentByTag(ReconnectDialog.getTagValue());

            if (dialog != null) {
                EventBus.getDefault().postSticky(new LoadMainPage());
                dialog.checkResponseCode(mResponseCode);
            }

            // Only codes 0 and -1 count as success. Both observables are then updated, start time,
            // code and client time first, then the session key.
            if (mResponseCode == 0 || mResponseCode == -1) {
                helperSessionTime.setmStartSessionTime(mStartSessionTime);
                helperSessionTime.setmResponseCode(mResponseCode);
                helperSessionTime.setmClientTime(MainActivity.mClientTime);
                helperSessionTime.notifyObservers();
                helperSessionKeyObservable.setSessionKey(mSessionKey);
                helperSessionKeyObservable.notifyObservers();
            }else if (ErrorHandlerHelper.getInstance().errorReader(mActivity, mResponseCode)) {
                VLog.w(getClass(), "Smth happen with session");
                if (nativeAppError != null && mActivity != null && !mActivity.isFinishing()) {
                    nativeAppError.showErrorOnWebSite(mResponseCode, mRedirectUrl);
                }
            }

            // Recorded after handling, so `getResponseCode` returns its initial value until the
            // first fetch completes.
            lastResponseCode = mResponseCode;
            // dismiss dialog
            if (mShowPopUpImpl != null && mActivity != null && !mActivity.isFinishing()) {
                mShowPopUpImpl.dismissReconnectDialog();
            }
        };
    }

    public void scheduleNextDialogShow() {
        AlarmManager alarmManager = (AlarmManager) mActivity
                .getSystemService(Context.ALARM_SERVICE);


        PendingIntent alarmIntent = getShowDialogPendingIntent();
        if (allowExecute) {
            // A stored time already in the past means the alarm was missed (for example, while
            // paused), so the popup is shown at once instead of arming an alarm in the past.
            if (mDialogLastScheduledTime > 0 && mDialogLastScheduledTime < System.currentTimeMillis()) {
                // Scheduled timer to show dialog is out-of-dated
                showTimeDialog();
                return;
            }

            if (mDialogLastScheduledTime == 0) {
                // A new target is created only when none is pending: a call at time T arms T +
                // 1800000 ms, thirty minutes later.
                mDialogLastScheduledTime = System.currentTimeMillis() + 1800000L;
            }
            // Below KitKat, `set` is used; from KitKat on, `setExact` keeps the popup at the
            // stored time instead of letting the system batch it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.RTC,
                        mDialogLastScheduledTime, alarmIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC,
                        mDialogLastScheduledTime, alarmIntent);
            }

            VLog.i(getClass(), "Scheduled dialog show at: " + new Date(mDialogLastScheduledTime));
        } else {
            VLog.d(getClass(), "Session duration dialog was canceled. Cancel TimerTask");
            alarmManager.cancel(alarmIntent);
        }
    }

    private void showTimeDialog() {
        // Reset before showing, so the click handler's `scheduleNextDialogShow` starts a fresh
        // thirty-minute interval from the click.
        mDialogLastScheduledTime = 0;
        if (allowExecute) {
            VLog.d(getClass(), "ShowingTimeDialog");
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dismissing the popup via this listener is what chains the next scheduling;
                    // without a click, no further popup alarm is armed.
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mShowPopUpImpl != null && mActivity != null && !mActivity.isFinishing()) {
                                mShowPopUpImpl.dismissPopUp();
                            }
                            scheduleNextDialogShow();
                        }
                    };

                    if (mShowPopUpImpl != null && mActivity != null && !mActivity.isFinishing()) {
                        mShowPopUpImpl.showPopUp(listener, mStartSessionTime, mSessionKey);
                    }

                }
            });

        } else {
            VLog.d(getClass(), "Session duration dialog was canceled. Cancel TimerTask");
        }
    }

    void onActivityPaused() {
        unregisterTimersResultReceiver();
    }

    /**
     * pause timers
     */
    public void onPause() {
        VLog.d(getClass(), "Attempt to pause session duration scheduler");
        setAllowExecute(false);
        cancelTask(mActivity.getApplicationContext());
    }

    public void cancelTask(Context c) {
        AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

        // cancel session duration
        PendingIntent updateSessionIntent = getSessionDurationPendingIntent();
        alarmManager.cancel(updateSessionIntent);
        // cancel show dialog
        PendingIntent showDialogIntent = getShowDialogPendingIntent();
        alarmManager.cancel(showDialogIntent);
    }

    /**
     * pause timers and dismiss popup dialog
     */
    private void pause() {
        // dismiss dialog
        if (mShowPopUpImpl != null && mActivity != null && !mActivity.isFinishing()) {
            mShowPopUpImpl.dismissPopUp();
        }
        onPause();
    }

    /**
     * Only leaving or not reaching a game pauses here; entering a game does not start timers from
     * this method.
     */
    void updateOnDemand(String urlPath, String sessionKey) {
        VLog.i(getClass(), "updateOnDemand: " + urlPath + "; sessionKey: " + (sessionKey == null ? "null" : "***") + "; is in game: " + mIsInGame);
        if (isInGame(urlPath)) {
            VLog.i(getClass(), "User is in game casino game");
            return;
        }
        VLog.i(getClass(), "User left casino game (or didn't visited it)");
        pause();
    }

    private boolean isInGame(String urlPath) {
        if (mIsInGame
                && urlPath.startsWith("https://www.casino.example/")
                && !isContainGamePrefix(urlPath)) {
            onPause();
            mIsInGame = false;
            mDialogLastScheduledTime = 0;
            return mIsInGame;
        }

        if (isContainGamePrefix(urlPath)) {
            mIsInGame = true;
        }

        return mIsInGame;
    }


    private boolean isContainGamePrefix(String urlPath) {

        // The free-play check has no leading slash, so it also matches paths where `play/free/`
        // follows other characters.
        return urlPath.contains("/play/real/")
                || urlPath.contains("play/free/");
    }

    /**
     * Clears the fetch guard so the next login fetches again, stops the timers and popup, then
     * detaches the receiver.
     */
    void logOut() {
        VLog.d(getClass(), "Session duration log out");
        isSessionReceived = false;
        pause();
        unregisterTimersResultReceiver();
    }

    boolean isIsInGame() {
        return mIsInGame;
    }

    HelperSessionKeyObservable getHelperSessionKeyObservable() {
        return helperSessionKeyObservable;
    }

    HelperSessionObservable getHelperSessionTime() {
        return helperSessionTime;
    }

    void setAllowExecute(boolean allowExecute) {
        String  message = "";
        if (allowExecute)  {
            message = "Allow to show Session duration dialog";
        } else{
            message = "Forbidding to show session duration dialog";
        }
        VLog.d(getClass(), message);
        this.allowExecute = allowExecute;
    }

    /**
     * Leaving the game drops the pending popup time, so re-entering starts a full thirty minutes
     * again.
     */
    public void setmIsInGame(boolean isInGame) {
        this.mIsInGame = isInGame;
        if (!isInGame) {
            mDialogLastScheduledTime = 0;
        }
    }

    /**
     * The receiver is registered before the alarms are armed, because the repeating alarm fires
     * immediately and its broadcast would otherwise reach no receiver.
     */
    void startInGameTimers() {
        VLog.i(getClass(), "Session - startInGameTimers()");
        registerTimersResultReceiver();
        setAllowExecute(true);
        startCheckSessionDuration();
        scheduleNextDialogShow();
    }

    @Override
    public void onUserLoggedIn() {

    }

    @Override
    public void onUserLoggedOut() {
        logOut();
    }

    public int getResponseCode() {
        return lastResponseCode;
    }

    GameWebViewClient.UserLoginListener getLoginListener() {
        return this;
    }

    /**
     * Static, so it holds no scheduler reference and reaches state through `getInstance`, which
     * throws if `init` has not run.
     */
    private static class TimersResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            VLog.i(getClass(), "onReceiveIntent: " + intent);
            SessionDurationScheduler scheduler = SessionDurationScheduler.getInstance();
            if (ACTION_UPDATE_SESSION_DURATION.equals(intent.getAction())) {
                // An update tick is ignored unless in game. When it is handled, `reconnect` also
                // re-enables the dialog gate.
                if (scheduler.mIsInGame) {
                    // retrieve check session duration
                    scheduler.reconnect();
                }
            } else if (ACTION_SHOW_DIALOG.equals(intent.getAction())) {
                // Fires when the thirty-minute popup alarm is due. `showTimeDialog` still checks
                // `allowExecute` before showing anything.
                scheduler.showTimeDialog();
            }
        }
    }

}
