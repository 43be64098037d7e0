/* Stands in for ShareSDK's cn.sharesdk.tencent.qq.QQ: the QQ sign-in platform. */
package cn.sharesdk.tencent.qq;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
    public QQ(Context context) {
        super(context, "QQ");
    }
}
