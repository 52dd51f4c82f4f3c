/*
 * Gson model of the GEO_CHECK_RESPONSE message. Serialised, it nests as detail, then type and
 * payload, with responseCode, nextCheckTime and isValid inside the payload.
 */
package com.jalvatro.model;

import com.google.gson.annotations.SerializedName;

/**
 * The GEO_CHECK_RESPONSE message sent to the page; its JSON names are those of the hand-built
 * messages in GeoCheckScheduler.
 */
public class GeoResponseMsg {
    @SerializedName("detail")
    private Detail detail;

    public void setDetail(Detail detail) {
        this.detail = detail;
    }

    public static class Detail {
        @SerializedName("type")
        private String type;
        @SerializedName("payload")
        private Payload mPayload;

        public void setType(String type) {
            this.type = type;
        }

        public void setmPayload(Payload payload) {
            this.mPayload = payload;
        }

        public static class Payload {
            @SerializedName("responseCode")
            private int responseCode;
            /**
             * Written as a JSON string. When it is left unset it stays null, and Gson omits null
             * fields by default.
             */
            @SerializedName("nextCheckTime")
            private String nextCheckTime;
            /**
             * The annotation fixes the JSON key as isValid, so renaming the Java field does not
             * change the message.
             */
            @SerializedName("isValid")
            private boolean valid;

            public void setResponseCode(int responseCode) {
                this.responseCode = responseCode;
            }

            public void setNextCheckTime(String nextCheckTime) {
                this.nextCheckTime = nextCheckTime;
            }

            public void setValid(boolean valid) {
                this.valid = valid;
            }
        }
    }
}
