/*
 * Serves stubs/buildings on loopback, loads office and waits for its final network report. It then
 * prints each region's centre, replays five steps 100 ms apart and prints the step count once
 * progress reaches 1.
 */
package com.fenrovia.engine;

import com.fenrovia.mapserver.MapServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The host's part: serves stubs/buildings on loopback, loads the office building through SAILS and
 * replays a short recording, printing each callback. Run: mvn -q test -Dtest=SailsExample
 */
@RunWith(RobolectricTestRunner.class)
public class SailsExample {
    @Test
    public void run() throws Exception {
        // Port 0 takes a free port, which the URL below reads back.
        HttpServer server = MapServer.start(Paths.get("stubs/buildings"), 0);
        SAILS sails = new SAILS(RuntimeEnvironment.getApplication());

        final CountDownLatch loaded = new CountDownLatch(1);
        sails.loadCloudBuilding("office", "http://127.0.0.1:" + server.getAddress().getPort(),
                new SAILS.OnLoadStatusCallback() {
                    @Override
                    public void onCacheLoaded() {
                        System.out.println("onCacheLoaded");
                    }

                    @Override
                    public void onNetworkLoadingProgress(boolean success, int progress) {
                        System.out.println("onNetworkLoadingProgress " + success + "/" + progress);
                        // Both final outcomes release the latch, but onCacheLoaded alone does not,
                        // so the wait lasts until the network side has finished.
                        loaded.countDown();
                    }

                    @Override
                    public void onNetworkLoadingFailed(String error) {
                        System.out.println("onNetworkLoadingFailed " + error);
                        loaded.countDown();
                    }
                });
        // await has no timeout, so the example blocks until one network callback arrives.
        loaded.await();
        // Stopped once loading ends, since the replay needs no network.
        server.stop(0);
        for (Region region : sails.regions) {
            System.out.println("region " + region.name + " centre " + region.centerLat + ", " + region.centerLng);
        }

        List<SensorElement> recording = new ArrayList<>();
        // Timestamps run from 1000 to 1400 ms, so the replay spans 400 ms of recorded time.
        for (int i = 0; i < 5; i++) recording.add(new SensorElement(1, 1000 + i * 100));
        final CountDownLatch replayed = new CountDownLatch(1);
        sails.startReplay(recording, new LocationSignalPlayerListener() {
            @Override
            public void onProgressChanged(float progress, float playedSeconds, float remainingSeconds) {
                System.out.println("onProgressChanged " + progress + " played " + playedSeconds + " s, remaining " + remainingSeconds + " s");
                if (progress == 1f) replayed.countDown();
            }
        });
        replayed.await();
        // Expected to print 5, one for each replayed step element.
        System.out.println("steps replayed: " + sails.stepCount);
    }
}
