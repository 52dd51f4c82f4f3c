package com.velvetec.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationListener;
import android.os.Looper;

import com.velvetec.util.WeakContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.vendor.VendorServices;

/** The external location from cell towers, against the vendor's replacement service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WifiGsmLocationServiceTest {

	private VendorServices vendor;
	private Location location;

	@Before
	public void setUp() throws Exception {
		WeakContext.initializeWeakContext(RuntimeEnvironment.getApplication());
		vendor = new VendorServices(0);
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
		for (int i = 0; i < 250 && location == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return service;
	}

	@Test
	public void knownTowersGiveTheirPosition() throws Exception {
		WifiGsmLocationService service = request(1001, 1002);
		assertEquals(0, service.getErrorCode());
		assertEquals("ExternalLocationProvider", location.getProvider());
		assertEquals(41.45, location.getLatitude(), 0.001);
		assertEquals(-72.05, location.getLongitude(), 0.001);
	}

	@Test
	public void unknownTowersGiveTheServiceError() throws Exception {
		WifiGsmLocationService service = request(9999);
		assertEquals(404, service.getErrorCode());
	}
}
