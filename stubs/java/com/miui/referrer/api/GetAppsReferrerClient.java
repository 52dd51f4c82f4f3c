/*
 * Stand-in (stubs/): the install referrer API of Xiaomi's GetApps store, which the served AppsFlyer
 * and Branch SDKs call when they start and which is not served. This device has no GetApps store: the service
 * is never available. See the README.
 */
package com.miui.referrer.api;

import android.content.Context;

import com.miui.referrer.annotation.GetAppsReferrerResponse;

public class GetAppsReferrerClient {
    public static final Companion Companion = new Companion();

    public static class Companion {
        public Builder newBuilder(Context context) {
            return new Builder(context);
        }
    }

    public static class Builder {
        /**
         * The context is ignored.
         */
        public Builder(Context context) {
        }

        public GetAppsReferrerClient build() {
            return new GetAppsReferrerClient();
        }
    }

    public void startConnection(GetAppsReferrerStateListener listener) {
        // The listener hears SERVICE_UNAVAILABLE synchronously and never a disconnect.
        listener.onGetAppsReferrerSetupFinished(GetAppsReferrerResponse.Companion.SERVICE_UNAVAILABLE);
    }

    /**
     * Always false here.
     */
    public boolean isReady() {
        return false;
    }

    public GetAppsReferrerDetails getInstallReferrer() {
        throw new IllegalStateException("The install referrer service is not available");
    }

    public void endConnection() {
    }
}
