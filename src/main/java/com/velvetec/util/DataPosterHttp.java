/*
 * Sends a string as a UTF-8 XML POST body to the configured URL with a fresh Apache HttpClient per
 * call. It returns the response body stream only for status 200. The host must be set, by
 * constructor or setHost, before post. After post returns, getResponseCode and getReasonPhrase
 * give that call's status line.
 */
package com.velvetec.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DataPosterHttp
{
    private static final String CONTENT_TYPE = "Content-Type";
    
    private static final String ACCEPT_TYPE = "Accept";
    
    private static final String CONTENT = "text/xml;charset=UTF-8";

    private String host;
	
	/**
	 * Milliseconds, 60000 being 60 seconds, used for both the connect timeout and the socket read
	 * timeout.
	 */
	private int timeout = 60000;
	
	/**
	 * Holds the status of the most recent post only, and is overwritten on each call.
	 */
	private int responseCode;
	
	private String reasonPhrase;

	public DataPosterHttp() 
	{
	}

	public DataPosterHttp(final String host) 
	{
		this.setHost(host);
	}

	public DataPosterHttp(final String host, final int timeout)
	{
		this.timeout = timeout;
		this.setHost(host);
	}

	public void setHost(final String host)
	{
		this.host = host;
	}
	
	public  int getResponseCode() 
	{
		return responseCode;
	}

	public  String getReasonPhrase() 
	{
		return reasonPhrase;
	}

	public InputStream post(String data) throws ClientProtocolException, IOException
	{
		HttpPost request = new HttpPost(host);
		
		request.setHeader(CONTENT_TYPE, CONTENT);
		
		request.setHeader(ACCEPT_TYPE, CONTENT);
		
		// The body is encoded as UTF-8 to match the charset declared in the Content-Type header.
		request.setEntity(new StringEntity( data, "UTF-8"));
		
        HttpParams httpParameters = new BasicHttpParams();
		
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		
        HttpConnectionParams.setSoTimeout(httpParameters, timeout);
		
        HttpClient tempClient = new DefaultHttpClient(httpParameters);
		
        HttpResponse response  = tempClient.execute(request);

		responseCode = response.getStatusLine().getStatusCode();

		reasonPhrase = response.getStatusLine().getReasonPhrase();

        InputStream inputStream = null;

        // Any other status, including other 2xx codes such as 204, yields null, so callers check
        // for null and then read getResponseCode.
        if (responseCode == 200)
        {
          // The caller owns this stream and must read and close it.
          inputStream = response.getEntity().getContent();
        }

        return inputStream;
    }

}
