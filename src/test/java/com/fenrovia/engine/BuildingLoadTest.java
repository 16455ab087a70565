/*
 * Runs both loadCloudBuilding variants against a local HTTP map server rooted at a temporary
 * folder that holds one building, office, copied from stubs/. Callbacks run on loader threads and
 * push strings onto a blocking queue. Each helper starts a load and waits up to ten seconds for
 * the first event, so a callback that never comes shows up as null. Later events from the same
 * load are read with next.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.fenrovia.mapserver.MapServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Both ways of loading a building, against the map server's stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class BuildingLoadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File building;
    private HttpServer server;
    private String url;
    private SAILS sails;
    /**
     * A thread-safe queue, since events are added from loader threads; their order follows the
     * order of the callbacks.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        building = new File(folder.getRoot(), "office");
        building.mkdir();
        // Only building.xml is copied, so the server's timestamp is that file's modification time.
        Files.copy(new File("stubs/buildings/office/building.xml").toPath(), new File(building, "building.xml").toPath());
        // Port 0 takes a free port, which the next line reads back.
        server = MapServer.start(folder.getRoot().toPath(), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        sails = new SAILS(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String load(String buildingName) throws InterruptedException {
        sails.loadCloudBuilding(buildingName, url, new SAILS.OnLoadStatusCallback() {
            @Override
            public void onCacheLoaded() {
                events.add("cache loaded");
            }

            @Override
            public void onNetworkLoadingProgress(boolean success, int progress) {
                events.add(success + "/" + progress);
            }

            @Override
            public void onNetworkLoadingFailed(String error) {
                events.add(error);
            }
        });
        // Returns only the first event; later ones stay queued for next.
        return next();
    }

    private String loadChecked(boolean forceDownload, boolean useCacheOnFailure) throws InterruptedException {
        sails.loadCloudBuilding("office", url, forceDownload, useCacheOnFailure, new SAILS.OnFinishCallback() {
            @Override
            public void onSuccess(String response) {
                events.add("success");
            }

            @Override
            public void onFailed(String response) {
                events.add("failed: " + response);
            }
        });
        return next();
    }

    private String next() throws InterruptedException {
        // Gives null after ten seconds without an event, which fails the assertion that reads it.
        return events.poll(10, TimeUnit.SECONDS);
    }

    private List<String> regionNames() {
        List<String> names = new ArrayList<>();
        for (Region region : sails.regions) names.add(region.name);
        return names;
    }

    @Test
    public void loadDownloadsThenUsesCacheAndInstallsNewerPackageNextTime() throws Exception {
        // With no cache, the only event is the download's final report of success at 100 percent.
        assertEquals("true/100", load("office"));
        assertEquals(Arrays.asList("Lobby", "Corridor"), regionNames());
        long timestamp = new File(building, "building.xml").lastModified();
        // The version file holds building.xml's modification time, which the server reports as the
        // timestamp, followed by a newline.
        assertEquals(timestamp + "\n", SAILS.readFirstLineOfFile(new File(sails.buildingDir, "office.ver")));

        File changed = new File(building, "building.xml");
        Files.write(changed.toPath(), ("<building><region name=\"Atrium\" priority=\"1\">"
                + "<point lat=\"25\" lon=\"121\"/><point lat=\"25\" lon=\"122\"/></region></building>").getBytes());
        // Moving the time forward by 60000 ms, one minute, makes the server report a newer
        // version.
        changed.setLastModified(timestamp + 60000);
        // The cached package loads first; the newer one then downloads, but the regions stay those
        // of the old package.
        assertEquals("cache loaded", load("office"));
        assertEquals("true/100", next());
        assertEquals(Arrays.asList("Lobby", "Corridor"), regionNames());

        // The third load installs the package downloaded last time, so Atrium replaces both old
        // regions and the version file moves to the new time.
        assertEquals("cache loaded", load("office"));
        assertEquals(Arrays.asList("Atrium"), regionNames());
        assertEquals((timestamp + 60000) + "\n", SAILS.readFirstLineOfFile(new File(sails.buildingDir, "office.ver")));
    }

    @Test
    public void loadWithoutCacheReportsWhyNothingLoaded() throws Exception {
        // The server answers 404 for an unknown building, so the version fetch fails with no cache
        // to fall back on.
        assertEquals("failed to get building info on network", load("unknown"));

        // A null active network makes isNetworkAvailable return false.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("no network!", load("office"));
    }

    @Test
    public void checkedLoadDownloadsOnlyWhenVersionDiffersOrForced() throws Exception {
        assertEquals("success", loadChecked(false, false));
        assertEquals(Arrays.asList("Lobby", "Corridor"), regionNames());

        // Setting map.zip's time to 0 marks the file, so a time still at 0 afterwards proves that
        // no download rewrote it. Clearing regions shows that the local package was read again.
        sails.cloudLoader.zipFile.setLastModified(0);
        sails.regions = new ArrayList<>();
        assertEquals("success", loadChecked(false, false));
        assertEquals(Arrays.asList("Lobby", "Corridor"), regionNames());
        assertEquals(0, sails.cloudLoader.zipFile.lastModified());

        // forceDownload rewrites map.zip even though the version has not changed, which gives it a
        // new modification time.
        assertEquals("success", loadChecked(true, false));
        assertTrue(sails.cloudLoader.zipFile.lastModified() > 0);
    }

    @Test
    public void checkedLoadFallsBackToLocalPackageOnlyWhenAllowed() throws Exception {
        assertEquals("success", loadChecked(false, false));
        // With the server stopped every fetch fails, so the outcome depends only on
        // useCacheOnFailure.
        server.stop(0);
        sails.regions = new ArrayList<>();

        assertEquals("success", loadChecked(false, true));
        assertEquals(Arrays.asList("Lobby", "Corridor"), regionNames());
        assertTrue(loadChecked(false, false).startsWith("failed: "));
    }
}
