/* Stands in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.MiPushMessage (push service): one message as the push
 * service hands it to the app's receiver. */
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
