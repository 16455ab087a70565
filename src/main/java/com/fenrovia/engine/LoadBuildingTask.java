/*
 * Loads one building on a worker thread, serialized through the shared loadingBuilding flag. It
 * first installs any package whose download BuildingLoadCallback deferred. It then loads and
 * reports the on-disk copy if one exists, and finally fetches building info through
 * BuildingFinishCallback, which may download an update. Every exit path, here or in the callbacks,
 * must clear loadingBuilding, or later tasks poll forever.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

class LoadBuildingTask implements Runnable{
    final SAILS sails;
    final String buildingName;
    final SAILS.OnLoadStatusCallback statusCallback;
    final String serverUrl;

    LoadBuildingTask(SAILS sails, String buildingName, SAILS.OnLoadStatusCallback callback, String serverUrl) {
        this.sails = sails;
        this.buildingName = buildingName;
        this.statusCallback = callback;
        this.serverUrl = serverUrl;
    }

    @Override
    public void run() {
        // wait for other loading tasks to finish.
        while (sails.loadingBuilding) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Set before touching shared state so other tasks keep polling every 20 ms until this load
        // finishes.
        sails.loadingBuilding = true;
        sails.clearFloorDetermineData();
        sails.resetState();

        sails.cloudLoader.cancelled = false;
        SharedPreferences prefs = SAILS.context.getSharedPreferences(sails.preferencesName,
                Context.MODE_PRIVATE);

        boolean finishedForceInstall = false;

        // A download was deferred while a cached building was in use: extract the saved zip now
        // and clear the marker so it is installed only once.
        if (prefs.getBoolean(buildingName + " downloaded", false)){
            String filename = prefs.getString(buildingName + " mapzipfile", "");
            File file = new File(filename);
            sails.extractCloudBuildingZipPackage(file, buildingName);

            prefs.edit()
                    .putBoolean(buildingName + " downloaded", false)
                    .apply();
            finishedForceInstall = true;
        }

        boolean loadedFromCache = false;

        try {
            // try load existed building first.
            File buildingPath = new File(sails.buildingDir, this.buildingName);
            if (buildingPath.exists()) {
                sails.loadBuildingPackage(buildingPath);

                // The version file is rewritten only after a deferred install, using the saved
                // timestamp, or the cloud loader's current one when none was saved.
                if (finishedForceInstall) {
                    String timestamp = prefs.getString(
                            buildingName + " mapTimestamp",
                            sails.cloudLoader.buildingInfo.timestamp);
                    File buildingTimestampFile = new File(sails.buildingDir,
                            buildingName + ".ver");
                    SAILS.writeStringToFile(timestamp, buildingTimestampFile);
                    prefs.edit().putBoolean(this.buildingName, true)
                            .apply();
                }

                loadedFromCache = true;
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // The cached building is usable now; the task still goes on to ask the server for a newer
        // version.
        if (loadedFromCache) {
            sails.loadingBuilding = false;

            statusCallback.onCacheLoaded();
        }

        if (!sails.isNetworkAvailable() && !loadedFromCache) { // no network and no building cache
            statusCallback.onNetworkLoadingFailed("no network!");
            sails.loadingBuilding = false;
            return;
        }

        // try fetch resource from network.
        sails.cloudLoader.setServerUrl(serverUrl);
        // A building already installed from the server gets both timeouts set to 5000.
        if (prefs.getBoolean(buildingName, false)){
            sails.cloudLoader.setTimeouts(5 * 1000, 5 * 1000);
        }

        sails.cloudLoader.fetchBuildingInfo(this.buildingName, new BuildingFinishCallback(this, loadedFromCache, prefs));
    }
}
