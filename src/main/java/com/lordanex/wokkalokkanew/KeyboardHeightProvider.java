package com.lordanex.wokkalokkanew;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the window's visible frame and hands the soft keyboard's height, the part of the window
 * the frame no longer covers, to the native side whenever it changes.
 */
public class KeyboardHeightProvider implements ViewTreeObserver.OnGlobalLayoutListener {
    private final View rootView;
    private int lastHeight = -1;

    public KeyboardHeightProvider(Activity activity) {
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect frame = new Rect();
        rootView.getWindowVisibleDisplayFrame(frame);
        int height = Math.max(0, rootView.getHeight() - frame.bottom);
        if (height != lastHeight && MainActivity.qt) {
            lastHeight = height;
            NativeFunctions.setKeyboardHeight(height);
        }
    }

    public void close() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
