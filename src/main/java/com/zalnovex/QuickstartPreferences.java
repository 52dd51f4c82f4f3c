/*
 * Names the shared-preference keys and the local broadcast action that the messaging service
 * writes when a new token arrives.
 */
package com.zalnovex;

public class QuickstartPreferences {
    public static final String REGISTRATION_COMPLETE = "com.mohegansuncasino.proregistrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "com.mohegansuncasino.prosentTokenToServer";
    public static final String REGISTRATION_TOKEN = "com.mohegansuncasino.proregistrationToken";
}
