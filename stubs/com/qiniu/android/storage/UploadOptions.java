/* Replacement for Qiniu's com.qiniu.android.storage.UploadOptions (qiniu-android-sdk): the options the chat passes. */
package com.qiniu.android.storage;

import java.util.Map;

public final class UploadOptions {
    final String mimeType;
    final UpProgressHandler progressHandler;

    /** params, checkCrc and cancellationSignal are accepted and not used: the chat passes none of them. */
    public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc,
            UpProgressHandler progressHandler, Object cancellationSignal) {
        this.mimeType = mimeType;
        this.progressHandler = progressHandler;
    }
}
