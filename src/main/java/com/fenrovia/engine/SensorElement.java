package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * One recorded sensor reading: type 1 is a step, 2 a compass heading, 3 a BLE scan and 4 a GPS
 * fix; only the fields of its type are read.
 */
public class SensorElement {
    public static class Beacon {
        public String id_btle;
        public int rssi;
    }

    public final long timestamp;
    private final int type;

    public double longitude;
    public double latitude;
    public double accuracy;
    public double speed;
    public double heading;
    public List<Beacon> scanResult = new ArrayList<>();

    public SensorElement(int type, long timestamp) {
        this.type = type;
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }
}
