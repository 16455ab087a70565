/*
 * Reads a building's version line and downloads its map package over HTTP, each on a new thread,
 * and reports back through SAILS callbacks. fetchBuildingInfo stores the building name that
 * connect puts into every URL, so it must run before either download method. Callers share the
 * fetched version through buildingInfo and read the package from zipFile. The copy loop on the
 * download thread polls the cancelled flag. download wraps downloadWithProgress and turns its
 * single final report into success or failure.
 */
package com.fenrovia.engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks HTTP to the map server off the caller's thread: serverUrl/NAME/timestamp gives the
 * building's version and serverUrl/NAME/map.zip its package.
 */
class CloudLoader {
    /**
     * Starts as an empty string until a fetch stores the first line of the server's answer.
     */
    static class BuildingInfo {
        String timestamp = "";
    }

    final BuildingInfo buildingInfo = new BuildingInfo();
    final File zipFile;
    /**
     * Checked before each read in save; volatile so a value set on another thread is seen by the
     * download thread.
     */
    volatile boolean cancelled = false;

    private String serverUrl;
    private String buildingName;
    /**
     * Both timeouts are in milliseconds, as HttpURLConnection takes them, so 30 * 1000 is 30
     * seconds.
     */
    private int connectTimeout = 30 * 1000;
    private int readTimeout = 30 * 1000;

    CloudLoader(File zipFile) {
        this.zipFile = zipFile;
    }

    void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    void setTimeouts(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Keeps the building's timestamp in buildingInfo and the building for later downloads.
     */
    void fetchBuildingInfo(final String buildingName, final SAILS.OnFinishCallback callback) {
        // Stored before the thread starts, so a later map.zip request targets the same building as
        // this fetch.
        this.buildingName = buildingName;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connect("timestamp").getInputStream(), "UTF-8"))) {
                    // Only the first line of the body is kept; readLine gives null for an empty
                    // body.
                    buildingInfo.timestamp = reader.readLine();
                } catch (IOException e) {
                    // The return skips onSuccess, so the callback gets exactly one of the two
                    // calls, and buildingInfo keeps its earlier timestamp when connect fails.
                    callback.onFailed(e.toString());
                    return;
                }
                // Runs on the fetch thread after the reader is closed, not on the caller's thread.
                callback.onSuccess(buildingInfo.timestamp);
            }
        }).start();
    }

    /**
     * The same transfer as downloadWithProgress, reported as success or failure.
     */
    void download(final SAILS.OnFinishCallback callback) {
        // downloadWithProgress never calls onCacheLoaded, so that method is left empty here.
        downloadWithProgress(new SAILS.OnLoadStatusCallback() {
            @Override
            public void onCacheLoaded() {
            }

            @Override
            public void onNetworkLoadingProgress(boolean success, int progress) {
                // Only 100 counts as success. For example, a transfer cancelled after 3 of 12 MB
                // reports 25, which becomes "download broke off at 25%".
                if (success) callback.onSuccess(zipFile.getPath());
                else callback.onFailed("download broke off at " + progress + "%");
            }

            @Override
            public void onNetworkLoadingFailed(String error) {
                callback.onFailed(error);
            }
        });
    }

    void downloadWithProgress(final SAILS.OnLoadStatusCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int percent;
                try {
                    // save catches its own I/O errors and reports them as a percent below 100, so
                    // this catch only sees failures from connect.
                    percent = save(connect("map.zip"));
                } catch (IOException e) {
                    callback.onNetworkLoadingFailed(e.toString());
                    return;
                }
                // One report per download, made after the transfer ends, not while it runs.
                callback.onNetworkLoadingProgress(percent == 100, percent);
            }
        }).start();
    }

    /**
     * Throws when the server can't be reached or refuses.
     */
    private HttpURLConnection connect(String file) throws IOException {
        // The URL is serverUrl/buildingName/file, joined without any encoding.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                serverUrl + "/" + buildingName + "/" + file).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // getResponseCode sends the request, so timeouts and unreachable hosts surface here as
        // IOException, and any status other than 200 becomes an IOException that names the code.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("server answered " + connection.getResponseCode() + " for " + buildingName);
        }
        return connection;
    }

    /**
     * Saves the response to zipFile; 100 once all is saved, else the percent reached when the
     * transfer broke off or was cancelled.
     */
    private int save(HttpURLConnection connection) {
        // This is -1 when the server sends no length, so a transfer that breaks off then reports
        // 0.
        long length = connection.getContentLengthLong();
        long saved = 0;
        boolean complete = false;
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(zipFile)) {
            byte[] buffer = new byte[8192];
            // cancelled is checked before every read, so a cancel takes effect within one
            // 8192-byte buffer; saved counts the bytes written.
            for (int n; !cancelled && (n = in.read(buffer)) != -1; saved += n) {
                out.write(buffer, 0, n);
            }
            // A read error jumps past this line and leaves complete false; a cancel reaches it
            // with complete set to false.
            complete = !cancelled;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Example: with a length of 2000 and 1500 bytes saved before a failure, the result is
        // 1500*100/2000 = 75. The multiply is done in long, so large files do not overflow.
        return complete ? 100 : length > 0 ? (int) (saved * 100 / length) : 0;
    }
}
