/*
 * Launcher (stubs/): runs the app in Robolectric, its Android host, against the stand-in servers
 * that tools/start.sh started, and prints what the app shows. The host's part (a user granting
 * permissions, the WebView's page callbacks, the device's location fixes) is done by Host.
 * Run by tools/start.sh through JUnitCore, since Robolectric runs in a JUnit runner.
 */
package stubs.host;

import com.jalvatro.R;
import com.jalvatro.widgets.GeoCheckPopUpDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private Host host;

    private void show(String step) {
        System.out.println("== " + step);
        System.out.println("   WebView URL:  " + host.loadedUrl());
        System.out.println("   dialogs:      " + host.dialogs() + (host.alertMessage() == null ? "" : " alert: " + host.alertMessage()));
        System.out.println("   splash shown: " + host.visible(R.id.view_slash) + ", permissions form shown: " + host.visible(R.id.rl_permissions_form));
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

        host.login("player1");
        host.click(Host.SITE + "login/ready/");
        show("Logged in on the site (session " + host.session + ")");

        String game = Host.SITE + "play/real/roulette/";
        host.click(game);
        show("Real-money game opened: held back behind the geolocation check");
        host.idleUntil(() -> game.equals(host.loadedUrl()), 500);
        host.finishPage();
        show("Geolocation passed: the game is loaded");
        System.out.println("   geocheck dialog gone: " + !host.dialogs().contains(GeoCheckPopUpDialog.getTagValue()));
    }
}
