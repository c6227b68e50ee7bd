/*
 * WorkManager worker that reads an integer "number" from its input data and logs it. Only for 0
 * does it schedule a main-thread callback 15 minutes later, which starts a thread that only logs.
 * doWork returns success at once without waiting for that callback.
 */
package com.lordanex.wokkalokkanew;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LongLocationSender extends Worker {
    final String LOG_TAG = "LongLocationSender";

    private Data inputData;

    public LongLocationSender(Context context, WorkerParameters params) {
        super(context, params);
        inputData = params.getInputData();
    }

    @Override
    public ListenableWorker.Result doWork()
    {
        try {
            // A missing key yields -1, which skips the delayed work.
            final int number = inputData.getInt("number", -1);
            log("Go sender worker number=" + number + " isForeground=" + MainActivity.isForeground);

            if(number == 0){
                log("Go sender worker requestLocationUpdates " + number);

                final Handler handler = new Handler(Looper.getMainLooper());
                // The delay is 15 * 60 * 1000 = 900,000 ms; the post belongs to the main looper,
                // not to this worker, so it does not end when doWork returns.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                log("Go sender waiting");
                            }
                        }).start();
                    }
                }, 15 * 60 * 1000);
            }
        }
        catch (Exception e){
            WLog.e(LOG_TAG, e);
        }
        // Success is returned even after a caught exception, so WorkManager does not retry this
        // work.
        return ListenableWorker.Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();
        WLog.i(LOG_TAG, "Stop LocationSender ");
    }

    private void log(String msg){
        WLog.i(LOG_TAG, msg + " " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
    }
}
