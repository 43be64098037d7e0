/* Stands in for the Xiaomi app-store update SDK's com.xiaomi.market.sdk.XiaomiUpdateAgent (app-store update service).
 * The store's latest version is the JVM setting xiaomi.update.version: when it is newer than the app's versionName the
 * listener gets status 0 with that version, else status 1 (no update), posted to the main thread. arrange() hands the
 * download to the store app (a market:// intent). */
package com.xiaomi.market.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class XiaomiUpdateAgent {
    private static final int STATUS_UPDATE = 0;
    private static final int STATUS_NO_UPDATE = 1;

    private static XiaomiUpdateListener listener;
    private static Context lastContext;

    public static void setUpdateAutoPopup(boolean autoPopup) {
        // The stand-in shows no dialog of its own: the listener decides what to show.
    }

    public static void setUpdateListener(XiaomiUpdateListener l) {
        listener = l;
    }

    public static void update(Context context) {
        lastContext = context.getApplicationContext();
        String current;
        try {
            current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            current = null;
        }
        String latest = System.getProperty("xiaomi.update.version");
        final UpdateResponse response = new UpdateResponse();
        final int status;
        if (latest != null && latest.trim().length() > 0 && compare(latest.trim(), current) > 0) {
            response.versionName = latest.trim();
            status = STATUS_UPDATE;
        } else {
            status = STATUS_NO_UPDATE;
        }
        final XiaomiUpdateListener l = listener;
        if (l == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                l.onUpdateReturned(status, status == STATUS_UPDATE ? response : null);
            }
        });
    }

    public static void arrange() {
        Context context = lastContext;
        if (context == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /** Compares dotted version numbers part by part; a missing or non-numeric part counts as 0. */
    static int compare(String a, String b) {
        String[] pa = a.split("\\."), pb = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? num(pa[i]) : 0, y = i < pb.length ? num(pb[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private static long num(String s) {
        String d = s.replaceAll("\\D.*$", "");
        return d.length() == 0 ? 0 : Long.parseLong(d);
    }
}
