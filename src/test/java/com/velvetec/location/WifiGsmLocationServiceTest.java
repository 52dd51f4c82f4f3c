/*
 * Tests WifiGsmLocationService, which sends cell tower data to a location URL on the local
 * VendorServices server and reports a Location, and VelveTecLocationManager's timing of rescans.
 * setUp seeds the server with two known towers. request() builds CellData from the chosen cell
 * ids, points the service at the server, and pumps the main looper until the listener fills the
 * shared location field or about 5 s pass.
 */
package com.velvetec.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velvetec.util.WeakContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.host.Host;
import stubs.vendor.VendorServices;

/** The external location from cell towers, against the vendor's replacement service; a round of fixes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WifiGsmLocationServiceTest {

	private VendorServices vendor;
	private Location location;

	@Before
	public void setUp() throws Exception {
		// Gives WeakContext the application before any code under test is built.
		WeakContext.initializeWeakContext(RuntimeEnvironment.getApplication());
		vendor = new VendorServices(0);
		// Two towers in one area, at (41.50, -72.10) and (41.40, -72.00);
		// knownTowersGiveTheirPosition expects their midpoint, (41.45, -72.05).
		vendor.addCell(310, 260, 7, 1001, 41.50, -72.10);
		vendor.addCell(310, 260, 7, 1002, 41.40, -72.00);
	}

	@After
	public void tearDown() {
		vendor.stop();
	}

	private WifiGsmLocationService request(int... cellIds) throws Exception {
		CellData cells = new CellData(310, 260, "gsm", "Carrier");
		for (int cid : cellIds)
			cells.addCellTower(new CellTower(cid, 7, 310, 260, Integer.MAX_VALUE, -93, Integer.MAX_VALUE));
		WifiGsmLocationService service = new WifiGsmLocationService();
		service.setServiceUrl(vendor.url() + "/location", 0);
		service.requestLocation(null, cells, new LocationListener() {
			@Override
			public void onLocationChanged(Location l) {
				location = l;
			}
		}, 5000);
		// Up to 250 rounds of 20 ms, about 5 s; for an unknown tower no location may come, so the
		// loop can run out and the caller checks the error code instead.
		for (int i = 0; i < 250 && location == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return service;
	}

	@Test
	public void knownTowersGiveTheirPosition() throws Exception {
		WifiGsmLocationService service = request(1001, 1002);
		// A code of 0 and the external provider name show the fix came from the tower service.
		assertEquals(0, service.getErrorCode());
		assertEquals("ExternalLocationProvider", location.getProvider());
		assertEquals(41.45, location.getLatitude(), 0.001);
		assertEquals(-72.05, location.getLongitude(), 0.001);
	}

	@Test
	public void fixesDuringTheWaitBeforeARescanEndTheRound() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		List<Message> answers = new ArrayList<>();
		// Collects every message the manager sends, so the test can count answers.
		VelveTecLocationManager manager = new VelveTecLocationManager(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answers.add(msg);
			}
		});
		manager.requestLocation(false, 0);
		// no fix within the watchdog's 30 s: a rescan is due 30 s later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		Host.locateDevice();
		shadowOf(Looper.getMainLooper()).idle();
		// A fix after the first 31 s gives exactly one answer.
		assertEquals(1, answers.size());
		// A second wait past the next rescan and another fix must not give a second answer,
		// because the round has already ended.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		Host.locateDevice();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, answers.size());
	}

	@Test
	public void unknownTowersGiveTheServiceError() throws Exception {
		WifiGsmLocationService service = request(9999);
		// The server answers an unknown tower with HTTP 404, and the service exposes that status
		// as its error code.
		assertEquals(404, service.getErrorCode());
	}
}
