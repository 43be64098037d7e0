/* Stands in for ShareSDK's cn.sharesdk.framework.Platform (third-party sign-in service). showUser signs in as the user
 * the JVM settings sharesdk.userId, sharesdk.token and sharesdk.nickname name, or fails when sharesdk.userId is unset;
 * the result reaches the listener on the main thread, later, as the service's would. */
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform {
    public static final int ACTION_USER_INFOR = 8;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    protected Platform(Context context, String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public boolean isValid() {
        String token = db.getToken();
        return token != null && token.length() > 0;
    }

    public void setPlatformActionListener(PlatformActionListener l) {
        listener = l;
    }

    public void SSOSetting(boolean disable) {
    }

    public void showUser(String account) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                String userId = System.getProperty("sharesdk.userId");
                if (userId == null || userId.length() == 0) {
                    if (listener != null) listener.onError(Platform.this, ACTION_USER_INFOR,
                            new IllegalStateException(name + " sign-in failed: no user (sharesdk.userId unset)"));
                    return;
                }
                String nickname = System.getProperty("sharesdk.nickname", "");
                db.put("userID", userId);
                db.put("token", System.getProperty("sharesdk.token", ""));
                db.put("nickname", nickname);
                HashMap<String, Object> res = new HashMap<String, Object>();
                res.put("nickname", nickname);
                if (listener != null) listener.onComplete(Platform.this, ACTION_USER_INFOR, res);
            }
        });
    }
}
