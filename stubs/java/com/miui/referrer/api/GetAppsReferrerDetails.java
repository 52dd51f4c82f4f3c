/* Stand-in (stubs/): see GetAppsReferrerClient. The service never connects, so there are never details. */
package com.miui.referrer.api;

public final class GetAppsReferrerDetails {
    /**
     * Private, with no getters.
     */
    private GetAppsReferrerDetails() {
    }
}
