/*
 * Replays a recorded list of sensor samples in real time on a background thread. Each sample is
 * dispatched as a step, heading, BLE scan or GPS fix to a SensorEventListener, and the playback
 * position goes to a progress listener. The caller and the playback thread share playing, index
 * and the baseTimestamp/playStartMillis pair. setElements must supply data before start or play.
 */
package com.fenrovia.engine;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

class LocationSignalPlayer {
    /**
     * Time span from the first to the last element, set by setElements; progress is reported as a
     * fraction of it.
     */
    private long totalDuration;

    private int lastIndex = 0; // last notified playback position, used to limit the progress notify rate (at most about 10000 times)
    private void seekTo(int newIndex) {
        seekTo(newIndex, false);
    }

    /**
     * Clamps newIndex to the list: below zero goes to the first element, and past the end goes to
     * the last and stops playback. Otherwise progress is reported only when the move spans more
     * than 1e-4 of totalDuration since the last report, or when forceNotify is set.
     */
    private void seekTo(int newIndex, boolean forceNotify) {
        if (newIndex < 0) {
            lastIndex = 0;
            index = 0;
            notifyProgress();
            return;
        }
        if (newIndex > elements.size() - 1) {
            lastIndex = elements.size() - 1;
            index = lastIndex;
            notifyProgress();
            playing = false;
            return;
        }
        if (Math.abs((double) (elements.get(lastIndex).timestamp - elements.get(newIndex).timestamp) / totalDuration) > 1e-4 || forceNotify) {
            lastIndex = newIndex;
            notifyProgress();
        }
        index = newIndex;
    }

    private void notifyProgress() {
        if (progressListener == null) return;
        // Durations use the timestamps' unit and are divided by 1000, truncated to one decimal:
        // 12345 becomes 12.3.
        double playedDuration = elements.get(index).timestamp - elements.get(0).timestamp;
        double remainDuration = totalDuration - (elements.get(index).timestamp - elements.get(0).timestamp);

        float progress = (float) ((double) (elements.get(index).timestamp - elements.get(0).timestamp) / totalDuration);
        progressListener.onProgressChanged(progress, (int) (playedDuration / 100.) / 10F, (int) (remainDuration / 100.) / 10F);
    }

    private List<SensorElement> elements = new ArrayList<>();
    boolean playing = false;

    int index = 0;

    long baseTimestamp = 0;
    long playStartMillis = 0;
    private volatile int playbackGeneration = 0; // a thread left sleeping by pause() ends once play() starts another

