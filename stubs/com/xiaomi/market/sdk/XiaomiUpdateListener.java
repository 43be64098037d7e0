/* Stands in for the Xiaomi app-store update SDK's com.xiaomi.market.sdk.XiaomiUpdateListener. */
package com.xiaomi.market.sdk;

public interface XiaomiUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
