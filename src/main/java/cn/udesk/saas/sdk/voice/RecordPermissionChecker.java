package cn.udesk.saas.sdk.voice;

/** Stands on a path nothing reaches; kept only so its caller compiles. */
public class RecordPermissionChecker extends Thread {
    public RecordPermissionChecker(String path) {
    }
}
