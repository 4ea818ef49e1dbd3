// Stand-in for the Estimote SDK's start-up: the Estimote cloud can't be had here, so the app's credentials go nowhere.
package com.estimote.sdk;

import android.content.Context;

public class EstimoteSDK {

    /**
     * Does nothing, unlike the SDK, which takes these cloud credentials.
     */
    public static void initialize(Context context, String appId, String appToken) {
    }
}
