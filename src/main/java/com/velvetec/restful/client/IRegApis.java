/*
 * Declares the log-upload call and a default logging server, given both as a full HTTPS URL and as
 * host with port.
 */
package com.velvetec.restful.client;

public interface IRegApis {
    public final static String URL = "https://logger.service.example:443";
    public final static String SERVER_NAME = "logger.service.example:443";

    public void pushLog(String serverUrl, String uuid, String userName, String apiKey, String solution, String createdDate,
                        String configurationHost, String engineHost, String errorCode, String[] log);
}
