// Stand-in for Google's advertising ID, which needs Google Play services on a device: the id is a
// random UUID made once and then kept.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {

    private static final Info info = new Info(UUID.randomUUID().toString());

    /**
     * The context is ignored and nothing is thrown, unlike Play services, which throws when called
     * on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return info;
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
