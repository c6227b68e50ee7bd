/*
 * Sets the count on the launcher icon by broadcasting SET_NOTIFICATION with the count and the
 * app's launcher component, flattened to its short string form.
 */
package com.lordanex.wokkalokkanew.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * HTC's launcher takes the count with the launcher component through SET_NOTIFICATION.
 */
class HtcBadge extends Badge {

    HtcBadge(Context context) {
        super(context);
    }

    void set(int num) {
        Intent intent = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
        intent.putExtra("com.htc.launcher.extra.COMPONENT",
                new ComponentName(this.packageName, this.launcherClassName).flattenToShortString());
        intent.putExtra("com.htc.launcher.extra.COUNT", num);
        // This is an ordinary broadcast, so nothing reports back whether any launcher received it.
        this.context.sendBroadcast(intent);
    }
}
