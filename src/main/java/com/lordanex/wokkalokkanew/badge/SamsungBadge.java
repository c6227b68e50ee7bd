/*
 * Sets the count on the launcher icon by broadcasting BADGE_COUNT_UPDATE with the count and the
 * package and launcher class it applies to.
 */
package com.lordanex.wokkalokkanew.badge;

import android.content.Context;
import android.content.Intent;

/**
 * Samsung's and LG's launchers take the count through the BADGE_COUNT_UPDATE broadcast.
 */
class SamsungBadge extends Badge {

    SamsungBadge(Context context) {
        super(context);
    }

    void set(int num) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", num);
        intent.putExtra("badge_count_package_name", this.packageName);
        intent.putExtra("badge_count_class_name", this.launcherClassName);
        // The intent names no target package, so any receiver registered for that action gets it.
        this.context.sendBroadcast(intent);
    }
}
