/*
 * Makes the activity's content child follow the visible window area: on each global layout pass it
 * reads the visible display frame and sets the child's layout height to that frame's bottom edge.
 * The instance is held only by the listener it registers, so assistActivity needs no returned
 * reference.
 */
package com.lordanex.wokkalokkanew;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

public class AndroidBug5497Workaround {
  // To use this class, simply invoke assistActivity() on an Activity
  // that already has its content view set.

  public static void assistActivity(Activity activity) {
    new AndroidBug5497Workaround(activity);
  }

  private View mChildOfContent;
  private int usableHeightPrevious;
  private LayoutParams frameLayoutParams;

  private AndroidBug5497Workaround(Activity activity) {
    FrameLayout content = (FrameLayout) activity.findViewById(
      Window.ID_ANDROID_CONTENT);
    // If the content frame has no child yet, no listener is attached and nothing is ever resized.
    mChildOfContent = content.getChildAt(0);
    if (mChildOfContent != null &&
          mChildOfContent.getViewTreeObserver() != null) {
      mChildOfContent.getViewTreeObserver()
        .addOnGlobalLayoutListener(
          new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            possiblyResizeChildOfContent();
          }
        });
      frameLayoutParams = (LayoutParams) mChildOfContent
                                           .getLayoutParams();
    }
  }

  private void possiblyResizeChildOfContent() {
    Rect r = new Rect();
    mChildOfContent.getWindowVisibleDisplayFrame(r);
    // The bottom coordinate is used rather than the frame height, so with top 24 and bottom 1200
    // the child gets 1200, not 1176.
    int usableHeightNow = r.bottom;
    // requestLayout runs only when the visible bottom has moved; usableHeightPrevious starts at 0,
    // so the first layout pass always applies a height.
    if (usableHeightNow != usableHeightPrevious) {
      frameLayoutParams.height = usableHeightNow;
      mChildOfContent.requestLayout();
      usableHeightPrevious = usableHeightNow;
    }
  }
}
