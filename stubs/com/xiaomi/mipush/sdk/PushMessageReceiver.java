/* Stands in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.PushMessageReceiver (push service): the receiver base
 * type. A push arrives as the broadcast ACTION, carrying its title and content as string extras "title" and
 * "content"; it is handed to onReceivePassThroughMessage. */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction())) return;
        MiPushMessage message = new MiPushMessage();
        message.setTitle(intent.getStringExtra("title"));
        message.setContent(intent.getStringExtra("content"));
        onReceivePassThroughMessage(context, message);
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }
}
