/*
 * Runs one blocking HTTP call per execute, with 30-second connect and read timeouts, and turns the
 * reply into a JSONObject pushed to the Observer. Subclasses build the host, request and context
 * and then call execute. The constructor registers the single observer. Because execute removes
 * every observer after notifying, a second execute on the same instance reaches no one.
 */
package com.velvetec.restful.client;

import com.velvetec.util.GCLogger;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.util.Observable;
import java.util.Observer;

/**
 * Runs one request on the calling thread and hands its JSON reply to the observers; a failure
 * reaches them as {"code": HTTP status or -1, "message": reason}.
 */
public abstract class HttpClientHelper extends Observable {

	/**
	 * Milliseconds, used for both the connection timeout and the socket read timeout.
	 */
	private static final int TIMEOUT = 30000;

	public HttpClientHelper(Observer observer) {
		addObserver(observer);
	}

	protected void execute(HttpHost host, HttpRequest request, HttpContext context) {
		JSONObject result;
		try {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT);
			HttpResponse response = new DefaultHttpClient(params).execute(host, request, context);
			int status = response.getStatusLine().getStatusCode();
			// A reply without an entity gives an empty body. With status 200, the JSONObject
			// constructor throws on that empty string, so the observer gets the -1 error object
			// instead.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
			if (status == 200) {
				result = new JSONObject(body);
			} else {
				// Any status other than 200, including other 2xx codes, becomes this error object
				// and the body is dropped.
				result = new JSONObject().put("code", status).put("message", response.getStatusLine().getReasonPhrase());
			}
		} catch (Exception e) {
			GCLogger.excp("The request to {0} failed. Details: {1}", String.valueOf(host), e.toString());
			try {
				result = new JSONObject().put("code", -1).put("message", e.toString());
			} catch (Exception ignored) {
				// Reached only if building the error object itself throws, so observers must
				// accept a null argument.
				result = null;
			}
		}
		// Without setChanged, notifyObservers returns without calling anyone.
		setChanged();
		notifyObservers(result);
		deleteObservers();
	}
}
