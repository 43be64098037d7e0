/* Stands in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.MiPushClient (push service client). No push service
 * runs here and nothing binds an account to this device, so unbinding one has nothing to do. */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static void unsetUserAccount(Context context, String userAccount, String category) {
    }
}
