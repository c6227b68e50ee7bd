/*
 * Covers device services used across the app: launcher badge broadcasts chosen by manufacturer,
 * the keyboard height sent to the native side on layout, low-memory forwarding that depends on
 * MainActivity.qt, and PrefHelper secrets when no secure preferences exist. Native calls are
 * observed through ShadowNativeFunctions.calls. That list is cleared or reset before each check,
 * so calls made earlier cannot match.
 */
package com.lordanex.wokkalokkanew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lordanex.wokkalokkanew.badge.Badge;
import com.lordanex.wokkalokkanew.nativelib.ShadowNativeFunctions;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** Launcher badges, keyboard height, low memory and secret storage. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

    /**
     * Badge.init runs after the manufacturer is set, so each call gets that maker's broadcast. The
     * helper returns the last broadcast sent, which is the one this call made.
     */
    private static Intent badge(String maker, int count) {
        ShadowBuild.setManufacturer(maker);
        Badge.init(TestApp.app());
        Badge.setBadge(count);
        List<Intent> sent = shadowOf(TestApp.app()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void eachMakersLauncherGetsTheCountItsWay() {
        Intent samsung = badge("samsung", 3);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", samsung.getAction());
        assertEquals(3, samsung.getIntExtra("badge_count", 0));
        assertEquals(MainActivity.class.getName(), samsung.getStringExtra("badge_count_class_name"));
        // A second maker uses the same badge action.
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge("LGE", 1).getAction());

        Intent htc = badge("HTC", 4);
        assertEquals("com.lordanex.wokkalokkanew/.MainActivity", htc.getStringExtra("com.htc.launcher.extra.COMPONENT"));
        assertEquals(4, htc.getIntExtra("com.htc.launcher.extra.COUNT", 0));

        Intent sony = badge("Sony", 0);
        // A count of 0 hides the badge by sending SHOW_MESSAGE false.
        assertFalse(sony.getBooleanExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true));

        Intent xiaomi = badge("Xiaomi", 0);
        // A count of 0 sends empty message text.
        assertEquals("", xiaomi.getStringExtra("android.intent.extra.update_application_message_text"));
    }

    @Test
    public void theKeyboardHeightReachesTheNativeSide() {
        MainActivity main = TestApp.start().get();
        ShadowNativeFunctions.calls.clear();
        // Firing a global layout on the decor view is what sends the keyboard height across.
        main.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(ShadowNativeFunctions.calls.stream().anyMatch(c -> c.startsWith("setKeyboardHeight(")));
    }

    @Test
    public void lowMemoryIsForwardedOnlyWhileQtRuns() {
        MainActivity.qt = false;
        ShadowNativeFunctions.reset();
        TestApp.app().onLowMemory();
        // While qt is false, low memory is not passed to the native side.
        assertFalse(TestApp.called("onLowMemory()"));
        MainActivity.qt = true;
        TestApp.app().onLowMemory();
        assertTrue(TestApp.called("onLowMemory()"));
    }

    @Test
    public void secretsFallBackToPlainPreferencesWithoutAKeyStore() {
        // Robolectric has no Android key store, so the secure preferences could not be made.
        assertEquals(null, WLApplication.securePreferences);
        PrefHelper.Companion.setSipPass("sip-secret");
        PrefHelper.Companion.setTlsPass("tls-secret");
        PrefHelper.Companion.setIsFirstPermissionRequest("Camera", false);
        assertEquals("sip-secret", PrefHelper.Companion.getSipPass());

        // After clearing, the TLS password is gone and the first-request flag for Camera reads
        // false.
        PrefHelper.Companion.clearPreferences();

        assertEquals(null, PrefHelper.Companion.getTlsPass());
        assertFalse(PrefHelper.Companion.getIsFirstPermissionRequest("Camera"));
    }
}
