/*
 * A non-cancelable waiting dialog that closes itself once checkResponseCode reports the session
 * reply.
 */
package com.jalvatro.widgets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatro.R;
import com.jalvatro.utils.user.log.VLog;

/** Shown after the app comes back to a game, until the session has been fetched again. */
public class ReconnectDialog extends BaseCasinoDialog {

    public static String getTagValue() {
        return "RECONNECT_DIALOG";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps can't close it; only checkResponseCode or outside code
        // can.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_reconnect, container, false);
    }

    /** The session's answer has come: the dialog has done its part. */
    public void checkResponseCode(int responseCode) {
        // Any response code, success or not, dismisses the dialog; the code is only logged.
        VLog.d(getClass(), "Session fetched again, response code " + responseCode);
        // isAdded guards against a reply that arrives before the dialog is shown or after it has
        // been removed.
        if (isAdded()) dismissAllowingStateLoss();
    }
}
