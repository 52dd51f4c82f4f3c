/*
 * Stand-in (stubs/): Huawei's install referrer API, which the served Branch SDK calls and which is
 * not served. This is no Huawei device: the service is never available. See the README.
 */
package com.huawei.hms.ads.installreferrer.api;

import android.content.Context;

public class InstallReferrerClient {
    /** The code for a device without the service. */
    public static final int SERVICE_UNAVAILABLE = 1;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    /**
     * Never binds to a service: the listener hears SERVICE_UNAVAILABLE synchronously, and never a
     * disconnect.
     */
    public void startConnection(InstallReferrerStateListener listener) {
        listener.onInstallReferrerSetupFinished(SERVICE_UNAVAILABLE);
    }

    public ReferrerDetails getInstallReferrer() {
        throw new IllegalStateException("The install referrer service is not available");
    }

    public void endConnection() {
    }
}
