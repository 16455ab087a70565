/*
 * After its preparatory step succeeds, unpacks map.zip from the building directory into the named
 * building and relays the result through ZipExtractForwardCallback. Failures go straight to the
 * outer callback, which must be non-null.
 */
package com.fenrovia.engine;

import java.io.File;

class ZipExtractCallback implements SAILS.OnFinishCallback{
    final SAILS sails;
    final String buildingName;
    final SAILS.OnFinishCallback callback;

    ZipExtractCallback(SAILS sails, String buildingName, SAILS.OnFinishCallback callback) {
        this.sails = sails;
        this.buildingName = buildingName;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String result) {
        sails.unzipAsync(new File(sails.buildingDir, "/map.zip"),
                buildingName,
                new ZipExtractForwardCallback(this));
    }

    @Override
    public void onFailed(String errorMessage) {
        callback.onFailed(errorMessage);
    }
}
