/*
 * Activity that sends one text of a list per launch by opening the SMS app filled in with the
 * number and message. It then returns the next index with the list and number, so the caller can
 * launch it again for the following message.
 */
package com.lordanex.wokkalokkanew;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class SendSmsActivity extends Activity {
    static final int SEND_SMS_REQUEST = 7;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Intent intentRet = new Intent();

        Bundle extras = intent.getExtras();
        String[] msgs =  extras != null ? extras.getStringArray("messages") : new String[0];
        String number = extras != null ? extras.getString("number") : null;
        int current = extras != null ? extras.getInt("current") : -1;

        // An index at or past the end of the list cancels without opening the SMS app, which tells
        // the caller the list is done.
        if(current >= (msgs != null ? msgs.length : 0)) {
            setResult(Activity.RESULT_CANCELED, intentRet);
            finish();
            return;
        }
        sendOneSms(number, msgs != null ? msgs[current] : null);
        ++current;

        intentRet.putExtra("current", current);
        intentRet.putExtra("messages", msgs);
        intentRet.putExtra("number", number);

        // The result is set before the SMS app returns. It reaches the caller when this activity
        // finishes, which happens in onPause once the SMS app comes to the front.
        setResult(Activity.RESULT_OK, intentRet);
    }

    private void sendOneSms(String number, String message){
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", number, null));
        intent.putExtra("sms_body", message + "#");
        startActivityForResult(intent, SEND_SMS_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent intent) {
        super.onActivityResult(requestCode, result, intent);

        switch (requestCode) {
            case SEND_SMS_REQUEST:
                finish();
                break;
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        finish();
    }
}
