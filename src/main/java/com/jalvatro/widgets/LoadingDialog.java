/*
 * A dialog with no logic of its own: it inflates the loading layout and exposes the tag string it
 * is known by.
 */
package com.jalvatro.widgets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatro.R;

/** While a page loads on a mobile network. */
public class LoadingDialog extends BaseCasinoDialog {

    public static String getTagValue() {
        return "LOADING_DIALOG";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Nothing here is wired to close it, so it goes away only when dismissed from outside.
        return inflater.inflate(R.layout.dialog_loading, container, false);
    }
}
