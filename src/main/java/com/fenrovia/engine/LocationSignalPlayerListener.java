/*
 * Receives replay progress together with the played and remaining seconds.
 */
package com.fenrovia.engine;

public interface LocationSignalPlayerListener {
    void onProgressChanged(float progress, float playedSeconds, float remainingSeconds);
}
