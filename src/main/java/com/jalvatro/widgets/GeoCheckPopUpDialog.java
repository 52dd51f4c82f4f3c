/*
 * Starts a real-play-launch geo check as the dialog is created and shows a local asset page in a
 * WebView while the check runs. The Back key stops the check and posts a main-page load over
 * EventBus. The dialog button posts a main-page load built from a fixed URL, then pauses: it
 * dismisses, flags the game load for cancelling, stops both geo checks and pauses the session
 * scheduler. Each onResume arms a 15 second timer that loads the timeout page unless dismiss has
 * set isCanceled first.
 */
package com.jalvatro.widgets;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.jalvatro.GeoCheckScheduler;
import com.jalvatro.MainActivity;
import com.jalvatro.R;
import com.jalvatro.SessionDurationScheduler;
import com.jalvatro.net.models.LoadUrlEvent;
import com.jalvatro.utils.user.log.VLog;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * Dialog shown while the geolocation check runs
 */
public class GeoCheckPopUpDialog extends BaseCasinoDialog {

    /**
     * Cleared in onResume and set in dismiss. It is read later by the delayed timeout runnable to
     * decide whether to load the timeout page.
     */
    private volatile boolean isCanceled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseStyle();
        GeoCheckScheduler.getInstance().startGeoCheck(GeoCheckScheduler.VelveTecReason.REAL_PLAY_LAUNCH);
        // Runs on every creation right after the check starts, so a cancel flag left true by an
        // earlier pause does not carry into this launch.
        GeoCheckScheduler.getInstance().setNeedCancelLoadGame(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back stops the geo check and loads the main page, once per press (on its up
                // event); returning false still lets the dialog handle the key as usual.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    GeoCheckScheduler.getInstance().stop();
                    EventBus.getDefault().post(new LoadUrlEvent(MainActivity.buildMainPageUrl(getActivity(), null)));
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.web_view_pop_up_dialog, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are wired here, after onCreateView has returned the layout, because initViews
        // reads them through getView and does nothing when it is null.
        initViews();
    }

    private void initViews() {
        View view = getView();
        if (view == null) {
            return;
        }
        Button button = view.findViewById(R.id.dialog_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mainPageUrl = "https://www.casino.example/";
                EventBus.getDefault().post(new LoadUrlEvent(MainActivity.buildMainPageUrl(getActivity(), mainPageUrl)));
                pause();
            }
        });
        // The field is declared further down. show relies on it being set here before any page
        // swap.
        mInWebView = view.findViewById(R.id.dialog_web_view);
        // The dialog opens on the local geolocation page. show can later replace it with another
        // page, such as the timeout page.
        mInWebView.loadUrl(TemplatePage.GEO_LOCATION.url);
    }

    private void pause() {
        // dismiss runs first and sets isCanceled, so a timeout runnable still waiting from
        // onResume loads nothing.
        dismiss();
        GeoCheckScheduler.getInstance().setNeedCancelLoadGame(true);
        GeoCheckScheduler.getInstance().stop();
        GeoCheckScheduler.getInstance().stopSportsBookGeoCheck();
        SessionDurationScheduler.getInstance().onPause();
    }

    private WebView mInWebView;

    @Override
    public void onResume() {
        super.onResume();
        isCanceled = false;
        // The runnable stays queued even after a dismiss, so the isCanceled check is the only
        // thing that stops it. Every onResume queues one more runnable.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isCanceled) {
                    VLog.d(getClass(), "GeoCheck took much more time as it use to. Show this page in DialogFragment");
                    show(TemplatePage.GEO_CHECK_TIME_OUT);
                }
            }
        }, TimeUnit.SECONDS.toMillis(15L));
    }

    public void show(TemplatePage templatePage) {
        show(templatePage.url);
    }

    /**
     * Skips the load when the dialog has no activity. Otherwise it posts the load to the UI
     * thread, since a WebView must be driven there, so callers may be on any thread.
     */
    public void show(String templatePageUrl) {
        final String url = templatePageUrl;
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInWebView.loadUrl(url);
            }
        });
    }

    @Override
    public void dismiss() {
        isCanceled = true;
        // Skips dismissal when the dialog is detached. dismissAllowingStateLoss lets it close even
        // after the activity has saved its state, such as from the delayed timer.
        if (getActivity() != null && isAdded()) {
            super.dismissAllowingStateLoss();
        }
    }

    public static String getTagValue() {
        return "GEO_LOCATION_DIALOG";
    }

    /**
     * Local asset pages the WebView can show. initViews and show(TemplatePage) read url directly.
     */
    public enum TemplatePage {
        GEO_LOCATION("file:///android_asset/geocheck.html"),
        GEO_CHECK_TIME_OUT("file:///android_asset/geocheck_timeout.html");

        private String url;

        private TemplatePage(String url) {
            this.url = url;
        }
    }
}
