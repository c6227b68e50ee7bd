/*
 * Stores the preview view's surface in WatchCallActivity._vidPrevSurface and sends the preview
 * video start command whenever the surface changes, and clears the surface when it is destroyed.
 */
package com.lordanex.wokkalokkanew;

import android.view.SurfaceHolder;

import org.pjsip.pjsua2.service.SwigSipService;

class WatchVideoPreviewHandler implements SurfaceHolder.Callback {
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        WatchCallActivity._vidPrevSurface  = holder.getSurface();
        SwigSipService.startPrevVideoServiceCommand(WatchCallActivity.inst);
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        WatchCallActivity._vidPrevSurface = null;
    }
}
