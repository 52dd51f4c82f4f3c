/*
 * Holds the fields parsed from one push data message and the key names they are read from. The
 * KEY_ constants are the data-map keys that CasinoFireBaseMessagingService matches
 * case-insensitively, and the setters store the values that parser passes in.
 */
package com.zalnovex;

public class OLPush {
    public static final String KEY_PAYLOAD = "payload";
    public static final String KEY_URL = "url";
    public static final String KEY_ALWAYSDISPLAY = "alwaysDisplay";
    /**
     * The presence of this key decides whether an incoming message is handled at all.
     */
    public static final String KEY_PHASH = "p";
    public static final String KEY_EXTERNAL = "external";
    public static final String KEY_TITLE = "push_title";



    private String payload;
    private String url;
    /**
     * The Boolean fields stay null until their key appears, so callers check for null before
     * unboxing.
     */
    private Boolean alwaysDisplay;
    private String pHash;
    private Boolean external;
    private String title;

    public String getPayload() {
        return payload;
    }
    public void setPayload(final String payload) {
        this.payload = payload;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(final String url) {
        this.url = url;
    }


    public Boolean getAlwaysDisplay() {
        return alwaysDisplay;
    }
    public void setAlwaysDisplay(String alwaysDisplay) {
        // Only "true" or "yes", in any case, give true; null or any other text gives false, so "1"
        // gives false.
        this.alwaysDisplay = "true".equalsIgnoreCase(alwaysDisplay) || "yes".equalsIgnoreCase(alwaysDisplay);
    }
    public Boolean getExternal() {
        return external;
    }
    public void setExternal(String external) {
        this.external = "true".equalsIgnoreCase(external) || "yes".equalsIgnoreCase(external);
    }

    public String getPHash() {
        return pHash;
    }
    public void setPHash(String pHash) {
        this.pHash = pHash;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Formats each field on its own line for the debug logs, printing null for unset fields.
        return "\n" +
                "payload : " +
                payload +
                "\n" +
                "url : " +
                url +
                "\n" +
                "alwaysDisplay : " +
                alwaysDisplay +
                "\n" +
                "p : " +
                pHash +
                "\n" +
                "external : " +
                external +
                "\n" +
                KEY_TITLE+" : " +
                title;
    }


}
