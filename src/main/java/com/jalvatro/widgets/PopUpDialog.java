/*
 * Shows the elapsed session time as hours and minutes. The start time, server time and session key
 * arrive either through the setters before the dialog is shown or through update calls from the
 * two observables; update stores them and rebinds if the view exists. bind takes the current time
 * as the last server time plus the device time passed since MainActivity.mLocalTime, and falls
 * back to the device clock when no server time is set.
 */
package com.jalvatro.widgets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatro.MainActivity;
import com.jalvatro.R;
import com.jalvatro.helpers.HelperSessionKeyObservable;
import com.jalvatro.helpers.HelperSessionObservable;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 * The session-duration reminder: how long the session has run, from its start time to the
 * server's clock (or the device's, before the server has answered). Follows both session
 * observables.
 */
public class PopUpDialog extends BaseCasinoDialog implements Observer {
    private long startSessionTime;
    /**
     * The server time at the last fetch, in milliseconds; 0 means none has come yet and makes bind
     * use the device clock.
     */
    private long clientTime;
    private String sessionKey;
    private View.OnClickListener onClickListener;

    public static String getTagValue() {
        return "SESSION_DURATION_DIALOG";
    }

    public void setStartSessionTime(long startSessionTime) {
        this.startSessionTime = startSessionTime;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setmClientTime(long clientTime) {
        this.clientTime = clientTime;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pop_up, container, false);
        bind(view);
        view.findViewById(R.id.pop_up_button).setOnClickListener(v -> {
            // Only the listener runs here; unlike ErrorDialog, the dialog stays open unless the
            // listener closes it.
            if (onClickListener != null) onClickListener.onClick(v);
        });
        return view;
    }

    @Override
    public void update(Observable observable, Object arg) {
        if (observable instanceof HelperSessionObservable) {
            startSessionTime = ((HelperSessionObservable) observable).getmStartSessionTime();
            clientTime = ((HelperSessionObservable) observable).getmClientTime();
        } else if (observable instanceof HelperSessionKeyObservable) {
            sessionKey = ((HelperSessionKeyObservable) observable).getSessionKey();
        }
        // Updates can arrive before the view exists or after it is gone, so only a live view is
        // rebound.
        if (getView() != null) bind(getView());
    }

    private void bind(View view) {
        // the server's clock at the last fetch, moved on by the device time passed since then
        long now = clientTime > 0 ? clientTime + System.currentTimeMillis() - MainActivity.mLocalTime : System.currentTimeMillis();
        // A negative span, such as a start time ahead of the clock, is clamped to 0 minutes.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(Math.max(0, now - startSessionTime));
        // For example, 125 minutes gives 125 / 60 = 2 and 125 % 60 = 5, which shows as 2 h 05 min.
        String elapsed = String.format(Locale.US, "%d h %02d min", minutes / 60, minutes % 60);
        ((TextView) view.findViewById(R.id.pop_up_message)).setText(getString(R.string.session_duration, elapsed));
    }
}
