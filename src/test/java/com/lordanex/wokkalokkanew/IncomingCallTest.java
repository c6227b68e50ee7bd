/*
 * Tests the incoming call screen, the incoming call service and the alarm-style signal screen
 * against a local BackendServer that records the paths it is asked for. Setup signs in, resets the
 * native fakes, clears the last call and gives the default ringtone a 30 s duration so the media
 * player can load it. The server is stopped after every test. Busy replies reach the server off
 * the test thread, so tests poll server.requests with TestApp.await. ready(login) decides whether
 * a call may be shown, and its answer depends on MainActivity.qt,
 * ShadowNativeFunctions.readyForIncoming and the call already on screen.
 */
package com.lordanex.wokkalokkanew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;

import com.lordanex.wokkalokkanew.backend.BackendServer;
import com.lordanex.wokkalokkanew.nativelib.ShadowNativeFunctions;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The incoming call screen and service, and the incoming signal alarm. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private BackendServer server;

    @Before
    public void signedIn() throws Exception {
        server = new BackendServer("anna", "secret");
        MainActivity.saveAuth(TestApp.app(), "anna", "secret");
        ShadowNativeFunctions.reset();
        // Clears the previous call's state so that ready() starts with no call showing.
        IncomingCallActivity.lastCall = 0;
        IncomingCallActivity.endCall();
        // Robolectric's media player needs media info for a data source. This one gives 30000 ms
        // of duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestApp.app(), Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private IncomingCallActivity ring(String login) {
        // The screen reads caller_login and caller_name from these extras.
        Intent call = new Intent(TestApp.app(), IncomingCallActivity.class).putExtra("caller_login", login).putExtra("caller_name", "Bob");
        return Robolectric.buildActivity(IncomingCallActivity.class, call).create().start().resume().get();
    }

    @Test
    public void aCallIsLetInOnlyWhenTheNativeSideIsReady() {
        MainActivity.qt = true;
        assertFalse(IncomingCallActivity.ready("bob"));
        // Refusing a call also sends a busy reply to that caller.
        TestApp.await(() -> server.requests.contains("/chat/callbusy?to=bob"));

        ShadowNativeFunctions.readyForIncoming = true;
        assertTrue(IncomingCallActivity.ready("bob"));
        IncomingCallActivity screen = ring("bob");
        // While bob's screen is up, another call from bob is refused, but a call from carl is
        // still let in.
        assertFalse(IncomingCallActivity.ready("bob"));
        assertTrue(IncomingCallActivity.ready("carl"));

        screen.findViewById(R.id.btCallAnswer).performClick();
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Answering hands the caller's login to MainActivity.
        assertEquals("bob", main.getStringExtra("caller_login"));
        // Once a call is answered, every other caller is refused.
        assertFalse(IncomingCallActivity.ready("carl"));
    }

    @Test
    public void decliningRepliesBusy() {
        IncomingCallActivity screen = ring("dan");
        screen.findViewById(R.id.btCallEnd).performClick();
        assertTrue(screen.isFinishing());
        TestApp.await(() -> server.requests.contains("/chat/callbusy?to=dan"));
        // After declining, a further call from the same caller is refused.
        assertFalse(IncomingCallActivity.ready("dan"));
    }

    @Test
    public void theServiceRepliesBusyUnlessTheNativeSideIsReady() {
        MainActivity.qt = false;
        IncomingCallService service = Robolectric.buildService(IncomingCallService.class).create().get();
        service.onHandleWork(new Intent().putExtra("callerAddress", "erin"));
        // With qt false, the service starts MainActivity and also replies busy.
        assertEquals(MainActivity.class.getName(), shadowOf(TestApp.app()).getNextStartedActivity().getComponent().getClassName());
        TestApp.await(() -> server.requests.contains("/chat/callbusy?to=erin"));

        MainActivity.qt = true;
        ShadowNativeFunctions.readyForIncoming = true;
        // With qt true and the native side ready, the service accepts calls.
        assertTrue(service.ready());
    }

    @Test
    public void theSignalPlaysLoudAndRestoresTheVolumeOrDials() {
        AudioManager audio = (AudioManager) TestApp.app().getSystemService(Context.AUDIO_SERVICE);
        // Sets alarm volume 2 as the level the screen must restore.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        Intent signal = new Intent(TestApp.app(), IncomingSignalActivity.class).putExtra("params", "79001234567");
        IncomingSignalActivity screen = Robolectric.buildActivity(IncomingSignalActivity.class, signal).create().get();
        // Creating the signal screen raises the alarm stream to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));

        screen.findViewById(R.id.call_btn).performClick();
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The call button restores volume 2 and dials the number with a plus sign added:
        // 79001234567 becomes tel:+79001234567.
        assertEquals("tel:+79001234567", dial.getDataString());

        IncomingSignalActivity closed = Robolectric.buildActivity(IncomingSignalActivity.class, signal).create().get();
        closed.findViewById(R.id.close_btn).performClick();
        assertTrue(closed.isFinishing());
        // Closing finishes the screen without starting anything.
        assertEquals(null, shadowOf(closed).getNextStartedActivity());

        ActivityController<IncomingSignalActivity> left = Robolectric.buildActivity(IncomingSignalActivity.class, signal).setup();
        // Reads the static player now, so it can be checked after the screen is gone.
        MediaPlayer player = ReflectionHelpers.getStaticField(IncomingSignalActivity.class, "mediaPlayer");
        left.get().onBackPressed();
        left.pause().stop().destroy();
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // Leaving through back and destroy restores the volume and releases the player, which ends
        // in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void aSignalWithoutARingtoneRestoresTheVolumeAtOnce() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(TestApp.app(), Settings.System.DEFAULT_RINGTONE_URI),
                new IOException("no ringtone"));
        AudioManager audio = (AudioManager) TestApp.app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        Intent signal = new Intent(TestApp.app(), IncomingSignalActivity.class).putExtra("params", "79001234567");
        IncomingSignalActivity screen = Robolectric.buildActivity(IncomingSignalActivity.class, signal).create().get();
        // When the ringtone fails to load, the volume is never raised and stays at 2.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        screen.findViewById(R.id.close_btn).performClick();
        assertTrue(screen.isFinishing());
    }
}
