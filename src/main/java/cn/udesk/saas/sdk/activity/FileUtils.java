package cn.udesk.saas.sdk.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/** Files of the chat (photos, voice, downloads) live in udesk/cache on the external storage. */
public class FileUtils {
    public static File getCacheFile(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "udesk/cache");
        dir.mkdirs();
        return new File(dir, name);
    }

    /** MD5 of the bytes, lower-case hex. */
    public static String computeKey(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The upload key of a file: computeKey of its contents, or null when it can't be read. */
    public static String computeFileKey(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return computeKey(readAll(in));
        } catch (Exception e) {
            return null;
        }
    }

    /** All the bytes left in the stream; the caller closes it. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Where the camera writes the photo it takes. */
    public static Uri createImageUri() {
        return Uri.fromFile(getCacheFile("camera_" + System.currentTimeMillis() + ".jpg"));
    }

    public static String createVoiceName() {
        return getCacheFile("voice_" + System.currentTimeMillis() + ".amr").getPath();
    }

    public static void saveValue(Context context, String key, String value) {
        UserStore.prefs(context).edit().putString(key, value).apply();
    }
}
