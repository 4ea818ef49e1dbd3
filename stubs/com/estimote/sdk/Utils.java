// Stand-in for the Estimote SDK's Utils: the proximity of a beacon, from its signal.
package com.estimote.sdk;

public class Utils {

    public enum Proximity { UNKNOWN, IMMEDIATE, NEAR, FAR }

    /** Metres from the signal loss against the power measured at one metre (free space); infinite with no reading. */
    static double distance(Beacon beacon) {
        return beacon.rssi == 0 ? Double.POSITIVE_INFINITY : Math.pow(10, (beacon.measuredPower - beacon.rssi) / 20.0);
    }

    public static Proximity computeProximity(Beacon beacon) {
        double distance = distance(beacon);
        if (Double.isInfinite(distance)) {
            return Proximity.UNKNOWN;
        }
        return distance < 0.5 ? Proximity.IMMEDIATE : distance < 3 ? Proximity.NEAR : Proximity.FAR;
    }
}
