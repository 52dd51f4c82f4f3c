/*
 * Uploads log records to a server as one JSON POST and reports connectivity failures through the
 * Observer mechanism inherited from HttpClientHelper. pushLog turns the server URL into a host,
 * serializes the identifying fields and log lines into a single JSON object, and attaches it as a
 * UTF-8 body. It then calls execute. execute checks the Context's ConnectivityManager and, when no
 * network is active, notifies observers with an error object instead of sending. Otherwise it
 * hands the request to the superclass.
 */
package com.velvetec.restful.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.velvetec.net.NetInfoManager;

import java.io.UnsupportedEncodingException;
import java.util.Observer;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class HttpRegGeoHelper extends HttpClientHelper implements IRegApis {
    @SuppressWarnings("unused")
    private static final String TAG = "HttpRegGeoHelper";

    /**
     * Used only to look up the connectivity service in execute, so it must be non-null before any
     * call to pushLog.
     */
    Context mContext;

    public HttpRegGeoHelper(Context context, Observer observer) {
        super(observer);
        mContext = context;
    }

    @Override
    protected void execute(HttpHost host, HttpRequest request, HttpContext context) {
        ConnectivityManager connectivityManager = ((ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE));

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null) {
            // No active network: report a connection error to the observers instead of sending
            JSONObject errorResponse = null;
            try {
                // The error object has a single "code" key. If building it throws, errorResponse
                // stays null and observers receive null.
                errorResponse = new JSONObject(new JSONStringer().object()
                        .key("code")
                        .value(com.velvetec.client.Error.NETWORK_CONNECTION).endObject().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Observable.notifyObservers does nothing unless the changed flag is set first.
            setChanged();
            notifyObservers(errorResponse);
            // Once the error is delivered, every observer is detached, so later calls on this
            // helper notify no one until observers are added again.
            deleteObservers();
        } else {
            super.execute(host, request, context);
        }
    }

    @Override
    public void pushLog(String serverUrl, String uuid, String userName, String apiKey, String solution, String createdDate, String configurationHost, String engineHost, String errorCode, String[] log) {
        // A null HttpContext is passed through execute to the superclass.
        HttpContext context = null;
        HttpHost host = null;

        Uri uri = Uri
                .parse(serverUrl);

        // Without a port in the URL, -1 lets the client take the scheme's default port.
        host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());

        BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("POST", serverUrl, HttpVersion.HTTP_1_1);
        try {
            JSONStringer jobj = new JSONStringer();
            jobj.object();

            jobj.key("UUID").value(uuid);
            jobj.key("created_date").value(createdDate);
            jobj.key("error_code").value(errorCode);
            jobj.key("username").value(userName);
            jobj.key("akey").value(apiKey);
            jobj.key("solution").value(solution);
            jobj.key("device_id").value(NetInfoManager.getDeviceMACAddress());
            // Missing hosts are written as the string "NA".
            jobj.key("engine_host").value(engineHost==null? "NA": engineHost);
            jobj.key("configuration_host").value(configurationHost==null?"NA":configurationHost);
            jobj.key("log").array();
            // Each entry becomes one string in the "log" array; log must not be null.
            for (int i = 0; i < log.length; i++) {
                jobj.value(log[i]);
            }
            jobj.endArray();

            jobj.endObject();

            // The JSON text is encoded as UTF-8, matching the charset declared on the entity's
            // content type.
            StringEntity entity = new StringEntity(jobj.toString(), "UTF-8");
            request.setHeader(new BasicHeader("Content-Type",
                    "application/json"));
            entity.setContentType("application/json;charset=UTF-8");
            entity.setContentEncoding(new BasicHeader("Content-Type",
                    "application/json"));
            request.setEntity(entity);

        } catch (JSONException e) {
            e.printStackTrace();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Calling execute dispatches to the override above, so the network check always runs
        // before the superclass sends.
        this.execute(host, request, context);
    }
}
