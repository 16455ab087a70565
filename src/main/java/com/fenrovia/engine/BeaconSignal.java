package com.fenrovia.engine;

/**
 * A beacon with its RSSI reading and the time the reading was taken.
 */
class BeaconSignal {
    final Beacon beacon;
    int rssi;
    long updateTime;

    BeaconSignal(Beacon beacon) {
        this.beacon = beacon;
    }

    void setRssi(int rssi) {
        this.rssi = rssi;
    }

    void update() {
        updateTime = System.currentTimeMillis();
    }
}
