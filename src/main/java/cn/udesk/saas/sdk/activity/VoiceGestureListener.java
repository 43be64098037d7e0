package cn.udesk.saas.sdk.activity;

/** The press-and-hold gesture on the voice bar. */
public interface VoiceGestureListener {
    void onReadyToCancel();

    void onReadyToContinue();

    void onCancelRecord();

    void onFinishRecord();
}
