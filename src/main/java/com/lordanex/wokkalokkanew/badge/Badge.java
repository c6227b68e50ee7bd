/*
 * Picks a launcher badge writer for the device maker and exposes it through static calls. init
 * builds one instance with createBadge, and setBadge forwards each count to that instance's set.
 * Subclasses reuse the package name and launcher activity name resolved here. The base set does
 * nothing, so unknown makers get no badge, and init must run before setBadge because _badge stays
 * null until then.
 */
package com.lordanex.wokkalokkanew.badge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

public class Badge {
    private static Badge _badge;
    protected final Context context;
    final String packageName;
    final String launcherClassName;

    Badge(Context context) {
        this.context = context;
        this.packageName = context.getPackageName();
        // Runs after packageName is assigned because the lookup compares against it.
        this.launcherClassName = this.getLauncherClassName();
    }

    /**
     * Returns the first MAIN/LAUNCHER activity whose package matches ours, ignoring case, or an
     * empty string when none does.
     */
    private String getLauncherClassName() {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> infoList = this.context.getPackageManager().queryIntentActivities(intent, 0);

        for (ResolveInfo info : infoList) {
            if (info.activityInfo.applicationInfo.packageName.equalsIgnoreCase(this.packageName)) {
                return info.activityInfo.name;
            }
        }

        return "";
    }

    public static void init(Context context) {
        _badge = createBadge(context);
    }

    void set(int num) {
    }

    public static void setBadge(int num) {
        _badge.set(num);
    }

    static Badge createBadge(Context context) {
        String manufacturer = Build.MANUFACTURER;
        // Matching ignores case; Samsung and LGE share SamsungBadge, and any maker not listed gets
        // the no-op base class.
        if (!manufacturer.equalsIgnoreCase("Samsung") && !manufacturer.equalsIgnoreCase("LGE")) {
            if (manufacturer.equalsIgnoreCase("Htc")) {
                return new HtcBadge(context);
            } else if (manufacturer.equalsIgnoreCase("Sony")) {
                return new SonyBadge(context);
            } else {
                return (Badge)(manufacturer.equalsIgnoreCase("Xiaomi") ? new XiaomiBadge(context) : new Badge(context));
            }
        } else {
            return new SamsungBadge(context);
        }
    }
}
