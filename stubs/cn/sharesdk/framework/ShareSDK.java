/* Stands in for ShareSDK's cn.sharesdk.framework.ShareSDK (sign-in and share service): nothing to set up here. */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    public static void initSDK(Context context) {
    }
}
