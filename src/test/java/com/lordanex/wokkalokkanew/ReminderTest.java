/*
 * Checks the add-device reminder. MainActivity.startMessageWorker reads a JSON message and, when
 * canActivated is set, the tag matches and the texts are present, enqueues a five-step unique work
 * chain under ADD_DEVICE_MESSAGE; stopMessageWorker cancels it. LordaNexWorkManager, run directly
 * with input Data holding the same keys, stores an NMessage event in the cached inner events and
 * passes it to the native side through processInternalEvent and onNotification. When the activity
 * is paused, a system notification is posted as well.
 */
package com.lordanex.wokkalokkanew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * Holds every key the worker needs; one test strips it down to canActivated to show that
     * missing texts prevent scheduling.
     */
    private static final String MESSAGES = "{\"canActivated\":true,\"messageText\":\"Add a device\",\"notificationTitle\":\"Title\","
            + "\"notificationMessage\":\"Message\",\"picture\":\"p.png\"}";

    /**
     * Looks up every WorkInfo under the unique work name, blocking on the future.
     */
    private static List<WorkInfo> chain() throws Exception {
        return WorkManager.getInstance(TestApp.app()).getWorkInfosForUniqueWork(MainActivity.ADD_DEVICE_MESSAGE).get();
    }

    private static ListenableWorker.Result runWorker() {
        Data input = new Data.Builder().putString("messageText", "Add a device").putString("picture", "p.png")
                .putString("notificationTitle", "Title").putString("notificationMessage", "Message").build();
        // Parameters are built by hand so doWork runs on this thread without WorkManager
        // scheduling it.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Executors.newSingleThreadExecutor(), null,
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        return new LordaNexWorkManager(TestApp.app(), params).doWork();
    }

    @Test
    public void theChainIsEnqueuedAndStopped() throws Exception {
        TestApp.start();
        MainActivity.startMessageWorker(MainActivity.ADD_DEVICE_MESSAGE, MESSAGES);

        List<WorkInfo> chain = chain();
        // The chain has five steps, but only the first is ENQUEUED; the others wait on it in
        // another state.
        assertEquals(5, chain.size());
        int enqueued = 0;
        for (WorkInfo step : chain) enqueued += step.getState() == WorkInfo.State.ENQUEUED ? 1 : 0;
        assertEquals(1, enqueued);

        MainActivity.stopMessageWorker(MainActivity.ADD_DEVICE_MESSAGE);
        // Stopping cancels every step, not only the enqueued one.
        for (WorkInfo step : chain()) assertEquals(WorkInfo.State.CANCELLED, step.getState());
    }

    @Test
    public void nothingIsScheduledWhenInactiveForOtherTagsOrWithoutAKey() throws Exception {
        TestApp.start();
        // The replace call turns canActivated to false, since it is the only true in the message.
        MainActivity.startMessageWorker(MainActivity.ADD_DEVICE_MESSAGE, MESSAGES.replace("true", "false"));
        MainActivity.startMessageWorker("other", MESSAGES);
        // canActivated is set, but none of the texts are present.
        MainActivity.startMessageWorker(MainActivity.ADD_DEVICE_MESSAGE, "{\"canActivated\":true}");
        assertEquals(0, chain().size());
    }

    @Test
    public void theWorkerStoresTheEventAndHandsItToTheNativeSide() throws Exception {
        TestApp.start();
        // Cached data under "event" is set first; afterwards the inner events hold an items array
        // whose first entry is the worker's message.
        MainActivity.setCachedData("{\"operation\":\"deleteAll\"}", "event");
        assertEquals(ListenableWorker.Result.success(), runWorker());

        JSONObject event = new JSONObject(MainActivity.getCachedInnerEvents("event")).getJSONArray("items").getJSONObject(0);
        assertEquals("NMessage", event.getString("type"));
        assertEquals("Add a device", event.getString("msg"));
        assertTrue(TestApp.called("processInternalEvent({\"items\":[" + event + "]})"));
        assertTrue(TestApp.called("onNotification(Title, null, Message, 0)"));
    }

    @Test
    public void inTheBackgroundTheEventIsNotified() {
        // pause() moves the activity out of the foreground before the worker runs.
        TestApp.start().pause();
        runWorker();
        NotificationManager manager = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The title is read from the notification's android.title extra.
        assertEquals("Title", shadowOf(manager).getAllNotifications().get(0).extras.getString("android.title"));
    }
}
