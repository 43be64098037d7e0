package cn.udesk.saas.sdk.voice;

/** Started once, when voice input is first chosen; the record permission is the manifest's, so it records nothing. */
public class RecordPermissionChecker extends Thread {
    public RecordPermissionChecker(String path) {
    }
}
