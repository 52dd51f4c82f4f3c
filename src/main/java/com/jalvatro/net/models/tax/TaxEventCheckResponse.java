/*
 * The reply to a tax-event check, with its fields nested under data; getData returns null if the
 * reply had no data.
 */
package com.jalvatro.net.models.tax;

public class TaxEventCheckResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String message;
        private String button;
        /**
         * These are primitives, so an absent delay or notify reads as 0 or false with no null
         * check needed.
         */
        private long delay;
        private boolean notify;

        public String getMessage() {
            return message;
        }

        public String getButton() {
            return button;
        }

        /** In seconds. */
        public long getDelay() {
            return delay;
        }

        public boolean getNotify() {
            return notify;
        }
    }
}
