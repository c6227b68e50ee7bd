package org.pjsip.pjsua2.service;

import android.app.Service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A Service whose jobs run one after another on one thread off the main thread.
 */
public abstract class BackgroundService extends Service {

    private final ExecutorService jobs = Executors.newSingleThreadExecutor();

    protected void enqueueJob(Runnable job) {
        jobs.execute(job);
    }

    /**
     * Jobs already queued, such as the one onDestroy enqueues, still run.
     */
    @Override
    public void onDestroy() {
        jobs.shutdown();
        super.onDestroy();
    }
}
