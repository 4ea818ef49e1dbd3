// Stand-in for the Estimote SDK's Region: beacons of one UUID, and of one major and minor where these are not null.
package com.estimote.sdk;

import java.util.UUID;

public class Region {

    final String identifier;
    final UUID proximityUUID;
    final Integer major;
    final Integer minor;

    Region(String identifier, UUID proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    @Override
    public String toString() {
        return "Region{" + identifier + ", " + proximityUUID + ", major " + major + ", minor " + minor + "}";
    }
}
