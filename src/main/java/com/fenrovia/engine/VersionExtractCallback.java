/*
 * Finishes a building download started by VersionCheckCallback. It extracts the zip, loads the
 * package, records the server timestamp in the version file and marks the building as installed,
 * then tells the outer callback. Any load error or download failure goes to that callback instead,
 * which may be null.
 */
package com.fenrovia.engine;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class VersionExtractCallback implements SAILS.OnFinishCallback{
    final VersionCheckCallback parent;

    VersionExtractCallback(VersionCheckCallback parentCallback) {
        parent = parentCallback;
    }

    @Override
    public void onSuccess(String returnValue) {
        parent.sails.extractCloudBuildingZipPackage(parent.sails.cloudLoader.zipFile,
                parent.buildingName);
        try {
            // On a parse or I/O failure this returns before the version file and preference are
            // written, so neither records the new timestamp.
            parent.sails.loadBuildingPackage(new File(
                    parent.sails.buildingDir,
                    parent.buildingName + "/"));
        } catch (IOException e) {
            e.printStackTrace();

            if (parent.callback != null)
                parent.callback.onFailed(e.toString());

            return;
        } catch (XmlPullParserException e) {
            e.printStackTrace();

            if (parent.callback != null)
                parent.callback.onFailed(e.toString());

            return;
        }

        File buildingTimestampFile = new File(
                parent.sails.buildingDir,
                parent.buildingName + ".ver");
        SAILS.writeStringToFile(parent.sails.cloudLoader.buildingInfo.timestamp,
                buildingTimestampFile);
        // commit() writes synchronously, so the installed marker is persisted before onSuccess
        // runs.
        parent.preferences.edit()
                .putBoolean(parent.buildingName, true)
                .commit();

        if (parent.callback != null)
            parent.callback.onSuccess("");
    }

    @Override
    public void onFailed(String errorMessage) {
        if (parent.callback != null)
            parent.callback.onFailed(errorMessage);
    }
}
