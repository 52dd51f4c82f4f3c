/*
 * Launcher (stubs/): runs the app in Robolectric, its Android host, against the stand-in servers
 * that tools/start.sh started, and prints what the app shows. The host's part (a user granting
 * permissions and tapping, the WebView's page callbacks, the device's location fixes, time
 * passing for the alarms, the system delivering a push and AppsFlyer answering) is done by Host.
 * Run by tools/start.sh through JUnitCore, since Robolectric runs in a JUnit runner.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.jalvatro.GeoCheckScheduler;
import com.jalvatro.NativeJavascriptInterface;
import com.jalvatro.R;
import com.jalvatro.utils.user.log.LogHelper;
import com.otherlevels.android.sdk.OtherLevels;
import com.zalnovex.CasinoFireBaseMessagingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

/**
 * Drives one scripted session through Host and prints, after each step, the WebView's last loaded
 * URL, whether the splash and permissions views are visible, and any showing alert's message. For
 * each added dialog fragment it also prints the tag and the first non-empty text found depth-first
 * in its view. Each step relies on the state the earlier ones left: granted permissions, a
 * finished first page, a login, a game loaded only after its geolocation check, and alarms run by
 * passTime. Then come the dialogs' buttons, the back key, the page's bridge calls, an IP change,
 * pushes, an AppsFlyer conversion and an APK link. stop tears the host down after the test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private Host host;

    private void show(String step) {
        System.out.println("== " + step);
        System.out.println("   WebView URL: " + host.loadedUrl());
        System.out.print("   on screen:   " + (host.visible(R.id.view_slash) ? "splash " : "")
                + (host.visible(R.id.rl_permissions_form) ? "permissions-form " : ""));
        for (String tag : host.dialogs()) {
            TextView text = host.fragment(tag).getView() == null ? null : firstText(host.fragment(tag).getView());
            System.out.print("[" + tag + (text == null ? "" : ": " + text.getText()) + "] ");
        }
        System.out.println(host.alertMessage() == null ? "" : "[alert: " + host.alertMessage() + "]");
    }

    private static TextView firstText(android.view.View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) return (TextView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView found = firstText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    @Test
    public void run() throws Exception {
        host = new Host(System.getProperty("casino.server"));
        host.launch();
        show("Start: the app asks for its permissions");
        host.answerPermissions(true);
        show("Permissions granted: the activity restarts and loads the site");
        host.finishPage();
        show("First page finished");
        System.out.println("   AppsFlyer started with the app (its first launch recorded): " + host.idleUntil(() -> RuntimeEnvironment
                .getApplication().getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).contains("first_launch"), 250));

        host.login("player1");
        host.click(Host.SITE + "login/ready/");
        show("Logged in on the site; OtherLevels tracking id: " + OtherLevels.getInstance().getTrackingID());

        String game = Host.SITE + "play/real/roulette/";
        host.click(game);
        show("Real-money game opened: held back behind the geolocation check");
        host.idleUntil(() -> game.equals(host.loadedUrl()), 500);
        host.finishPage();
        show("Geolocation passed: the game is loaded");

        host.passTime(Duration.ofMinutes(31));
        show("31 minutes in the game: geocheck, session-time fetch and tax check ran on their alarms");
        host.fragment(host.dialogs().get(0)).getView().findViewById(R.id.pop_up_button).performClick();
        host.idle();

        host.siteStatus("realityCheckDue=true");
        host.passTime(Duration.ofMinutes(2));
        show("The site says a reality check is due");
        host.fragment(host.dialogs().get(0)).getView().findViewById(R.id.tax_ip_action_button).performClick();
        host.siteStatus("taxLocked=true");
        host.passTime(Duration.ofMinutes(2));
        show("The site says the tax status is locked");
        host.fragment(host.dialogs().get(0)).getView().findViewById(R.id.tax_event_button).performClick();
        host.idle();
        show("Tax dialog's button: the tax page loads");

        host.click(game);
        host.activity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.idle();
        show("Back key in the game");
        host.fragment(host.dialogs().get(0)).getView().findViewById(R.id.back_to_lobby_button).performClick();
        host.idle();
        show("Back to the lobby");

        NativeJavascriptInterface bridge = (NativeJavascriptInterface) shadowOf(host.webView()).getJavascriptInterface("AndroidFunction");
        bridge.runSportsGeoCheck();
        host.idleUntil(() -> host.dialogs().isEmpty(), 500);
        host.passTime(Duration.ofSeconds(1));
        show("The sportsbook page asked for a check through AndroidFunction");
        bridge.stopGeoCheck();
        host.passTime(Duration.ofMinutes(6));
        System.out.println("== The page stopped the checks: geolocation alarms left after 6 minutes: " + shadowOf((AlarmManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .filter(a -> a.operation.equals(GeoCheckScheduler.getInstance().getGeoChekPendingIntent())).count());

        host.siteStatus("ipChanged=true&ipAction=1");
        host.click(game);
        host.passTime(Duration.ofMinutes(2));
        show("The site says the IP changed, action 1 (terminate)");

        CasinoFireBaseMessagingService push = Robolectric.buildService(CasinoFireBaseMessagingService.class).create().get();
        Notification n = null;
        for (String page : new String[]{"games/blackjack/", "promotions/"}) {
            Bundle data = new Bundle();
            data.putString("payload", "Your free spins are waiting on " + page);
            data.putString("push_title", "Free spins");
            data.putString("url", Host.SITE + page);
            data.putString("p", "push-0001");
            push.onMessageReceived(new RemoteMessage(data));
            n = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
            System.out.println("== Push message: notification '" + shadowOf(n).getContentTitle() + "': " + shadowOf(n).getContentText());
        }
        host.controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        host.idle();
        show("The newer notification tapped");

        host.appsFlyerListener().onConversionDataSuccess(Map.of("af_status", "Organic", "af_sub4", "partner-7"));
        host.idleUntil(() -> host.loadedUrl().contains("btag="), 100);
        show("AppsFlyer gave af_sub4: the site URL carries the btag");

        host.click(Host.SITE + "download/casino.apk");
        System.out.println("== APK link: downloads enqueued: " + shadowOf((android.app.DownloadManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        System.out.println("== Log file " + LogHelper.getLogFile(RuntimeEnvironment.getApplication()).getName() + ": "
                + Files.readAllLines(LogHelper.getLogFile(RuntimeEnvironment.getApplication()).toPath()).size() + " lines");
    }
}
