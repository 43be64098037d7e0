package cn.udesk.saas.sdk.activity;

public class SignUtil {
    /** The sign of a string: MD5, lower-case hex. */
    public static String encode(String text) {
        try {
            return FileUtils.computeKey(text.getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
