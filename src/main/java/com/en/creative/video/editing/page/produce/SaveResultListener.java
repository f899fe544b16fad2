/*
 * Links the move step to the media scan. A successful move scans the output with a
 * MediaScanListener built on this object, and a failed move does nothing further here.
 */
package com.en.creative.video.editing.page.produce;

import app.dialog.WaitingDialog;

class SaveResultListener implements ProduceActivity.MoveCallback {

    final ProduceListener listener;
    final WaitingDialog dialog;

    public SaveResultListener(ProduceListener listener, WaitingDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onMoved() {
        listener.activity.scanOutputFile(new MediaScanListener(this));
    }

    @Override
    public void onMoveFailed() {}
}
