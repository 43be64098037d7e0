/* Replacement for Qiniu's com.qiniu.android.storage.UpProgressHandler (qiniu-android-sdk). */
package com.qiniu.android.storage;

public interface UpProgressHandler {
    /** On the main thread; percent from 0 to 1. */
    void progress(String key, double percent);
}
