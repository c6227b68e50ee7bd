/*
 * Exercises MainActivity.sendSMS under Robolectric. A message without '#' goes out at once as an
 * sms: intent carrying the body in "sms_body". A message with '#' is split into pieces, and
 * SendSmsActivity is started for a result once per piece. sendStep plays one such round by
 * building the step activity, taking the SMS intent it launched and handing its result back to
 * MainActivity, which then starts the next step. Success is reported through the native call log
 * only after the last piece, and a cancelled step ends the chain.
 */
package com.lordanex.wokkalokkanew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    @Test
    public void oneMessageOpensTheSmsApp() {
        MainActivity main = TestApp.start().get();
        // sendSMS is static, yet its launch shows up on the instance made just above, so start()
        // must run first.
        MainActivity.sendSMS("123", "hello");

        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("sms:123", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));
        // called() looks in ShadowNativeFunctions.calls, which start() resets, so only this test's
        // calls count.
        assertTrue(TestApp.called("successfulSmsSending()"));
    }

    /** Plays one SendSmsActivity launch and hands its result back to MainActivity. */
    private static Intent sendStep(MainActivity main) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SendSmsActivity.class.getName(), started.intent.getComponent().getClassName());
        // create() runs the step's onCreate, which launches the SMS app and sets its own result
        // before finishing.
        ActivityController<SendSmsActivity> step = Robolectric.buildActivity(SendSmsActivity.class, started.intent).create();
        Intent sent = shadowOf(step.get()).getNextStartedActivity();
        // Feeding the step's result into MainActivity is what makes it start the next step, which
        // the following sendStep call then picks up.
        shadowOf(main).receiveResult(started.intent, shadowOf(step.get()).getResultCode(), shadowOf(step.get()).getResultIntent());
        return sent;
    }

    @Test
    public void hashSplitMessagesAreSentOneAfterAnother() {
        MainActivity main = TestApp.start().get();
        MainActivity.sendSMS("123", "first#second");

        Intent first = sendStep(main);
        // Each piece is sent with a trailing '#': "first#second" gives "first#" and then
        // "second#".
        assertEquals("first#", first.getStringExtra("sms_body"));
        // After the first of two pieces no success is reported yet.
        assertFalse(TestApp.called("successfulSmsSending()"));
        Intent second = sendStep(main);
        assertEquals("second#", second.getStringExtra("sms_body"));
        // Every piece goes to the same sms: number.
        assertEquals("sms:123", second.getDataString());
        assertTrue(TestApp.called("successfulSmsSending()"));
    }

    @Test
    public void aChainPastItsEndIsCancelledAndACancelledStepReportsNothing() {
        // A one-element array with "current" 1 points past the end, since the only valid index is
        // 0.
        Intent past = new Intent(TestApp.app(), SendSmsActivity.class)
                .putExtra("messages", new String[]{"a"}).putExtra("number", "1").putExtra("current", 1);
        SendSmsActivity step = Robolectric.buildActivity(SendSmsActivity.class, past).create().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(step).getResultCode());
        assertTrue(step.isFinishing());

        MainActivity main = TestApp.start().get();
        MainActivity.sendSMS("1", "a#b");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The split drops the separators: "a#b" reaches the step as {"a", "b"}.
        assertArrayEquals(new String[]{"a", "b"}, started.intent.getStringArrayExtra("messages"));
        // A cancelled result with no data intent stands for a step that sent nothing.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // After a cancel no further step is started, so "b" is never sent.
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
        assertFalse(TestApp.called("successfulSmsSending()"));
    }
}
