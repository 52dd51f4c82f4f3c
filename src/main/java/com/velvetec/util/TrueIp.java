package com.velvetec.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.velvetec.client.Error;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class TrueIp
{

    private WeakReference<Handler> handler;

    private Error errorCode = Error.NONE;

    private URL url;

    private String geoServerUrl;

    private int timeout = 60000;

    private int retryNumber = 0;

    /**
     * - Executes {@link com.velvetec.util.TrueIp.TrueIpInfo} to request a true ip info from a Web Server
     * 
     * @param handler
     *            - handler is the communication channel between a calling thread and {@link com.velvetec.util.TrueIp}
     * @param timeout
     *            - A server response timeout
     * 
     */
    public void requestTrueIpInfo(Handler handler, int timeout)
    {
        this.timeout = timeout;
        // Held weakly so a pending request does not keep the handler alive; if it has been
        // collected, the result is dropped and a critical line is logged.
        this.handler = new WeakReference<Handler> (handler);

        try
        {
            // If the server URL is null or malformed, url keeps its value from an earlier call, or
            // stays null on the first one.
            if (geoServerUrl == null)
            {
                GCLogger.warn("The URL for the TrueIp Service is null.");
            }
            else
            {
                url = new URL(geoServerUrl);
            }
        }
        catch (MalformedURLException e)
        {
            GCLogger.excp("The request to the TrueIp Service has an exception. Details: {0}", e.getMessage());
        }

        // The first attempt also counts against retryNumber: with 3 attempts set, 3 → 2 (try 1), 1
        // (try 2), 0 (try 3), then the result is sent. With 0 set there is still one try. The
        // count is not reset between requests.
        --retryNumber;
        new TrueIpInfo().execute();
    }

    /**
     * The set method for the server URL
     * 
     * @param geoServerUrl
     *            - The server URL
     */
    public void setGeoServerUrl(String geoServerUrl)
    {
        this.geoServerUrl = geoServerUrl;
    }

    /**
     * The get method for the server URL
     * 
     * @return A Web Server URL
     */
    public String getGeoServerUrl()
    {
        return this.geoServerUrl;
    }

    /**
     * The set method for the number of retry's attempts
     * 
     * @param retryAttemptsNumber
     *            - The number of retry's attempts
     */
    public void setRetryAttemptsNumber(int retryAttemptsNumber)
    {
        this.retryNumber = retryAttemptsNumber;
    }

    /**
     * AsyncTask class that provides a server response
     * 
     */
    private class TrueIpInfo extends AsyncTask<Void, Void, String>
    {
        @SuppressLint ("NewApi")
        @Override
        protected String doInBackground(Void ... arg0)
        {
            String result = null;
            // Each attempt starts clean, so only its own failure decides a retry or is reported.
            errorCode = Error.NONE;

            // A null or empty URL returns null with errorCode NONE.
            if ((url == null) || url.toString().isEmpty())
            {
                GCLogger.warn("The URL for the TrueIp Service is an empty string.");
            }
            else
            {
                StringBuilder sb = new StringBuilder();

                try
                {
                    URLConnection connection = url.openConnection();

                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                    // readLine strips line breaks, so a multi-line response is joined into one
                    // string.
                    InputStreamReader is = new InputStreamReader(connection.getInputStream());
                    BufferedReader in = new BufferedReader(is);
                    String resultPiece;

                    while ((resultPiece = in.readLine()) != null)
                    {
                        sb.append(resultPiece);
                    }

                    in.close();
                    result = sb.toString();
                }
                catch (MalformedURLException e)
                {
                    // A bad URL is reported as a server communication error, while any other I/O
                    // failure counts as a network connection error.
                    errorCode = Error.SERVER_COMMUNICATION;
                    GCLogger.excp("An exception occurred while getting a response from the TrueIp Service. Details: {0}",
                            e.getMessage());
                }
                catch (IOException e)
                {
                    errorCode = Error.NETWORK_CONNECTION;
                    GCLogger.excp("An exception occurred while getting a response from the TrueIp Service. Details: {0}",
                            e.getMessage());
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            Message mes = Message.obtain();
            // message id for the true ip result
            mes.what = 110;

            // Only a non-empty response counts as success; an empty body reports errorCode, which
            // is NONE if nothing failed.
            if ((result != null) && (result.length() > 0))
            {
                mes.obj = result;
                mes.arg1 = Error.NONE.getCode();
            }
            else
            {
                mes.arg1 = errorCode.getCode();
            }

            // Retrying depends on errorCode, not on whether result is empty.
            if ((errorCode.getCode() != Error.NONE.getCode()) && (retryNumber > 0))
            {
                --retryNumber;
                // A new task is needed because an AsyncTask instance can be executed only once.
                new TrueIpInfo().execute();
            }
            else
            {
                Handler _handler = handler.get();

                if (_handler != null)
                {
                    _handler.sendMessage(mes);
                }
                else
                {
                    GCLogger.crit("The handler for listening a response from the TrueIp is null.");
                }
            }
        }
    }
}
