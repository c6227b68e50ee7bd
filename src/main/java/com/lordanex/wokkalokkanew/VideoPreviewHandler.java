/*
 * Surface callbacks for the local video preview. When the preview surface gets its size, it is
 * stored in CallActivity._vidPrevSurface and SwigSipService is asked to start the preview for
 * CallActivity.inst. When the surface is destroyed, the stored reference is cleared.
 */
package com.lordanex.wokkalokkanew;

import android.util.Log;
import android.view.SurfaceHolder;

import org.pjsip.pjsua2.service.SwigSipService;

class VideoPreviewHandler implements SurfaceHolder.Callback {

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.v("xzxz", "-------//CallActivity -- Preview surfaceChanged - " +  CallActivity.inst);
        CallActivity._vidPrevSurface = holder.getSurface();
        SwigSipService.startPrevVideoServiceCommand(CallActivity.inst);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v("xzxz","-------//CallActivity -- Preview surfaceCreated - " +  CallActivity.inst );
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v("xzxz","-------//CallActivity -- Preview surfaceDestroyed");
        // Cleanup...
        CallActivity._vidPrevSurface = null;
    }
}
