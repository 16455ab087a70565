/*
 * Replays recordings through SAILS and through the player directly. The tests check that each
 * element type lands in the matching SAILS field, that pausing and resuming keep one timeline, and
 * that seek and stop move the player's index. The first two tests wait on real time, with latches
 * and sleeps.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReplayTest {
    /**
     * One element of each type, 1 to 4, spaced 100 ms apart, so the replay spans 300 ms of
     * recorded time.
     */
    private static List<SensorElement> recording() {
        SensorElement heading = new SensorElement(2, 1100);
        heading.heading = 87.5;
        SensorElement scan = new SensorElement(3, 1200);
        SensorElement.Beacon beacon = new SensorElement.Beacon();
        beacon.id_btle = "beacon-1";
        beacon.rssi = -70;
        scan.scanResult.add(beacon);
        SensorElement fix = new SensorElement(4, 1300);
        fix.longitude = 121.5;
        fix.latitude = 25;
        fix.accuracy = 5;
        return Arrays.asList(new SensorElement(1, 1000), heading, scan, fix);
    }

    @Test
    public void replayFeedsTheRecordingIntoTheSdk() throws Exception {
        SAILS sails = new SAILS(RuntimeEnvironment.getApplication());
        final CountDownLatch finished = new CountDownLatch(1);
        assertTrue(sails.startReplay(recording(), new LocationSignalPlayerListener() {
            @Override
            public void onProgressChanged(float progress, float playedSeconds, float remainingSeconds) {
                // A progress of exactly 1 marks the last report of the replay.
                if (progress == 1f) finished.countDown();
            }
        }));

        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertEquals(1, sails.stepCount);
        assertEquals(87.5, sails.heading, 0);
        assertEquals(1, sails.floorDetermineSignals.size());
        assertEquals("beacon-1", sails.floorDetermineSignals.get(0).beacon.bleId);
        assertEquals(-70, sails.floorDetermineSignals.get(0).rssi);
        assertEquals(121.5, sails.location.getLongitude(), 0);
        assertEquals(25, sails.location.getLatitude(), 0);
        assertTrue(sails.location.hasAccuracy());
    }

    @Test
    public void resumingSoonAfterAPauseKeepsOneTimeline() throws Exception {
        SAILS sails = new SAILS(RuntimeEnvironment.getApplication());
        // Steps at recorded times of 0, 500 and 1500 ms, with no progress listener.
        sails.startReplay(Arrays.asList(new SensorElement(1, 0), new SensorElement(1, 500),
                new SensorElement(1, 1500)), null);
        Thread.sleep(100);
        sails.pauseReplay();
        sails.resumeReplay();

        // The resumed timeline dispatches the second step at once and the third 1000 ms later.
        Thread.sleep(600);
        // About 700 ms after start, the third step is still some 400 ms away, so exactly two have
        // fired.
        assertEquals(2, sails.stepCount);
        sails.stopReplay();
    }

    @Test
    public void playerStartsSeeksAndStopsOnTheRecordedTimeline() {
        LocationSignalPlayer player = new LocationSignalPlayer();
        // An empty recording does not start.
        assertFalse(player.setElements(new ArrayList<SensorElement>()).start());

        player.setElements(recording()).seekToPercent(50);
        // Seeking to 50 percent of the four-element recording lands on index 2, and stop returns
        // the index to 0.
        assertEquals(2, player.index);
        player.stop();
        assertEquals(0, player.index);
    }
}
