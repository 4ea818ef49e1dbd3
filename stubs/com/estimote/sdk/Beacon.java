// Stand-in for the Estimote SDK's Beacon (no registry serves the SDK): a beacon that the stand-in Radio has in range.
package com.estimote.sdk;

import java.util.UUID;

public class Beacon {

    final UUID proximityUUID;
    final int major;
    final int minor;
    final int measuredPower;
    final int rssi;

    /** measuredPower: the signal expected at one metre; rssi: the signal received, 0 for no reading. */
    public Beacon(UUID proximityUUID, int major, int minor, int measuredPower, int rssi) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    boolean isIn(Region region) {
        return proximityUUID.equals(region.proximityUUID)
                && (region.major == null || region.major == major)
                && (region.minor == null || region.minor == minor);
    }
}
