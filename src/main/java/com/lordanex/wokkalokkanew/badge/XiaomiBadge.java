/*
 * Sets the app's badge count on MIUI devices, first by writing messageCount on a reflected
 * MiuiNotification instance and, when that route is unavailable, by broadcasting an application
 * message update that names the package and launcher activity resolved in Badge.
 */
package com.lordanex.wokkalokkanew.badge;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;

class XiaomiBadge extends Badge {
    private Object miuiNotification;
    private Field field;

    XiaomiBadge(Context context) {
        super(context);

        // Any failure in this reflection setup leaves miuiNotification null, which sends every
        // later set straight to the broadcast.
        try {
            Class miuiNotificationClass = Class.forName("android.app.MiuiNotification");
            this.miuiNotification = miuiNotificationClass.newInstance();
            Field field = this.miuiNotification.getClass().getDeclaredField("messageCount");
            field.setAccessible(true);
            this.field = field;
        } catch (Exception e) {
            this.miuiNotification = null;
        }

    }

    void set(int num) {
        if (!this.setByField(num)) {
            this.setByIntent(num);
        }

    }

    private boolean setByField(int num) {
        if (this.miuiNotification == null) {
            return false;
        } else {
            try {
                try {
                    // The field is first tried as text, with zero written as an empty string; if
                    // its type rejects a String, the int itself is set.
                    this.field.set(this.miuiNotification, String.valueOf(num == 0 ? "" : num));
                } catch (IllegalArgumentException e) {
                    this.field.set(this.miuiNotification, num);
                }

                return true;
            } catch (IllegalAccessException e) {
                // An access failure also disables the field route for all later calls.
                this.miuiNotification = null;
                return false;
            }
        }
    }

    private void setByIntent(int num) {
        Intent localIntent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
        localIntent.putExtra("android.intent.extra.update_application_component_name", this.packageName + "/" + this.launcherClassName);
        // Zero is sent as an empty string, e.g. 0 gives "" and 5 gives "5".
        localIntent.putExtra("android.intent.extra.update_application_message_text", String.valueOf(num == 0 ? "" : num));
        this.context.sendBroadcast(localIntent);
    }
}
