// Stand-in for the Estimote SDK's SecureRegion: the stand-in radio sends no encrypted ids, so it is a plain Region.
package com.estimote.sdk;

import java.util.UUID;

public class SecureRegion extends Region {

    public SecureRegion(String identifier, UUID proximityUUID, Integer major, Integer minor) {
        super(identifier, proximityUUID, major, minor);
    }
}
