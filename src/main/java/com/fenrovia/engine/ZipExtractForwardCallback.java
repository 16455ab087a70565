/*
 * Passes the unzip outcome, success text or error message, unchanged to the outer callback held by
 * the ZipExtractCallback that created it.
 */
package com.fenrovia.engine;

class ZipExtractForwardCallback implements SAILS.OnFinishCallback {
    final ZipExtractCallback parent;

    ZipExtractForwardCallback(ZipExtractCallback parentCallback) {
        this.parent = parentCallback;
    }

    @Override
    public void onSuccess(String returnValueOrErrorMessage) {
        parent.callback.onSuccess(returnValueOrErrorMessage);
    }

    @Override
    public void onFailed(String errorMessage) {
        parent.callback.onFailed(errorMessage);
    }
}
