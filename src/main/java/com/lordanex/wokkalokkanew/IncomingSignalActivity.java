/*
 * Shows a full-screen alert over the lock screen and loops the default ringtone on the alarm
 * stream at maximum volume. Close stops the sound and restores the earlier alarm volume. Call does
 * the same, then opens the dialer for the number in the 'params' extra with a '+' in front.
 * Player, audio manager, saved volume and context are static, so playSound always acts on the
 * latest instance.
 */
package com.lordanex.wokkalokkanew;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.io.IOException;

public class IncomingSignalActivity extends Activity {

    private static final String TAG = "IncomingSignalActivity";

    private String phone;
    private static MediaPlayer mediaPlayer;
    private static IncomingSignalActivity context;
    private static AudioManager audioManager;
    /**
     * Holds the alarm volume from before the alert, so every stop path can put it back.
     */
    private static int oldStreamVolume;

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.incoming_signal);
        context = this;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer = new MediaPlayer();
        Intent intent = getIntent();
        phone = intent.getStringExtra("params");
        intent.getStringExtra("qmlForm");

        Button close = findViewById(R.id.close_btn);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopMediaPlayer(false);
                finish();
            }
        });

        Button call = findViewById(R.id.call_btn);
        call.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopMediaPlayer(true);
                finish();
            }
        });

        playSound();
    }

    public static void playSound() {
        try {
            // The old volume is saved before raising it. Example: an alarm volume of 3 out of 7
            // rings at 7 and returns to 3 when stopped.
            oldStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            int streamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, streamVolume, AudioManager.FLAG_PLAY_SOUND);

            mediaPlayer.setDataSource(IncomingSignalActivity.context, Settings.System.DEFAULT_RINGTONE_URI);
            // The stream type is set before prepare, because the player ignores a change made
            // after it is prepared.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // Looping keeps the ringtone playing until a button or onDestroy stops it.
            mediaPlayer.setLooping(true);
        } catch (IOException e) {
            WLog.e(TAG, e.getLocalizedMessage());
            // Without a ringtone the volume comes back at once, and no player is left to stop.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, oldStreamVolume, AudioManager.FLAG_PLAY_SOUND);
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void stopMediaPlayer(boolean isCall) {
        if(mediaPlayer != null) mediaPlayer.stop();
        // The volume is restored even when the player was released after a setup failure, so the
        // alarm stream never stays at maximum.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, oldStreamVolume, AudioManager.FLAG_PLAY_SOUND);
        if (isCall) {
            // Only the call button dials, and only with a non-empty number.
            if (phone != null && !phone.isEmpty()) {
                makeCall(phone);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving by back, or by the system, ends the alert as close does; the player goes with it.
        stopMediaPlayer(false);
        if (mediaPlayer != null) mediaPlayer.release();
        // Clearing the static reference makes any later stop skip the released player.
        mediaPlayer = null;
        super.onDestroy();
    }

    private void makeCall(String phone) {
        if(phone != null) {
            String phoneNumber = "+" + phone;
            // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
            // to the user. Example: params '123' becomes 'tel:+123'.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            // NEW_TASK and CLEAR_TOP are set alongside SINGLE_TOP, so the dialer opens in its own
            // task with nothing of ours above it.
            callIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(callIntent);
        }
    }
}
