package com.zalrevio.libmediapreviewer;

/**
 * What the previewer reports to its caller (MediaPreviewerFragment.setMediaCallback).
 */
public interface MediaCallback {

    void onOpen();

    void onClose();

    void onTurnPages(int position);

    /**
     * @param button "left" or "right"
     */
    void onBtnClick(String button);

    void onReplaceSuccess();

    void onReplaceError(int code, String msg);

    void onError(int code, String msg);
}
