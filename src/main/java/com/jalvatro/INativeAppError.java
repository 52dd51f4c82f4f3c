/*
 * Lets the schedulers and the JS bridge raise errors without knowing which screen shows them; the
 * bridge posts showLoginErrorPopUp on the main thread.
 */
package com.jalvatro;

/** Where the schedulers and the page report errors. */
public interface INativeAppError {
    void showErrorOnUIThread(String title, String message);

    /** Sends the WebView to the site's page for this server error. */
    void showErrorOnWebSite(int errorCode, String redirectUrl);

    void showLoginErrorPopUp();
}
