/* Replacement for Qiniu's com.qiniu.android.storage.UpCompletionHandler (qiniu-android-sdk). */
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    /** On the main thread; response is the upload host's JSON answer ({"key":…,"hash":…} on success) or null. */
    void complete(String key, ResponseInfo info, JSONObject response);
}
