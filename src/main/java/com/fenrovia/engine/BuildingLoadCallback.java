/*
 * Handles download progress for a building package fetched during LoadBuildingTask. When nothing
 * came from cache, the new package is extracted, loaded and stamped at once. When a cached
 * building is already in use, the download is only recorded in preferences so the next
 * LoadBuildingTask run installs it. Every callback path ends by clearing the shared
 * loadingBuilding flag so waiting tasks can proceed.
 */
package com.fenrovia.engine;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class BuildingLoadCallback implements SAILS.OnLoadStatusCallback {
    final BuildingFinishCallback parent;

    BuildingLoadCallback(BuildingFinishCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onCacheLoaded() {
        parent.task.sails.loadingBuilding = false;
    }

    @Override
    public void onNetworkLoadingProgress(boolean success, int progress) {
        if (success) {
            if (!parent.loadedFromCache) {
                // No cached building is active, so the downloaded zip can replace the building
                // immediately.
                parent.task.sails.extractCloudBuildingZipPackage(parent.task.sails.cloudLoader.zipFile,
                        parent.task.buildingName);
                try {
                    parent.task.sails.loadBuildingPackage(new File(
                            parent.task.sails.buildingDir
                            , parent.task.buildingName + "/"));
                } catch (XmlPullParserException | IOException e) {
                    e.printStackTrace();
                    parent.task.statusCallback.onNetworkLoadingFailed(e.toString());
                    // Clear the flag here because returning skips the clearing at the end.
                    parent.task.sails.loadingBuilding = false;

                    return;
                }

                // The version file and the per-building preference mark the package as installed;
                // LoadBuildingTask reads that preference to shorten timeouts.
                File buildingTimestampFile = new File(parent.task.sails.buildingDir, parent.task.buildingName + ".ver");
                SAILS.writeStringToFile(parent.task.sails.cloudLoader.buildingInfo.timestamp, buildingTimestampFile);
                parent.preferences.edit()
                        .putBoolean(parent.task.buildingName, true)
                        .apply();

            } else {
                // The cached building stays loaded; these three keys let LoadBuildingTask extract
                // this zip and write its timestamp on its next run.
                parent.preferences.edit()
                        .putBoolean(parent.task.buildingName + " downloaded", true)
                        .apply();
                parent.preferences.edit()
                        .putString(parent.task.buildingName + " mapzipfile", parent.task.sails.cloudLoader.zipFile.getPath())
                        .apply();
                parent.preferences.edit()
                        .putString(parent.task.buildingName + " mapTimestamp", parent.task.sails.cloudLoader.buildingInfo.timestamp)
                        .apply();
            }

            parent.task.statusCallback.onNetworkLoadingProgress(true, 100);
        } else {
            parent.task.statusCallback.onNetworkLoadingProgress(false, progress);
        }

        parent.task.sails.loadingBuilding = false;
    }

    @Override
    public void onNetworkLoadingFailed(String error) {
        // A cached building was already reported through onCacheLoaded, so network errors are not
        // surfaced then.
        if (!parent.loadedFromCache) {
            parent.task.statusCallback.onNetworkLoadingFailed(error);
        }

        parent.task.sails.loadingBuilding = false;
    }
}
