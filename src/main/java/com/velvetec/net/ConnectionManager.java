package com.velvetec.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.velvetec.util.ApiCrypter;
import com.velvetec.util.GCLogger;
import com.velvetec.util.Utilites;
import com.velvetec.util.WeakContext;
import com.velvetec.util.XMLUtilites;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Sends XML requests on a background task and reports each reply to the handler as a message with
 * what=100. On success, arg1 is GS_PASS and obj holds the parsed map; otherwise arg1 is the stored
 * errorCode.
 */
public class ConnectionManager {

	/**
	 * These are the result codes carried in arg1. This class only assigns GS_PASS,
	 * GS_ERROR_UNAUTHORIZED and GC_ERROR.
	 */
	public static final int GS_PASS = 0;
	public static final int GS_FAIL = 1;
	public static final int GS_ERROR_UNAUTHORIZED = 2;
	public static final int GC_ERROR_SERVER_UNAVAILABLE = 3;
	public static final int GC_ERROR_TIMEOUT = 4;
	public static final int GC_ERROR = 5;

	static final String SCHEME_HTTP_NAME = "http";
	static final String SCHEME_HTTPS_NAME = "https";
	static final int HTTPS_PORT = 443;
	static final String ACCEPT_TYPE  = "Accept";
	static final String CONTENT_TYPE = "Content-Type";
	static final String CONTENT = "text/xml;charset=UTF-8";

	static final String GET_KEYS_ACTION = "?action=get_keys&client_id=";
	static final String MAC_ADDRESS_PART = "&mac_address=";

	private String engineUrl = "http://engine.example/engine/engine.php";

	private final Utilites utils = new Utilites();
	private final XMLUtilites xmlUtil = new XMLUtilites();
	private int errorCode = 0;
	private int serverResponseCode = 0;
	/**
	 * Held weakly so a pending request does not keep the handler alive; once it is collected,
	 * replies are dropped with a log line.
	 */
	private WeakReference<Handler> handler;

    /* This is a variable that contains timeout value - how much time we should wait and listen to the
     * response from the server. */
    private int timeout = 60000;

	private ApiCrypter cipher = null;

	/** The timer which is used to delay sending data to the server */
	private Timer delayedRequestTimer = null;

	/* The certificate used to verify a SSL-connection */
	private static X509Certificate certificate = null;

	/** Class constructor. This constructor requires to pass to it a Handler object which will be used
	 * to notify a remote party about the numerous events. */
	public ConnectionManager(Handler responseHandler){

		initialize(responseHandler);

	}

	/** Class constructor. This constructor requires to pass to it a Handler object which will be used
	 * to notify a remote party about the numerous events, and a cipher used to decrypt responses. */
	public ConnectionManager(Handler responseHandler, ApiCrypter cipher) {
		this.cipher = cipher;
		initialize(responseHandler);
	}

	/** This method is used to initialize the class's variables */
	private void initialize(Handler _handler) {
		handler = new WeakReference<Handler>(_handler);
	}

	/** This method is used to provide a certificate to the class */
	public void setSertificate(X509Certificate certificate) {
		// The pinned certificate is static, so setting it on one instance changes verification for
		// every instance's later HTTPS requests.
		ConnectionManager.certificate = certificate;
	}

    /** This method is used to set up the connection timeout used when connecting to the GeoEngine */
    public void setConnectionTimeout(int timeout){
        // In milliseconds, applied to both the connect and the read timeout. It is read when a
        // request's client is built, so it only affects later requests.
        this.timeout = timeout;
    }

    /** This method is used to set up the GeoEngine's URL */
    public void setUrl(String newUrl) {
        // The URL is captured when the POST is built, so only requests issued after this call use
        // it.
        engineUrl = newUrl;
    }

