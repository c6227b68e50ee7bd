/*
 * Sets the count on the launcher icon by broadcasting UPDATE_BADGE with the package, the launcher
 * activity and the count written as text.
 */
package com.lordanex.wokkalokkanew.badge;

import android.content.Context;
import android.content.Intent;

/**
 * Sony's launcher takes the count as text through UPDATE_BADGE; zero hides the badge.
 */
class SonyBadge extends Badge {

    SonyBadge(Context context) {
        super(context);
    }

    void set(int num) {
        Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", this.launcherClassName);
        // Any count of zero or less sends false, so 0 hides the badge while the message text is
        // still "0".
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", num > 0);
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(num));
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", this.packageName);
        this.context.sendBroadcast(intent);
    }
}
