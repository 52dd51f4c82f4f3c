/*
 * Drives VelveTecClient end to end under Robolectric against a local VendorServices server. Each
 * test builds a license XML that points at the server's config URL and log endpoint. It then
 * configures a client with a user id, a reason and listeners. requestGeolocation is called, and
 * the main looper is pumped until one of the listeners answers. The listeners write into the
 * shared fields packet, error and disabled, which start null because JUnit makes a fresh instance
 * for each test. Success is judged by decrypting the packet and by reading the requests the server
 * recorded.
 */
package com.velvetec.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.velvetec.util.ApiCrypter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.util.Set;

import stubs.host.Host;
import stubs.vendor.VendorServices;

/** VelveTecClient from a license to the packet, against the vendor's replacement services. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VelveTecClientTest {

	/**
	 * Started in setUp and stopped in tearDown; one test stops it early to make the services
	 * unreachable.
	 */
	private VendorServices vendor;
	private Context context;
	/**
	 * Filled only by the client's listeners; run() ends as soon as any of these three is non-null.
	 */
	private String packet;
	private Error error;
	private Set<IVelveTecClient.LocationServiceType> disabled;

	@Before
	public void setUp() throws Exception {
		vendor = new VendorServices(0);
		context = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Both providers start enabled; run() would also end early if the device-config listener
		// were handed disabled types.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@After
	public void tearDown() {
		vendor.stop();
	}

	/**
	 * Empty akey and token are passed as they are, which is how the unauthorized case is provoked;
	 * host and log_endpoint come from the running server, so this must be called before the server
	 * is stopped.
	 */
	private String license(String akey, String token) {
		return "<license><host>" + vendor.configUrl() + "</host><akey>" + akey + "</akey><token>" + token
				+ "</token><https_svr_cert/><log_endpoint>" + vendor.logEndpoint() + "</log_endpoint></license>";
	}

	private VelveTecClient client(String license) {
		VelveTecClient client = new VelveTecClient(context);
		client.setLicense(license);
		client.setUserId("user-7");
		client.setGeolocationReason("RealPlayLaunch");
		client.setEventListener(new VelveTecClientListener() {
			@Override
			public void onGeolocationAvailable(String p) {
				packet = p;
			}

			@Override
			public void onGeolocationFailed(Error e, String message) {
				error = e;
			}
		});
		// Records the disabled location service types the client reports, which also ends run().
		client.setDeviceConfigEventListener(types -> {
			disabled = types;
			return true;
		});
		return client;
	}

	/** Idles the main looper, giving GPS and network fixes as the device would, until an answer. */
	private void run(VelveTecClient client) throws Exception {
		// Up to 500 rounds of 20 ms, about 10 s; each round runs posted main-thread work and then
		// gives a device fix, and the loop stops on the first listener answer.
		client.requestGeolocation();
		for (int i = 0; i < 500 && packet == null && error == null && disabled == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Host.locateDevice();
			Thread.sleep(20);
		}
	}

	@Test
	public void licenseToPacket() throws Exception {
		run(client(license("ak-1", "tok-1")));

		assertNull(error);
		assertNotNull(packet);
		// The packet is Base64 without line wraps over an ApiCrypter ciphertext; decrypting it
		// gives the engine's XML reply as UTF-8.
		String reply = new String(new ApiCrypter().decrypt(Base64.decode(packet, Base64.NO_WRAP)), "UTF-8");
		assertTrue(reply, reply.contains("<error_code>0</error_code>"));
		assertTrue(reply, reply.contains("<gc_transaction>"));
		assertTrue(reply, reply.contains("<source>gps</source>"));
		// The first engine request must carry the license akey, the user id as uname, and the
		// loopback address as the IP, because the server runs locally.
		String request = vendor.engineRequests().get(0);
		assertTrue(request, request.contains("<akey>ak-1</akey>") && request.contains("<uname>user-7</uname>"));
		assertTrue(request, request.contains("<ip err=\"0\">127.0.0.1</ip>"));
	}

	@Test
	public void unreadableLicenseIsInvalidFormat() throws Exception {
		run(client("not a license"));
		assertEquals(Error.INVALID_LICENSE_FORMAT, error);
	}

	@Test
	public void licenseWithoutKeysIsUnauthorizedAndItsLogIsPushed() throws Exception {
		// The non-ASCII user id set here must appear literally in the pushed log JSON.
		VelveTecClient client = client(license("", ""));
		client.setUserId("Łucja");
		run(client);
		assertEquals(Error.CLIENT_LICENSE_UNAUTHORIZED, error);
		// the push looks up system services on the main thread
		for (int i = 0; i < 200 && vendor.logs().isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Exactly one push, with error_code 607 written as a JSON string.
		assertEquals(1, vendor.logs().size());
		assertTrue(vendor.logs().get(0), vendor.logs().get(0).contains("\"error_code\":\"607\""));
		assertTrue(vendor.logs().get(0), vendor.logs().get(0).contains("\"username\":\"Łucja\""));
	}

	@Test
	public void aTextSettingWithoutTextReadsAsEmpty() throws Exception {
		// The settings are given as self-closing or empty elements; each must parse to an empty
		// string rather than null.
		String reply = "<conf_res error_code=\"0\"><settings version=\"1.0\"><setting id=\"engine_url\"/>"
				+ "<setting id=\"engine_ip_url\"></setting><setting id=\"detect_ip_by_engine\"/><setting id=\"G_method_url\"/>"
				+ "</settings></conf_res>";
		ConfigurationService service = new ConfigurationService();
		service.setupService(vendor.configUrl(), "ak-1", "tok-1", "");
		ConfigurationService.GeoClientConfig config = service.parseConfigResponse(new ByteArrayInputStream(reply.getBytes("UTF-8")));
		assertEquals(Error.NONE, config.getErrorCode());
		assertEquals("", config.getEngineUrl());
		assertEquals("", config.getTrueIpServiceUrl());
	}

	@Test
	public void servicesOutOfReachWhileOfflineIsNetworkConnection() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is reported as Wi-Fi but DISCONNECTED; with the server also stopped,
		// the failure must be NETWORK_CONNECTION.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
				android.net.NetworkInfo.State.DISCONNECTED));
		String license = license("ak-1", "tok-1");
		// Stopped only after license() has read the server's URLs.
		vendor.stop();
		run(client(license));
		assertEquals(Error.NETWORK_CONNECTION, error);
	}
}
