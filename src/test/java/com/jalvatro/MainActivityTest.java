package com.jalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvatro.widgets.GeoCheckPopUpDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.withServers();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startLoadsTheSiteAndTheSplashGoesWithTheFirstPage() {
        host.grantPermissions();
        host.launch();
        String url = host.loadedUrl();
        assertTrue(url, url.startsWith(Host.SITE + "?nativeApp=true&deviceType=AndroidPhone&deviceApp=com.jalvatro&appVersion=5.0"));
        assertTrue(host.visible(R.id.view_slash));
        host.finishPage();
        assertFalse(host.visible(R.id.view_slash));
        assertFalse(host.visible(R.id.rl_loading_form));
    }

    /** Launched with permissions, first page finished, logged in on the site. */
    private void loggedIn() throws Exception {
        host.grantPermissions();
        host.launch();
        host.finishPage();
        host.login("alice");
        host.click(Host.SITE + "login/ready/");
    }

    @Test
    public void realGameIsHeldBackBehindTheGeocheckAndLoadsWhenItPasses() throws Exception {
        loggedIn();
        String game = Host.SITE + "play/real/slots-1/";
        host.click(game);
        assertTrue(host.dialogs().contains(GeoCheckPopUpDialog.getTagValue()));
        assertFalse(game.equals(host.loadedUrl()));

        assertTrue(host.idleUntil(() -> game.equals(host.loadedUrl()), 500));
        host.finishPage();
        assertFalse(host.dialogs().contains(GeoCheckPopUpDialog.getTagValue()));
        assertTrue(SessionDurationScheduler.getInstance().isIsInGame());
        assertTrue(GeoCheckScheduler.getInstance().isInRealGame());
    }
}
