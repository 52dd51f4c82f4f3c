/*
 * Declares operations for loading URLs or a main page, and exposing the Android WebView.
 */
package com.jalvatro;

import android.webkit.WebView;

public interface ILoadUrl {
	void loadUrl(String url);
	void loadMainPage();
	WebView getView();

}
