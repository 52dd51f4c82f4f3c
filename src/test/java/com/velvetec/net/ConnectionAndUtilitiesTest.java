/*
 * Exercises error and edge paths of the SDK's network and utility classes under Robolectric.
 * ConnectionManager and TrueIp report through a main-looper Handler whose messages are copied into
 * the shared answer field and collected by awaitAnswer(). Request building is checked on a context
 * that has no Wi-Fi service, and GCLogger is read on one thread while another thread writes to it
 * and clears it. Most tests talk to the local VendorServices server; the retry test uses its own
 * JDK HttpServer.
 */
package com.velvetec.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;
import com.velvetec.util.ApiCrypter;
import com.velvetec.util.GCLogger;
import com.velvetec.util.TrueIp;
import com.velvetec.util.Utilites;
import com.velvetec.util.WeakContext;
import com.velvetec.util.XMLUtilites;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import stubs.Http;
import stubs.vendor.VendorServices;

/** The SDK's engine connection, true IP, request building and log buffer, on their error paths. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConnectionAndUtilitiesTest {

	private VendorServices vendor;
	private Message answer;
	/**
	 * Message.obtain(msg) takes a copy because the looper recycles the original after
	 * handleMessage returns, which would clear arg1 and obj.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			answer = Message.obtain(msg);
		}
	};

	@Before
	public void setUp() throws Exception {
		WeakContext.initializeWeakContext(RuntimeEnvironment.getApplication());
		vendor = new VendorServices(0);
	}

	@After
	public void tearDown() {
		vendor.stop();
	}

	/**
	 * Pumps the main looper up to 250 times at 20 ms, about 5 s, and returns the answer, or null
	 * on timeout. It clears the field afterwards, so each call inside a loop waits for a fresh
	 * message.
	 */
	private Message awaitAnswer() throws InterruptedException {
		for (int i = 0; i < 250 && answer == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		Message result = answer;
		answer = null;
		return result;
	}

	@Test
	public void anEngineReplyThatIsNotOkOrCannotBeDecryptedIsAnError() throws Exception {
		// a path the server does not have (404), and a plain-text reply where an encrypted one is due
		for (String path : new String[]{"/nowhere", "/ip"}) {
			ConnectionManager connection = new ConnectionManager(handler, new ApiCrypter());
			connection.setUrl(vendor.url() + path);
			connection.executeRequest("<data/>", false);
			// Both the 404 and the undecryptable reply must arrive as GC_ERROR in arg1; the path
			// is the assertion message, so a failure names its case.
			assertEquals(path, ConnectionManager.GC_ERROR, awaitAnswer().arg1);
		}
	}

	@Test
	public void aTrueIpRetryThatSucceedsIsTheAnswer() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The first request gets 503 and every later one gets 200 with the address, so success
		// needs one retry: 2 requests in all, within the 3 attempts set.
		server.createContext("/ip", ex -> Http.reply(ex, requests.incrementAndGet() == 1 ? 503 : 200, "text/plain", "203.0.113.7"));
		server.start();
		try {
			TrueIp trueIp = new TrueIp();
			trueIp.setGeoServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/ip");
			trueIp.setRetryAttemptsNumber(3);
			trueIp.requestTrueIpInfo(handler, 5000);
			Message message = awaitAnswer();
			// arg1 of 0 marks success, and obj carries the IP as a string.
			assertEquals(0, message.arg1);
			assertEquals("203.0.113.7", message.obj);
			assertEquals(2, requests.get());
		} finally {
			// Stopped in finally, so a failed assertion does not leave the server bound.
			server.stop(0);
		}
	}

	@Test
	public void aDeviceWithoutWifiSendsTheWifiPlaceholder() throws Exception {
		// Removing WIFI_SERVICE from the application's base context leaves no Wi-Fi manager to
		// get; the XML built must then carry a wifi element with err 204.
		ShadowContextImpl context = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
		context.removeSystemService(Context.WIFI_SERVICE);
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElement("data");
		new XMLUtilites().addLocationData(document, root, new HashMap<>(), new Utilites(), 280, false);
		assertEquals("204", ((Element) root.getElementsByTagName("wifi").item(0)).getAttribute("err"));
	}

	@Test
	public void theLogsCanBeReadWhileAnotherThreadLogs() throws Exception {
		AtomicBoolean done = new AtomicBoolean();
		AtomicInteger lines = new AtomicInteger();
		// The writer logs without pause and clears the buffer every 50 lines. The test thread
		// keeps calling getLogs() until 20000 lines have been written, or until the writer dies.
		// The test fails only if reading throws.
		Thread writer = new Thread(() -> {
			while (!done.get()) {
				GCLogger.info("line " + lines.incrementAndGet());
				if (lines.get() % 50 == 0) GCLogger.clear();
			}
		});
		writer.start();
		try {
			while (lines.get() < 20000 && writer.isAlive()) GCLogger.getLogs();
		} finally {
			// Set in finally so the writer always stops and join cannot hang.
			done.set(true);
			writer.join();
		}
	}
}
