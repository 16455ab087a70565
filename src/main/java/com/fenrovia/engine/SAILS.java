/*
 * Both loadCloudBuilding variants hand their work to background threads and end in unzip and
 * loadBuildingPackage under the app's buildings folder, which holds map.zip, one folder per
 * building and the NAME.ver version files the tests read. loadBuildingPackage assigns a new sorted
 * list to regions rather than editing the old one. The player delivers replayed readings through
 * the four listener methods into stepCount, heading, location and floorDetermineSignals. context
 * is static and set by each constructor, so a SAILS must be built before anything that reads it.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Xml;

import com.fenrovia.engine.core.model.GeoPoint;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The SDK's entry: loads buildings from a map server into a local cache, keeps the loaded
 * building's regions, and replays recorded sensor logs into its own sensor state.
 */
public class SAILS implements LocationSignalPlayer.SensorEventListener {
    public interface OnFinishCallback {
        void onSuccess(String response);

        void onFailed(String response);
    }

    public interface OnLoadStatusCallback {
        void onCacheLoaded();

        void onNetworkLoadingProgress(boolean success, int progress);

        void onNetworkLoadingFailed(String error);
    }

    /**
     * Every constructor call replaces this, so the most recently created SAILS sets it for all
     * instances.
     */
    static Context context;

    final File buildingDir;
    /**
     * The SharedPreferences file opened privately for the version check.
     */
    final String preferencesName = "com.fenrovia.engine";
    final CloudLoader cloudLoader;
    volatile boolean loadingBuilding = false;

    /**
     * Starts empty so callers can iterate before any load. This class replaces the list as a whole
     * and never edits it in place.
     */
    List<Region> regions = new ArrayList<>();

    /**
     * setSensorListener(this) makes this object the player's sensor listener, so replayed readings
     * arrive through onStep, onHeading, onBLEScan and onGPS.
     */
    final LocationSignalPlayer player = new LocationSignalPlayer().setSensorListener(this);
    int stepCount = 0;
    double heading = 0;
    Location location = null;
    /**
     * Scans build up across replays until clearFloorDetermineData is called; resetState leaves
     * them alone.
     */
    final List<BeaconSignal> floorDetermineSignals = new ArrayList<>();

    public SAILS(Context context) {
        SAILS.context = context;
        buildingDir = new File(context.getFilesDir(), "buildings");
        // mkdirs does nothing when the folder already exists, and its result is ignored.
        buildingDir.mkdirs();
        // There is one loader per SAILS, so every download overwrites the same buildings/map.zip.
        cloudLoader = new CloudLoader(new File(buildingDir, "map.zip"));
    }

    /**
     * Loads the building on its own thread: the cached copy first, then a newer package from the
     * server, which is installed at once without a cache and on the next load with one.
     */
    public void loadCloudBuilding(String buildingName, String serverUrl, OnLoadStatusCallback callback) {
        // Returns at once; results reach the callback from the new thread.
        new Thread(new LoadBuildingTask(this, buildingName, callback, serverUrl)).start();
    }

