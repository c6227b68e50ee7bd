/*
 * Runs as a WorkManager background job. It reads four strings from the job's input data and passes
 * them, with the event type list 2 and 3, to an InnerEvent, which then processes them. Any
 * exception is logged and turns the result into failure; otherwise the job reports success.
 */
package com.lordanex.wokkalokkanew;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Arrays;
import java.util.List;

public class LordaNexWorkManager extends Worker {
    private static final String TAG = "lordaNexWorkManager";

    private Context context;
    private Data inputData;

    public LordaNexWorkManager(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
        this.inputData = params.getInputData();
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "doWork: start");

        // Starts as success, so only an exception from reading the data or processing the event
        // changes it to failure.
        Result result = Result.success();
        try {
            String jsonString = inputData.getString("messageText");
            String picture = inputData.getString("picture");
            String userName = inputData.getString("notificationTitle");
            String msgText = inputData.getString("notificationMessage");
            List eventTypes = Arrays.asList(new Integer[]{2, 3});

            InnerEvent event = new InnerEvent(context, userName, msgText, jsonString, picture, eventTypes);
            event.processInternalEvent();
        }
        catch (Exception ex) {
            WLog.e(TAG+".doWork", ex);
            result = Result.failure();
        }
        return result;
    }
}
