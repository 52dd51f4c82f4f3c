/* Stand-in (stubs/): the response codes of the GetApps install referrer; see GetAppsReferrerClient. */
package com.miui.referrer.annotation;

public class GetAppsReferrerResponse {
    public static class Companion {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
    }
}