    /**
     * Loads the building with the server's version checked against the local one; a package is
     * downloaded only when they differ or forceDownload is set.
     */
    public void loadCloudBuilding(String buildingName, String serverUrl, boolean forceDownload,
                                  boolean useCacheOnFailure, OnFinishCallback callback) {
        // Both the URL and, inside fetchBuildingInfo, the building name must be set on the loader
        // before any download it triggers.
        cloudLoader.setServerUrl(serverUrl);
        cloudLoader.fetchBuildingInfo(buildingName, new VersionCheckCallback(this, forceDownload,
                buildingName, callback,
                context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE),
                useCacheOnFailure));
    }

    boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // A null active network counts as offline, which the tests use to force the no-network
        // path.
        return info != null && info.isConnected();
    }

    /**
     * The file's first line with its newline, or "" when there is no file.
     */
    static String readFirstLineOfFile(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            // The newline is added back so the result matches a version stored with one, such as
            // "12345\n". An empty file gives "" just as a missing file does.
            return line == null ? "" : line + "\n";
        } catch (IOException e) {
            return "";
        }
    }

    static void writeStringToFile(String string, File file) {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(string);
        } catch (IOException e) {
            // Write errors are only printed and are not passed to the caller.
            e.printStackTrace();
        }
    }

    void extractCloudBuildingZipPackage(File zip, String buildingName) {
        try {
            // Unlike unzipAsync, this call does not reload regions, and its errors are only
            // printed.
            unzip(zip, buildingName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces buildingDir/buildingName with the zip's contents.
     */
    private void unzip(File zip, String buildingName) throws IOException {
        File dir = new File(buildingDir, buildingName);
        try (ZipFile zipFile = new ZipFile(zip)) {
            // The old folder is removed only after the zip opens, so a zip that cannot be read
            // leaves the installed building in place.
            delete(dir);
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                // Directory entries are skipped because each file's parent folders are created
                // just below.
                if (entry.isDirectory()) continue;
                File file = new File(dir, entry.getName());
                file.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry)) {
                    // Files.copy with no options fails when the target exists; the delete above
                    // rules that out except when an entry name repeats.
                    Files.copy(in, file.toPath());
                }
            }
        }
    }

    private static void delete(File file) {
        // Deletes children first because File.delete fails on a non-empty folder. A missing path
        // gives null children, and the delete then does nothing.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }

    void unzipBuildingAsync(String buildingName, OnFinishCallback callback) {
        new ZipExtractCallback(this, buildingName, callback).onSuccess("");
    }

    void unzipAsync(final File zip, final String buildingName, final OnFinishCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Unzips and then parses on the same thread. The callback gets onFailed with the
                // exception text, or onSuccess with an empty string, but not both.
                try {
                    unzip(zip, buildingName);
                    loadBuildingPackage(new File(buildingDir, buildingName));
                } catch (XmlPullParserException | IOException e) {
                    e.printStackTrace();
                    callback.onFailed(e.toString());
                    return;
                }
                callback.onSuccess("");
            }
        }).start();
    }

    /**
     * Reads the package's building.xml: region elements with name and priority, each holding its
     * outline as point elements with lat and lon.
     */
    void loadBuildingPackage(File dir) throws XmlPullParserException, IOException {
        // Regions are collected in a fresh list and assigned only at the end, so a parse error
        // leaves the previous regions in place.
        List<Region> loaded = new ArrayList<>();
        try (InputStream in = new FileInputStream(new File(dir, "building.xml"))) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            Region region = null;
            List<GeoPoint> points = null;
            // Only region start and end tags and point start tags matter; other elements, such as
            // the building root, are passed over.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("region")) {
                    region = new Region();
                    region.name = parser.getAttributeValue(null, "name");
                    // priority must parse as an int, so a missing or non-numeric value throws
                    // NumberFormatException.
                    region.priority = Integer.parseInt(parser.getAttributeValue(null, "priority"));
                    points = new ArrayList<>();
                } else if (event == XmlPullParser.START_TAG && parser.getName().equals("point")) {
                    // Points keep document order and go into the list of the region opened most
                    // recently.
                    points.add(new GeoPoint(Double.parseDouble(parser.getAttributeValue(null, "lat")),
                            Double.parseDouble(parser.getAttributeValue(null, "lon"))));
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("region")) {
                    // setPoints runs once per region, at its closing tag, with the whole outline.
                    region.setPoints(points);
                    loaded.add(region);
                }
            }
        }
        // Uses Region's own ordering. Collections.sort is stable, so regions that compare equal
        // keep their order in the file, as RegionTest checks for equal priorities.
        Collections.sort(loaded);
        regions = loaded;
    }

    /**
     * Replays the recording in real time into this SDK's sensor state; false when it is empty.
     */
    public boolean startReplay(List<SensorElement> elements, LocationSignalPlayerListener listener) {
        // Each setter returns the player, so the listener and elements are in place before start
        // runs.
        return player.setProgressListener(listener).setElements(elements).start();
    }

    public void pauseReplay() {
        player.pause();
    }

    public void resumeReplay() {
        player.play();
    }

    /**
     * percent is on a 0..100 scale.
     */
    public void seekReplay(float percent) {
        // For example, 50 on a four-element recording moves the player to index 2, as ReplayTest
        // checks.
        player.seekToPercent(percent);
    }

    public void stopReplay() {
        player.stop();
    }

    @Override
    public void onStep() {
        stepCount++;
    }

    @Override
    public void onHeading(double heading) {
        this.heading = heading;
    }

    @Override
    public void onBLEScan(List<BeaconSignal> scanResult) {
        // Scans are appended, not replaced, so two replayed scans of the same beacon leave two
        // entries.
        floorDetermineSignals.addAll(scanResult);
    }

    @Override
    public void onGPS(Location location) {
        this.location = location;
    }

    void resetState() {
        // Clears step, heading and location, but keeps the collected beacon scans and the regions.
        stepCount = 0;
        heading = 0;
        location = null;
    }

    void clearFloorDetermineData() {
        floorDetermineSignals.clear();
    }
}
