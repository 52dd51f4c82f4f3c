/*
 * Keeps dialog handling apart from its callers. Dialogs come in show and dismiss pairs:
 * GameWebViewClient shows loading on page start and dismisses it, with no-connection, on page
 * finish.
 */
package com.jalvatro;

import android.view.View;

/** The dialogs that the schedulers and the WebView client bring up and take down. */
public interface IShowPopUp {
    void showPopUp(View.OnClickListener onClickListener, long startSessionTime, String sessionKey);

    void dismissPopUp();

    void showGeoCheck();

    void dismissGeoDialog();

    void showLoadingDialog();

    void dismissLoadingDialog();

    void showNoConnectionDialog();

    void dismissNoConnectionDialog();

    void showReconnectDialog();

    void dismissReconnectDialog();
}
