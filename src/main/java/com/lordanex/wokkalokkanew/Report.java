/*
 * Forwards a named event and a type string to AppMetrica through YandexMetrica.reportEvent.
 */
package com.lordanex.wokkalokkanew;

import com.yandex.metrica.YandexMetrica;

public class Report {
    public static void sendAppMetrica(String event, String type) {
        YandexMetrica.reportEvent(event, type);
    }
}
