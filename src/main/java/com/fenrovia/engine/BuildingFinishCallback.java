/*
 * Handles the building-info fetch started by LoadBuildingTask. It either decides a package
 * download is needed and hands it to BuildingLoadCallback, or, on failure, clears the shared
 * loading flag.
 */
package com.fenrovia.engine;

import android.content.SharedPreferences;

import java.io.File;

class BuildingFinishCallback implements SAILS.OnFinishCallback{
    final LoadBuildingTask task;
    final boolean loadedFromCache;
    final SharedPreferences preferences;

    BuildingFinishCallback(LoadBuildingTask task, boolean loadedFromCache, SharedPreferences preferences) {
        this.task = task;
        this.loadedFromCache = loadedFromCache;
        this.preferences = preferences;
    }

    @Override
    public void onSuccess(String returnValueOrErrorMessage) {
        String timestamp = SAILS.readFirstLineOfFile(
                new File(task.sails.buildingDir, this.task.buildingName + ".ver")
        );

        // A download starts when the stored version file's first line, newline included, differs
        // from the server timestamp, or when no cached building was loaded at all.
        if (!timestamp.equals( task.sails.cloudLoader.buildingInfo.timestamp + "\n") || !loadedFromCache) { // need update
            task.sails.cloudLoader.downloadWithProgress(new BuildingLoadCallback(this));
        }
    }

    @Override
    public void onFailed(String returnValue) {
        task.sails.loadingBuilding = false;

        if (!loadedFromCache) {
            task.statusCallback.onNetworkLoadingFailed("failed to get building info on network");
        }
    }
}
