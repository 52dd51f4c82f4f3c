/*
 * The parent of the app's dialogs; setBaseStyle gives the titleless CasinoDialog style if it is
 * called before the dialog is created.
 */
package com.jalvatro.widgets;

import androidx.fragment.app.DialogFragment;

import com.jalvatro.R;

/** The app's dialogs. */
public abstract class BaseCasinoDialog extends DialogFragment {

    protected void setBaseStyle() {
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CasinoDialog);
    }
}
