/*
 * Inflates the no-connection layout and does nothing more; no button is wired here, so whoever
 * showed the dialog must dismiss it.
 */
package com.jalvatro.widgets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatro.R;

/** While the device is offline. */
public class NoConnectionDialog extends BaseCasinoDialog {

    public static String getTagValue() {
        return "NO_CONNECTION_DIALOG";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_no_connection, container, false);
    }
}
