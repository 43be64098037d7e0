/* Stands in for the Xiaomi app-store update SDK's com.xiaomi.market.sdk.UpdateResponse: the newer version found. */
package com.xiaomi.market.sdk;

public class UpdateResponse {
    public String versionName;
}
