// Stand-in for the Estimote SDK's BeaconManager: monitors and ranges regions over the stand-in Radio, on the caller's thread.
package com.estimote.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BeaconManager {

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface MonitoringListener {
        void onEnteredRegion(Region region, List<Beacon> beacons);

        void onExitedRegion(Region region);
    }

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    final Context context;
    private MonitoringListener monitoringListener;
    private RangingListener rangingListener;
    private List<Beacon> inRange = new ArrayList<Beacon>();
    // monitored regions, each with whether it is entered
    private final Map<Region, Boolean> monitored = new LinkedHashMap<Region, Boolean>();
    private final List<Region> ranged = new ArrayList<Region>();

    public BeaconManager(Context context) {
        this.context = context;
        Radio.managers.add(this);
    }

    public void setMonitoringListener(MonitoringListener listener) {
        monitoringListener = listener;
    }

    public void setRangingListener(RangingListener listener) {
        rangingListener = listener;
    }

    /**
     * Calls back at once on the caller's thread; the SDK's connect instead binds its beacon
     * service and calls back later, once connected.
     */
    public void connect(ServiceReadyCallback callback) {
        callback.onServiceReady();
    }

    public void startMonitoring(SecureRegion region) {
        monitored.put(region, false);
        updateMonitor(region);
    }

    public void startRanging(SecureRegion region) {
        ranged.add(region);
        // Reports at once, on the caller's thread, where the SDK reports from its later scans.
        rangingListener.onBeaconsDiscovered(region, beaconsIn(region));
    }

    public void stopRanging(SecureRegion region) {
        ranged.remove(region);
    }

    /** The Radio's beacons in range have changed. */
    void radioChanged(List<Beacon> beacons) {
        inRange = beacons;
        List<Region> rangedBefore = new ArrayList<Region>(ranged);
        for (Region region : new ArrayList<Region>(monitored.keySet())) {
            updateMonitor(region);
        }
        for (Region region : rangedBefore) {
            if (ranged.contains(region)) {
                rangingListener.onBeaconsDiscovered(region, beaconsIn(region));
            }
        }
    }

    private void updateMonitor(Region region) {
        List<Beacon> beacons = beaconsIn(region);
        boolean entered = !beacons.isEmpty();
        if (monitored.put(region, entered) != entered) {
            if (entered) {
                monitoringListener.onEnteredRegion(region, beacons);
            } else {
                monitoringListener.onExitedRegion(region);
            }
        }
    }

    /** The region's beacons in range, nearest first. */
    private List<Beacon> beaconsIn(Region region) {
        List<Beacon> beacons = new ArrayList<Beacon>();
        for (Beacon beacon : inRange) {
            if (beacon.isIn(region)) {
                beacons.add(beacon);
            }
        }
        beacons.sort(Comparator.comparingDouble(Utils::distance));
        return beacons;
    }
}
