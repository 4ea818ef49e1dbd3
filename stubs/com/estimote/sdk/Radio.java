// Stand-in for the Bluetooth radio that the Estimote SDK listens to: tests set which beacons are in range.
package com.estimote.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Radio {

    static final List<BeaconManager> managers = new ArrayList<BeaconManager>();

    /** Puts these beacons, and no others, in range of the beacon managers made with this context. */
    public static void setInRange(Context context, Beacon... beacons) {
        List<Beacon> inRange = Arrays.asList(beacons);
        for (BeaconManager manager : new ArrayList<BeaconManager>(managers)) {
            if (manager.context == context) {
                manager.radioChanged(inRange);
            }
        }
    }
}