    /**
     * Each call bumps playbackGeneration, so a thread from an earlier play() exits at its next
     * loop check even if playing is true again.
     */
    private void startPlaybackThread() {
        playing = true;
        playStartMillis = System.currentTimeMillis();
        final int generation = ++playbackGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (playing && generation == playbackGeneration) {
                    SensorElement current = elements.get(index);
                    dispatchElement(current);

                    seekTo(index + 1);
                    if (index >= elements.size()) {
                        playing = false;
                        return;
                    }
                    SensorElement next = elements.get(index);
                    // The wait is the next element's offset from baseTimestamp minus the real time
                    // elapsed since playStartMillis. For example, base 1000, next 1500 and 200
                    // elapsed give 300.
                    long waitTime = next.timestamp - baseTimestamp - (System.currentTimeMillis() - playStartMillis);
                    // When more than 300 behind schedule, re-anchor the clock on the next element
                    // and dispatch it without sleeping, rather than replaying the backlog at once.
                    if (waitTime < -300) {
                        baseTimestamp = next.timestamp;
                        playStartMillis = System.currentTimeMillis();
                        continue;
                    }
                    try {
                        // Wakes 5 early with a floor of 1, so a wait of 300 sleeps 295 and a
                        // negative wait within the 300 tolerance sleeps 1.
                        waitTime = Math.max(waitTime - 5, 1);
                        Thread.sleep(waitTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private void dispatchElement(SensorElement el) {
        if (sensorListener == null) return;
        // Codes other than these four are ignored.
        switch (el.getType()) {
            case 4: // GPS fix
                Location loc = new FixLocation(el.longitude, el.latitude, (float) el.accuracy, (float) el.speed);
                sensorListener.onGPS(loc);
                break;
            case 2: // compass heading
                sensorListener.onHeading(el.heading);
                break;
            case 1: // step
                sensorListener.onStep();
                break;
            case 3: // BLE scan
                // Each scanned beacon becomes a BeaconSignal carrying only its id and RSSI.
                ArrayList<BeaconSignal> measurementList = new ArrayList<>();
                for (SensorElement.Beacon beacon : el.scanResult) {
                    Beacon b = new Beacon();
                    b.bleId = beacon.id_btle;
                    BeaconSignal m = new BeaconSignal(b);
                    m.setRssi(beacon.rssi);
                    m.update();
                    measurementList.add(m);
                }
                sensorListener.onBLEScan(measurementList);
                break;
        }
    }

    interface SensorEventListener {
        void onStep();

        void onHeading(double heading);

        void onBLEScan(List<BeaconSignal> scanResult);

        void onGPS(Location location);

    }

    private SensorEventListener sensorListener = null;

    private LocationSignalPlayerListener progressListener = null;

    LocationSignalPlayer setSensorListener(SensorEventListener sensorListener) {
        this.sensorListener = sensorListener;
        return this;
    }

    LocationSignalPlayer setProgressListener(LocationSignalPlayerListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    void pause() {
        playing = false;
    }

    void stop() {
        playing = false;
        // With no elements there is no first element to rewind to.
        if (elements.size() == 0) return;
        seekTo(0, true);
        baseTimestamp = elements.get(0).timestamp;
    }

    /**
     * Percent runs from 0 to 100. In between, it seeks to the first element strictly after the
     * target time; totalDuration 10000 and percent 25 target 2500 past the first timestamp.
     */
    LocationSignalPlayer seekToPercent(float percent) {
        if (percent <= 0) {
            seekTo(0, true);
            baseTimestamp = elements.get(0).timestamp;
            return this;
        }

        if (percent >= 100f) {
            seekTo(elements.size() - 1, true);
            baseTimestamp = elements.get(elements.size() - 1).timestamp;
            return this;
        }


        double toTimestamp = percent / 100. * totalDuration + elements.get(0).timestamp;
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).timestamp > toTimestamp) {
                seekTo(i, true);
                baseTimestamp = elements.get(i).timestamp;
                break;
            }
        }
        return this;
    }

    boolean start() {
        if (elements.size() == 0) return false;
        play();
        return true;
    }

    void play() {
        // Ignored while already playing so a second thread is not started; playback resumes from
        // the element at index.
        if (playing) return;
        playing = true;
        baseTimestamp = elements.get(index).timestamp;
        startPlaybackThread();
    }

    /**
     * Stops and rewinds the old list first; only a list of two or more elements resets
     * baseTimestamp, totalDuration and the position.
     */
    LocationSignalPlayer setElements(List<SensorElement> elements) {
        stop();
        this.elements = elements;
        if (elements.size() > 1) {
            baseTimestamp = elements.get(0).timestamp;
            totalDuration = elements.get(elements.size() - 1).timestamp - baseTimestamp;
            seekTo(0, true);
        }
        return this;
    }

    /**
     * A Location whose coordinates, accuracy and speed come from its own fields through overridden
     * getters.
     */
    static class FixLocation extends Location {
        final double longitude;
        final double latitude;

        float accuracy;
        float speed;

        public FixLocation(double longitude, double latitude, float accuracy, float speed) {
            super("");

            this.longitude = longitude;
            this.latitude = latitude;
            this.accuracy = accuracy;
            this.speed = speed;
        }

        @Override
        public double getLongitude() {
            return longitude;
        }

        @Override
        public double getLatitude() {
            return latitude;
        }

        @Override
        public float getAccuracy() {
            return accuracy;
        }

        @Override
        public float getSpeed() {
            return speed;
        }

        /**
         * Accuracy counts as present only below 100.
         */
        @Override
        public boolean hasAccuracy() {
            return accuracy < 100;
        }
    }
}
