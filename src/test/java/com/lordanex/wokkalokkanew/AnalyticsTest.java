/*
 * Starts the activity under Robolectric and checks what the analytics calls record: screen and
 * event hits on the tracker kept in MainActivity's private mTracker, purchases in AppEventsLogger,
 * revenue events in AppsFlyerLib and events in YandexMetrica. The purchase, revenue and metrica
 * checks read the newest entry. The tracker checks read by position, so startup must send no
 * tracker hits before the test's own.
 */
package com.lordanex.wokkalokkanew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.yandex.metrica.YandexMetrica;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private static List<Map<String, String>> hits(MainActivity main) {
        // The field is read by reflection because it is private. Its hits list holds one map per
        // hit, keyed by parameter names such as "&cd" and "&el".
        return ((com.google.android.gms.analytics.Tracker) ReflectionHelpers.getField(main, "mTracker")).hits;
    }

    @Test
    public void screensEventsRevenueAndMetrica() {
        MainActivity main = TestApp.start().get();
        MainActivity.sendScreenView("main_form");
        MainActivity.sendEvent("call", "start", "video");
        MainActivity.afEvent("login");
        MainActivity.afRevenueEvent("1.15", "USD", "subs", "wl_1m");
        Report.sendAppMetrica("open", "{\"a\":1}");

        assertEquals("main_form", hits(main).get(0).get("&cd"));
        assertEquals("video", hits(main).get(1).get("&el"));
        Object[] purchase = AppEventsLogger.purchases.get(AppEventsLogger.purchases.size() - 1);
        // BigDecimal equals also compares scale, so the amount must arrive as 1.15 with two
        // decimals; 1.150 would fail.
        assertEquals(new BigDecimal("1.15"), purchase[0]);
        Object[] revenue = AppsFlyerLib.getInstance().events.get(AppsFlyerLib.getInstance().events.size() - 1);
        assertEquals(AFInAppEventType.PURCHASE, revenue[0]);
        // The price "1.15" arrives as the Integer 115, that is, the amount times 100. A Long or
        // Double 115 would not be equal to it.
        assertEquals(115, ((Map<?, ?>) revenue[1]).get(AFInAppEventParameterName.REVENUE));
        String[] metrica = YandexMetrica.events.get(YandexMetrica.events.size() - 1);
        assertEquals("open", metrica[0]);
    }

    @Test
    public void theInstallReferrerGoesWithTheNextScreenOnly() {
        MainActivity main = TestApp.start().get();
        main.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=mail&utm_campaign=spring"));
        TestApp.idle();

        MainActivity.sendScreenView("first");
        MainActivity.sendScreenView("second");

        // The referrer's utm_source goes on the first screen hit after the broadcast but not on
        // the second, so it is sent once.
        assertEquals("mail", hits(main).get(0).get("utm_source"));
        assertFalse(hits(main).get(1).containsKey("utm_source"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void revenueNeedsACurrencyCode() {
        TestApp.start();
        // "dollars" is not a three-letter currency code, so the call must throw
        // IllegalArgumentException.
        MainActivity.afRevenueEvent("1.00", "dollars", "subs", "wl_1m");
    }
}
