// Stand-in for Facebook app events (an analytics service, not rebuilt): keeps the purchases it is given.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    /** Every purchase logged, in order: amount, currency, parameters. */
    public static final List<Object[]> purchases = new ArrayList<>();
    private static boolean activated;

    public static void activateApp(Application application) { activated = true; }

    public static AppEventsLogger newLogger(Context context) { return new AppEventsLogger(); }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        purchases.add(new Object[]{amount, currency, parameters});
    }
}
