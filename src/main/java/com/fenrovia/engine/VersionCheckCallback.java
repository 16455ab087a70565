/*
 * Receives the result of a building-info check and chooses between the local package and a fresh
 * download. When no download is forced and the stored version matches the server timestamp, the
 * local building is unpacked. Otherwise the download goes to VersionExtractCallback, which reads
 * this object's fields.
 */
package com.fenrovia.engine;

import android.content.SharedPreferences;

import java.io.File;

class VersionCheckCallback implements SAILS.OnFinishCallback{
    final SAILS sails;
    final boolean forceDownload;
    final String buildingName;
    final SAILS.OnFinishCallback callback;
    final SharedPreferences preferences;
    final boolean useCacheOnFailure;

    VersionCheckCallback(SAILS sails,
                         boolean forceDownload,
                         String buildingName,
                         SAILS.OnFinishCallback callback,
                         SharedPreferences preferences,
                         boolean useCacheOnFailure) {
        this.sails = sails;
        this.forceDownload = forceDownload;
        this.buildingName = buildingName;
        this.callback = callback;
        this.preferences = preferences;
        this.useCacheOnFailure = useCacheOnFailure;
    }

    @Override
    public void onSuccess(String returnValue) {
        // The version file's first line, newline included, must equal the server timestamp for the
        // local copy to count as current.
        if (!forceDownload
                && SAILS.readFirstLineOfFile(new File(sails.buildingDir, buildingName + ".ver"))
                        .equals(sails.cloudLoader.buildingInfo.timestamp + "\n")
                ) {
            sails.unzipBuildingAsync(buildingName, callback);
        } else {
            sails.cloudLoader.download(new VersionExtractCallback(this));
        }
    }

    @Override
    public void onFailed(String errorMessage) {
        // After a failed check, useCacheOnFailure picks the local package over reporting the
        // error; the outer callback may be null.
        if (useCacheOnFailure) {
            sails.unzipBuildingAsync(buildingName, callback);
        } else {
            if (callback != null)
                callback.onFailed(errorMessage);
        }
    }
}
