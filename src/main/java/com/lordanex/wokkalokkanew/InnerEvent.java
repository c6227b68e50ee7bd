/*
 * Builds a JSON event of type NMessage, stores it through DBHelper and shows it to the user.
 * processInternalEvent runs the whole flow. createEvent builds the object and the database stores
 * it. When MainActivity.qt is set, native code also gets a one-item batch. Then native code shows
 * the notification if the app is in the foreground; otherwise a system notification opens
 * MainActivity on the notifications form.
 */
package com.lordanex.wokkalokkanew;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class InnerEvent {
    private Context context;
    private String notificationTitle;
    private String notificationMessage;
    private String eventPicture;
    private String eventMessage;
    private List<Integer> buttons;

    private DBHelper dbHelper;

    private String eventId;

    public InnerEvent(Context context, String title, String smallMsg, String msg, String picurl, List<Integer> buttons){
        this.context = context;

        dbHelper = DBHelper.instance(context);
        // A random UUID with the dashes removed and upper-cased gives 32 hex characters, fixed for
        // this object and written as innerid.
        eventId = UUID.randomUUID().toString().replaceAll("-","").toUpperCase();

        eventPicture = picurl;
        eventMessage = msg;

        notificationTitle = title;
        notificationMessage = smallMsg;

        this.buttons = buttons;
    }

    public void processInternalEvent() throws Exception {
        JSONObject obj = createEvent();
        // Storing comes before any delivery, so a failure further down does not undo the stored
        // event; exceptions from building or storing propagate to the caller.
        dbHelper.storeInnerEvent(obj);

        if(MainActivity.qt){
            JSONArray arr = new JSONArray();
            JSONObject out = new JSONObject();

            arr.put(obj);
            out.put("items",arr);

            NativeFunctions.processInternalEvent(out.toString());
        }

        if(MainActivity.isForeground){
            NativeFunctions.onNotification(notificationTitle, null, notificationMessage, "0");
        } else {
            Intent intent = new Intent(context, MainActivity.class);
            // NEW_TASK lets a non-activity context start the activity; CLEAR_TOP with SINGLE_TOP
            // reuses a running MainActivity instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("qmlForm", "NotificationsForm");
            // With request code 0 and FLAG_UPDATE_CURRENT, every such notification shares one
            // PendingIntent, and the newest intent's extras replace the old ones.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            WLFirebaseMessagingService.notifyMessage(notificationTitle, notificationMessage, pendingIntent, context);
        }
    }

    private JSONObject createEvent() throws Exception{
        JSONObject obj = new JSONObject();
        obj.put("type","NMessage");

        obj.put("innerid", eventId);
        // Unix time in seconds: 1,700,000,000,500 ms becomes 1700000000.
        obj.put("date", (int)(new Date().getTime() / 1000));
        obj.put("read", false);
        obj.put("enabled", true);
        obj.put("picture", eventPicture);
        obj.put("msg",eventMessage);

        JSONArray buttons = new JSONArray();
        for (int item : this.buttons) {
            buttons.put(item);
        }

        obj.put("buttons", buttons);

        return obj;
    }
}