    /**
     * Executes a task to send a data packet (request) to the GeoEngine after some delay time.
     * @param params A request to send
     * @param useSecureConnection if the secured connection should be used
     * @param delayInMilliseconds A period of time in milliseconds to wait until a request is sent
     */
    public void executeRequestDelayed(
			final String params, final boolean useSecureConnection, int delayInMilliseconds) {
    	// Each call creates a new timer, so several delayed requests can be pending at once.
    	delayedRequestTimer = new Timer();
    	delayedRequestTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// This runs on the timer's thread, not the caller's.
				executeRequest(params, useSecureConnection);
			}
		}, delayInMilliseconds);
    }

	/**
	 * Executes a task to send a data packet (request) to the GeoEngine.
	 * @param params A request to send
	 * @param useSecureConnection if the secured connection should be used
	 */
	public void executeRequest(String params, boolean useSecureConnection) {

		// A null params still sends a POST, just with no body.
		HttpPost request = new HttpPost(engineUrl);

		Logger.getLogger("VelveTecLibrary").info(
				"ConnectionManager is executing request: "+ params);

		/* We need to prepare an Entity with a ready request if the 'params' is not null. */
		if( params != null ) {
			try {
				StringEntity entity = new StringEntity(params, "UTF-8");
				// Both headers announce UTF-8 XML, matching the entity's encoding.
				request.setHeader(CONTENT_TYPE, CONTENT);
				request.setHeader(ACCEPT_TYPE, CONTENT);
				request.setEntity(entity);
			}
			catch(UnsupportedEncodingException e){
				// The request is still sent without a body. This code reaches the handler only if
				// no later step overwrites it.
				errorCode = GS_ERROR_UNAUTHORIZED;
				GCLogger.excp("An exception occurred while sending a request to GeoEngine. Details: {0}", e.getMessage());
			}
		}

		// The task keeps this request's choice between the pinned HTTPS client and the default one,
		// so a request issued meanwhile from another thread does not change it.
		new AsyncConnection(useSecureConnection).execute(request);
	}

	/**
	 * These return the last values written by any request, not by a particular one.
	 */
	int getErrorCode() {
		return errorCode;
	}

	int getServerResponeCode() {
		return serverResponseCode;
	}

    /** This method is used to check if the user is connected to the Internet. It returns true if
     * so and false otherwise*/
    public static boolean isConnectedToInternet() {

    	ConnectivityManager connectivityManager
    		= (ConnectivityManager) WeakContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isNetworkAvailable = false;

        /* Any exception here (e.g. no active network) means the device is treated as offline. */
        try {
        	isNetworkAvailable = connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (Exception e) {
        }
        return isNetworkAvailable;
	}

	/* This class is used to work with a remote party asynchronously */
	private class AsyncConnection extends AsyncTask<HttpRequestBase, Void, HashMap<String, String>> {

		private final boolean useSecureConnection;

		AsyncConnection(boolean useSecureConnection) {
			this.useSecureConnection = useSecureConnection;
		}

		@Override
		@SuppressLint("NewApi")
		protected HashMap<String, String> doInBackground(HttpRequestBase... params) {

			HttpResponse responseGot = null;

			// client.execute blocks, so it runs here on the background thread.
			if( params[0] != null ) {
				HttpClient client = getHttpClient(useSecureConnection);

				try {
					responseGot = client.execute(params[0]);
				}
				catch (ClientProtocolException e) {
					errorCode = GC_ERROR;
					GCLogger.excp("An exception occurred while getting response. Details: {0}", e.getMessage());
				}
				catch (IOException e) {
					// Timeouts and other I/O failures land here.
					errorCode = GS_ERROR_UNAUTHORIZED;
					GCLogger.excp("An exception occurred while getting response. Details: {0}", e.getMessage());
				}
			}

			// With no response, null goes to onPostExecute, which reports the stored errorCode.
			if( responseGot == null ) {
				return null;
			}

			/* We need to deserialize the response got from the server. */ 
			HashMap<String, String> responseData = null;

			// Recorded before parsing, so getServerResponeCode also reflects non-200 replies.
			// Those return null with errorCode GC_ERROR.
			serverResponseCode = responseGot.getStatusLine().getStatusCode();

			Logger.getLogger("VelveTecLibrary").info(
					MessageFormat.format("ConnectionManager received a response code: {0}", serverResponseCode));

			/* If we have received the response with a HTTP code 200, it means that we can retrieve
			 * the data from it. The following code prepares the InputStream to be used while parsing
			 * the response XML. */
			if( serverResponseCode == 200 ) {

				try {

					// The encrypted body is Base64 text without line wrapping. The decrypted bytes
					// go through a String in the platform default charset before XML parsing.
					if( cipher != null ) { ///// Response encryption enabled ////////////////////////////////////

						InputStream is = responseGot.getEntity().getContent();
						String encryptedResponseData = Utilites.convertStreamToString(is);

						String responseDataStr;

						try {
							byte[] encryptedResponse = Base64.decode(encryptedResponseData, Base64.NO_WRAP);
							byte[] decryptedResponse = cipher.decrypt(encryptedResponse);
							responseDataStr = new String(decryptedResponse);
						}
						catch (Exception e) {
							GCLogger.excp("An exception occurred while decrypting response. Details: {0}", e.getMessage());
							errorCode = GC_ERROR;
							return null;
						}

						InputStream inputStream = new ByteArrayInputStream(responseDataStr.getBytes());
						responseData = xmlUtil.getServerResponse(inputStream);

					} else {

						InputStream inputStream = responseGot.getEntity().getContent();
						responseData = xmlUtil.getServerResponse(inputStream);

					}

					/* This code handles old flow if GetKeysRequest is not supported */
					int responseErrorCode = Integer.parseInt(responseData.get("error_code"));
					// Every parsed reply is tagged send_data. A reply with error_code 1 and
					// error_message no_client is retagged new_keys. A missing or non-numeric
					// error_code throws NumberFormatException, which is caught below.
					responseData.put("request_type", "send_data");
					if (responseErrorCode == 1
							&& "no_client".equals(responseData.get("error_message"))) {
						GCLogger.warn("The GetKeysRequest is not supported. It is an old flow.");
						responseData.put("request_type", "new_keys");
					}

					GCLogger.info("Got a response data: {0}", responseData.toString());

				} catch (IllegalStateException e) {
					errorCode = GS_ERROR_UNAUTHORIZED;
					GCLogger.excp("An exception occurred while getting response. Details: {0}", e.getMessage());
					responseData = null;
				} catch (IOException e) {
					errorCode = GS_ERROR_UNAUTHORIZED;
					GCLogger.excp("An exception occurred while getting response. Details: {0}", e.getMessage());
					responseData = null;
				} catch (NumberFormatException e) {
					errorCode = GS_ERROR_UNAUTHORIZED;
					GCLogger.excp("An exception occurred while getting response. Details: {0}", e.getMessage());
					responseData = null;
				}
			} else {
				errorCode = GC_ERROR;
			}

			return responseData;
		}

		@Override
		protected void onPostExecute(HashMap<String, String> result) {

			// what=100 identifies this reply to the handler.
			Message messageToSend = Message.obtain();
			messageToSend.what = 100;
			// This is called with null as well when the request failed.
			utils.saveNecessaryResponseData(result);
			if( result != null ) {
				messageToSend.obj = result;
				messageToSend.arg1 = ConnectionManager.GS_PASS;
			} else {
				messageToSend.arg1 = errorCode;
			}

			/* We need to be sure that the handler is not null */
			Handler _handler = handler.get();
			if( _handler != null ) {
				_handler.sendMessage(messageToSend);
			} else {
				GCLogger.crit("The 'onPostExecute' handler is null");
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Builds a new client for each request: HTTP/1.1, UTF-8, and the same timeout for connect and
	 * read. With HTTPS it uses the pinning factory with strict host name checks. If building that
	 * throws, it falls back to a default client.
	 */
	private HttpClient getHttpClient(boolean isHttpsEnabled) {

		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
    	HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        HttpConnectionParams.setSoTimeout(httpParams, timeout);

        HttpClient client;

		if (isHttpsEnabled) {

	        try {
	            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
	            // Loading with null creates an empty keystore. Trust is decided by the factory's
	            // own trust manager, not by this store.
	            trusted.load(null, null);
	            SSLSocketFactory ssf = new DefaultSSLSocketFactory(trusted);
	            ssf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
	            SchemeRegistry registry = new SchemeRegistry();
	            registry.register(new Scheme(SCHEME_HTTPS_NAME, ssf, HTTPS_PORT));
	            registry.register(new Scheme(SCHEME_HTTP_NAME, ssf, 80));
	            ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);

	            client =  new DefaultHttpClient(ccm, httpParams);
	        }
	        catch(Exception e) {
				GCLogger.excp("An exception occurred while getting a HttpClient. Details: {0}", e.getMessage());
	            client = new DefaultHttpClient(httpParams);
	        }
		} else {
			client = new DefaultHttpClient(httpParams);
		}

		return client;

	}

    /**
     * A class which extends SSLSocketFactory and overrides methods to check a
     * server side SSL certificate. Before creating a SSL-connection we check if
     * the server sends a correct public certificate. The 'certificate' variable
     * stores the trusted certificate.
     */
    private static class DefaultSSLSocketFactory extends SSLSocketFactory {

        /**
         * Initialized in the constructor with only the pinning trust manager and no client keys.
         */
        private final SSLContext sslContext = SSLContext.getInstance("TLS");

		public DefaultSSLSocketFactory(KeyStore truststore)
		        throws NoSuchAlgorithmException, KeyManagementException,
		        KeyStoreException, UnrecoverableKeyException {
		    // The parent needs a truststore, but sockets are created from sslContext instead.
		    super(truststore);
		
		    TrustManager tm = new X509TrustManager() {
		    	
		    	private String errorMessage;
		    	
		        public void checkClientTrusted(X509Certificate[] chain, String authType)
		            throws CertificateException {
		        }
		
		        public void checkServerTrusted(X509Certificate[] chain, String authType)
		            throws CertificateException {
		        		        	
		        	// The chain is accepted as soon as one element passes isTrusted, provided every
		        	// element before it is signed by the next, so the leaf chains up to the trusted
		        	// one. errorMessage keeps the reason from the last element checked.
		        	boolean trusted = false;
		        	errorMessage = "";

		            // These throw IllegalArgumentException, not CertificateException.
		            if (chain == null || chain.length == 0)
		              throw new IllegalArgumentException("" +
		                      "null or zero-length certificate chain");

		            if (authType == null || authType.length() == 0)
		              throw new IllegalArgumentException("" +
		                      "null or zero-length authentication type");
		        	
		        	for (int i = 0; i < chain.length; i++) {
		        		
		        		trusted = isTrusted(chain[i]);
		        		
		        		if(trusted || i + 1 == chain.length || !isSignedBy(chain[i], chain[i + 1])){
		        			break;
		        		}
		        		
		        	 }
		            
		            if(!trusted){
		            	throw new CertificateException(errorMessage);
		            }
		        }
		        
		        // An element passes if it equals the pinned certificate, or is signed by its key,
		        // and is also within its validity period. With no pinned certificate, getPublicKey
		        // throws inside the try, so every element fails.
		        private boolean isTrusted(X509Certificate certificateToCheck){
		        	errorMessage = "";
		        	boolean trusted = false;

		        	if(!certificateToCheck.equals(certificate)) {
		        		try {
		        			certificateToCheck.verify(certificate.getPublicKey());
		        		}
		        		catch(Exception e) {
		        			errorMessage = "Certificate not trusted. Invalid public key";
		        			GCLogger.excp("An exception occurred while verifying a SSL-Connection. Details: {0}", e.getMessage());
		        			return false;
		        		}
		        	}

		        	try {
		        		certificateToCheck.checkValidity();
		        		trusted = true;
		        	} catch (Exception e) {
		        		errorMessage = "Certificate not trusted. It has expired";
		        		GCLogger.excp("Certificate not trusted. Details: {0}", e.getMessage());
		        	}

		        	
		        	return trusted;
		        	
		        }
		
		        private boolean isSignedBy(X509Certificate certificateToCheck, X509Certificate issuer) {
		        	try {
		        		certificateToCheck.verify(issuer.getPublicKey());
		        		return true;
		        	} catch (Exception e) {
		        		errorMessage = "Certificate not trusted. The chain is broken";
		        		return false;
		        	}
		        }

		        public X509Certificate[] getAcceptedIssuers() {
		            return null;
		        }
		    };
		
		    sslContext.init(null, new TrustManager[] { tm }, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
		        boolean autoClose) throws IOException, UnknownHostException {
		
		    // The passed-in socket and autoClose are not used; a new TLS connection to host and
		    // port is opened.
		    SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
		            .createSocket(host, port);
		
		    sslSocket.setUseClientMode(true); // Act as the client in the handshake
		
		    // The handshake runs first, so the trust check happens before the host name check. On
		    // a host name mismatch the socket is closed and the IOException rethrown.
		    sslSocket.startHandshake();

		    try {
		        getHostnameVerifier().verify(host, sslSocket);
		    } catch (IOException e) {
		        try {
		            sslSocket.close();
		        } catch (IOException ignored) {
		        }
		        throw e;
		    }
		
		    return sslSocket;
		}
		
		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected socket from the same TLS context.
			return sslContext.getSocketFactory().createSocket();
		}

    }

}
