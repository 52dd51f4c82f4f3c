/*
 * Holds the status code of a tax-event send reply.
 */
package com.jalvatro.net.models.tax;

public class TaxEventSendResponse {
    private int status;
}
