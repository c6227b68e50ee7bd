/*
 * Shows a full-screen incoming-call screen over the lock screen, with the default ringtone, the
 * caller's name, and a photo fetched in the background. Answering forwards the caller's extras to
 * MainActivity and sets the static answering flag. Declining reports the caller as busy to the
 * server. The static fields let ready() filter new call notifications: they are dropped while a
 * call is being answered, or within 10 s of the last call from the same login. When qt is set and
 * native code is not ready, the server is told the user is busy. inst lets other code reach the
 * live screen for dialEnd.
 */
package com.lordanex.wokkalokkanew;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class IncomingCallActivity extends Activity {

    private static final String TAG = "IncomingCallActivity";

    private String caller_login, caller_name, caller_photo;
    private MediaPlayer player;

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no call screen exists.
     */
    public static IncomingCallActivity inst;
    public static long lastCall = 0;
    public static String lastLogin;
    private static boolean answering = false;

    public static boolean ready(String login) {
        if (answering) {
            WLog.i(TAG, "ignore notify answering");
            return false;
        } else {
            // lastCall is non-zero only after onCreate has also set lastLogin. Example: the same
            // login 5000 ms after lastCall is dropped; at 12000 ms it goes on.
            if (lastCall != 0 && // чтобы первый вызов не блокировать
                    lastLogin.equals(login) &&
                    System.currentTimeMillis() - lastCall < 10000) {
                WLog.i(TAG, "ignore notify timeout");
                return false;
            } else {
                if (MainActivity.qt && !NativeFunctions.readyForIncoming()) {
                    callBusy(login);
                    return false;
                } else return true;
            }
        }
    }

    public static void endCall() {
        WLog.i(TAG, "endCall");
        // Clears the answering state, so the next notification can pass ready.
        answering = false;
    }

    public void dialEnd(String login) {
        // Only the end of the call shown here closes the screen; other logins are ignored.
        if (caller_login.equals(login)) {
            answering = false;
            player.stop();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.incoming_call);

        inst = IncomingCallActivity.this;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        caller_photo = intent.getStringExtra("caller_photo");
        caller_login = intent.getStringExtra("caller_login");
        caller_name = intent.getStringExtra("caller_name");

        if (caller_photo != null)
            loadPhoto.execute();

        // Stamped when the screen opens, so a repeated notification for this caller within 10 s is
        // dropped by ready.
        lastLogin = caller_login;
        lastCall = System.currentTimeMillis();

        TextView tvCallerName = findViewById(R.id.tvCallerName);
        tvCallerName.setText(caller_name);

        Button btCallAnswer = findViewById(R.id.btCallAnswer);
        btCallAnswer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                answerCall();
            }
        });

        Button btCallEnd = findViewById(R.id.btCallEnd);
        btCallEnd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                answerEnd();
            }
        });

        player = MediaPlayer.create(this, Settings.System.DEFAULT_RINGTONE_URI);
        player.start();
    }

    private void answerCall() {
        player.stop();
        answering = true;

        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP lets a MainActivity already on top take these extras through onNewIntent, so
        // a second copy is not created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("caller_login", caller_login);
        intent.putExtra("caller_name", caller_name);
        intent.putExtra("caller_photo", caller_photo);
        startActivity(intent);

        finish();
    }

    private void answerEnd(){
        player.stop();
        answering = false;
        // Stamped again when the user declines, so this caller's retries during the next 10 s are
        // ignored.
        lastCall = System.currentTimeMillis();
        callBusy(caller_login);
        finish();
    }

    private static void callBusy(final String login) {
        // The request goes on its own thread, since callers may be on the UI thread, where network
        // I/O is not allowed.
        new Thread(new Runnable() {
            public void run() {
                WLServer.request("/chat/callbusy?to=" + login);
            }
        }).start();
    }

    /**
     * Held in a field and run once from onCreate; an AsyncTask can only be executed once.
     */
    AsyncTask<Void, Void, Void> loadPhoto = new AsyncTask<Void, Void, Void>()
    {
        private Bitmap bitmap;

        protected Void doInBackground(Void... params)
        {
            try
            {
                bitmap = BitmapFactory.decodeStream(
                        (InputStream)new URL("https://photos.example/photo/" +
                                caller_photo).getContent());
            }
            catch (Exception e) {
                WLog.e(TAG, e);
            }

            return null;
        }

        protected void onPostExecute(Void unused)
        {
            ImageView ivPhoto = findViewById(R.id.ivPhoto);
            // This runs on the UI thread. If the download failed, bitmap is still null and the
            // image view stays empty.
            ivPhoto.setImageBitmap(bitmap);
        }
    };

    @Override
    protected void onDestroy(){
        super.onDestroy();

        player.stop();
        player.release();
        inst = null;
        finish();
    }
}
