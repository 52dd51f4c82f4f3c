/*
 * The session-status reply: a status code plus a data object that nests the reality-check, IP and
 * tax-event parts, reusing the realitycheck models for the last two.
 */
package com.jalvatro.net.models.tax;

import com.jalvatro.net.models.realitycheck.IpStatus;
import com.jalvatro.net.models.realitycheck.TaxEventStatus;

/** The session status: reality check, IP change and tax-event lock. */
public class TaxResponse {
    /**
     * This is a primitive, so it is 0 if the reply carried no status.
     */
    private int status;
    /**
     * Null when the reply has no data, so check it before reading any part.
     */
    private Data data;

    public int getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * Each of these parts stays null when the reply leaves it out, so check each one
         * separately.
         */
        private RealityCheckStatus realityCheckStatus;
        private IpStatus ipStatus;
        private TaxEventStatus taxEventStatus;

        public RealityCheckStatus getRealityCheckStatus() {
            return realityCheckStatus;
        }

        public IpStatus getIpStatus() {
            return ipStatus;
        }

        public TaxEventStatus getTaxEventStatus() {
            return taxEventStatus;
        }
    }

    public static class RealityCheckStatus {
        private String nextCheck;

        /** UTC date text, or null. */
        public String getNextCheck() {
            return nextCheck;
        }
    }
}
