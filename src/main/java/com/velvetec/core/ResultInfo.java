/*
 * Mutable holder for one result: a status code, a retry count, a timestamp and three strings, each
 * read and written through a public getter and setter pair that does no checking.
 */
package com.velvetec.core;

public final class ResultInfo {
    /**
     * Numeric fields start at -1 and string fields at the empty string until a setter runs; the
     * setters accept any value, including null.
     */
    private int statusCode = -1;
    private int retryCount = -1;
    private String data = "";
    private long timestamp = -1;
    private String msg = "";
    private String errorMessage = "";

    /**
     * The label pair reads and writes msg, the token pair reads and writes errorMessage, and the
     * payload pair reads and writes data.
     */
    public final String getLabel() {
        return msg;
    }

    public final void setLabel(String data) {
        this.msg = data;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long data) {
        this.timestamp = data;
    }

    public final String getToken() {
        return errorMessage;
    }

    public final void setToken(String data) {
        this.errorMessage = data;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final void setStatusCode(int data) {
        this.statusCode = data;
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final void setRetryCount(int data) {
        this.retryCount = data;
    }

    public final String getPayload() {
        return data;
    }

    public final void setPayload(String data) {
        this.data = data;
    }
}
